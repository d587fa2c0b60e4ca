/*
 * Stand-in for jSLP's Locator, which no package registry serves: only what VDAIPDiscovery calls.
 * It speaks SLPv2 (RFC 2608): a service request or an attribute request goes by UDP to port 427 of
 * each address in the system property net.slp.DAAddresses (comma-separated, 127.0.0.1 when unset),
 * and the replies are read until each address has answered or the timeout has passed.
 */
package ch.ethz.iks.slp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class Locator {
	private static final int SLP_PORT = 427;
	private static final int REPLY_TIMEOUT_MS = 1500;
	private static final int SRV_RQST = 1;
	private static final int ATTR_RQST = 6;
	private static final Random xids = new Random();

	private final String language;

	Locator(Locale locale) {
		language = locale.getLanguage();
	}

	/** Returns a ServiceURL for each service of this type that the agents report. */
	public ServiceLocationEnumeration findServices(ServiceType type, List<String> scopes, String searchFilter) throws IOException {
		List<String> found = new ArrayList<String>();
		List<ServiceURL> urls = new ArrayList<ServiceURL>();
		for (DataInputStream reply : request(SRV_RQST, type.toString(), scopes, searchFilter)) {
			if (reply.readUnsignedShort() != 0) continue; // error code
			for (int entries = reply.readUnsignedShort(); entries > 0; entries--) {
				reply.skipBytes(3); // reserved, lifetime
				String url = readString(reply);
				skipAuthBlocks(reply);
				if (!found.contains(url)) {
					found.add(url);
					urls.add(new ServiceURL(url));
				}
			}
		}
		return new ServiceLocationEnumeration(urls);
	}

	/** Returns each attribute of the service, such as "(release=1.2)", as a String. */
	public ServiceLocationEnumeration findAttributes(ServiceURL url, List<String> scopes, List<String> attributeIds) throws IOException {
		List<String> attributes = new ArrayList<String>();
		String tags = attributeIds == null ? "" : String.join(",", attributeIds);
		for (DataInputStream reply : request(ATTR_RQST, url.toString(), scopes, tags)) {
			if (reply.readUnsignedShort() != 0) continue; // error code
			int depth = 0, start = 0;
			String list = readString(reply);
			for (int i = 0; i <= list.length(); i++) {
				char c = i < list.length() ? list.charAt(i) : ',';
				if (c == '(') depth++;
				if (c == ')') depth--;
				if (c == ',' && depth == 0) {
					String attribute = list.substring(start, i).trim();
					if (!attribute.isEmpty() && !attributes.contains(attribute)) attributes.add(attribute);
					start = i + 1;
				}
			}
		}
		return new ServiceLocationEnumeration(attributes);
	}

	/*
	 * Both requests have the same body: PRList, the service type or URL, the scope list, the
	 * predicate or tag list, and the SPI. Returns each reply's body, after its header.
	 */
	private List<DataInputStream> request(int function, String subject, List<String> scopes, String last) throws IOException {
		int xid = xids.nextInt(0x10000);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		writeString(out, "");
		writeString(out, subject);
		writeString(out, scopes == null || scopes.isEmpty() ? "DEFAULT" : String.join(",", scopes));
		writeString(out, last == null ? "" : last);
		writeString(out, "");
		byte[] message = message(function, xid, body.toByteArray());

		List<DataInputStream> replies = new ArrayList<DataInputStream>();
		String[] agents = System.getProperty("net.slp.DAAddresses", "127.0.0.1").split(",");
		try (DatagramSocket socket = new DatagramSocket()) {
			for (String agent : agents) {
				socket.send(new DatagramPacket(message, message.length, InetAddress.getByName(agent.trim()), SLP_PORT));
			}
			long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
			byte[] buffer = new byte[65535];
			while (replies.size() < agents.length) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) break;
				socket.setSoTimeout((int) left);
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					break;
				}
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
				if (in.readUnsignedByte() != 2 || in.readUnsignedByte() != function + 1) continue;
				in.skipBytes(3 + 2 + 3); // length, flags, next extension offset
				if (in.readUnsignedShort() != xid) continue;
				in.skipBytes(in.readUnsignedShort()); // language tag
				replies.add(in);
			}
		}
		return replies;
	}

	private byte[] message(int function, int xid, byte[] body) throws IOException {
		byte[] lang = language.getBytes(StandardCharsets.UTF_8);
		int length = 14 + lang.length + body.length;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(2);
		out.writeByte(function);
		out.writeByte(length >> 16);
		out.writeShort(length & 0xFFFF);
		out.writeShort(0); // flags
		out.writeByte(0); // next extension offset
		out.writeShort(0);
		out.writeShort(xid);
		out.writeShort(lang.length);
		out.write(lang);
		out.write(body);
		return bytes.toByteArray();
	}

	private static void writeString(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeShort(b.length);
		out.write(b);
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedShort()];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	private static void skipAuthBlocks(DataInputStream in) throws IOException {
		for (int blocks = in.readUnsignedByte(); blocks > 0; blocks--) {
			in.skipBytes(2); // block structure descriptor
			in.skipBytes(in.readUnsignedShort() - 4);
		}
	}
}
