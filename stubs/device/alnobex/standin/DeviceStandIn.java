/*
 * Stand-in for the VDA encoders and decoders, which can't be had here. It runs two decoders
 * (127.0.0.11, 127.0.0.12) and two encoders (127.0.0.21, 127.0.0.22), each with HTTPS on port 443
 * (a self-signed key made at start with keytool) and FTP on port 21 (Apache FtpServer, user
 * anonymous may write into the device's folder; an ABOR breaks off a running transfer), and one
 * SLP responder on UDP 127.0.0.1:427 for all of them. It binds privileged ports, so it runs as
 * root. Tests start it with start(folder).
 */
package alnobex.standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DataConnection;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class DeviceStandIn {
	public static final String[] DECODERS = {"127.0.0.11", "127.0.0.12"};
	public static final String[] ENCODERS = {"127.0.0.21", "127.0.0.22"};
	private static final String PASSWORD = "stand-in";

	private final Map<String, StandInDevice> devices = new ConcurrentHashMap<String, StandInDevice>();
	private final List<HttpsServer> httpsServers = new ArrayList<HttpsServer>();
	private final List<FtpServer> ftpServers = new ArrayList<FtpServer>();
	private DatagramSocket slpSocket;

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "target/stand-in"));
		System.out.println("Stand-in devices running: decoders 127.0.0.11, 127.0.0.12; encoders 127.0.0.21, 127.0.0.22");
	}

	/** Starts the default devices, keeping their files under folder. */
	public static DeviceStandIn start(File folder) throws Exception {
		DeviceStandIn standIn = new DeviceStandIn();
		SSLContext ssl = selfSignedContext(folder);
		List<String[]> monitors = Collections.singletonList(
			new String[] {"VDA Monitor 24", "Connected (Active)", "1", "2024-03", "MON-0001", "1920x1080"});
		List<String[]> usb = List.of(new String[] {"0", "Root Hub", "HUB-0000", "5"},
			new String[] {"1", "USB Keyboard", "KBD-0001", "5"}, new String[] {"2", "USB Mouse", "MSE-0002", "1"});
		for (String address : DECODERS) standIn.add(new StandInDevice(address, true, "5.0.1", new File(folder, address),
			standIn.devices, monitors, usb), ssl);
		for (String address : ENCODERS) standIn.add(new StandInDevice(address, false, "5.0.1", new File(folder, address),
			standIn.devices, Collections.<String[]>emptyList(), Collections.<String[]>emptyList()), ssl);
		standIn.startSlpResponder();
		return standIn;
	}

	public StandInDevice device(String address) {
		return devices.get(address);
	}

	public void stop() {
		for (HttpsServer server : httpsServers) server.stop(0);
		for (FtpServer server : ftpServers) server.stop();
		slpSocket.close();
	}

	private void add(final StandInDevice device, SSLContext ssl) throws Exception {
		devices.put(device.address, device);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(device.address, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", device);
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		httpsServers.add(https);

		device.folder.mkdirs();
		FtpServerFactory ftp = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(device.address);
		listener.setPort(21);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress(device.address);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		ftp.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(device.folder.getAbsolutePath());
		anonymous.setAuthorities(List.of(new WritePermission()));
		users.save(anonymous);
		ftp.setUserManager(users);
		ftp.setFtplets(Map.of("transfers", new Transfers(device)));
		FtpServer server = ftp.createServer();
		server.start();
		ftpServers.add(server);
	}

	/**
	 * Runs STOR and RETR on a thread of their own, so that an ABOR sent during a transfer is read at
	 * once: the transfer is broken off and answered with 426, then the ABOR with 225, both at once.
	 * A STOR onto a folder is refused.
	 */
	private static class Transfers extends DefaultFtplet {
		private final StandInDevice device;
		private final Map<UUID, Object> running = new ConcurrentHashMap<UUID, Object>();

		Transfers(StandInDevice device) {
			this.device = device;
		}

		public FtpletResult beforeCommand(final FtpSession session, final FtpRequest request) throws FtpException, IOException {
			final String command = request.getCommand().toUpperCase();
			if (command.equals("ABOR")) {
				if (running.remove(session.getSessionId()) != null) {
					session.getDataConnection().closeDataConnection();
					session.write(new DefaultFtpReply(426, "Transfer aborted"));
				}
				session.write(new DefaultFtpReply(225, "ABOR command successful"));
				return FtpletResult.SKIP;
			}
			if (!command.equals("STOR") && !command.equals("RETR")) return FtpletResult.DEFAULT;
			final FtpFile file = session.getFileSystemView().getFile(request.getArgument());
			if (command.equals("RETR") ? !file.isFile() : file.isDirectory()) {
				session.write(new DefaultFtpReply(550, command.equals("RETR") ? "No such file" : "Is a folder"));
				return FtpletResult.SKIP;
			}
			final Object transfer = new Object();
			running.put(session.getSessionId(), transfer);
			session.write(new DefaultFtpReply(150, "Opening data connection"));
			new Thread("FTP stand-in " + command + " " + device.address) {
				public void run() {
					FtpReply reply = new DefaultFtpReply(226, "Transfer complete");
					try {
						DataConnection data = session.getDataConnection().openConnection();
						if (command.equals("STOR")) {
							try (OutputStream out = file.createOutputStream(0)) {
								data.transferFromClient(session, out);
							}
						} else {
							try (InputStream in = file.createInputStream(0)) {
								data.transferToClient(session, in);
							}
						}
					} catch (Exception e) {
						reply = new DefaultFtpReply(426, "Transfer failed: " + e.getMessage());
					}
					if (!running.remove(session.getSessionId(), transfer)) return; // aborted: ABOR has answered
					session.getDataConnection().closeDataConnection();
					if (command.equals("STOR") && reply.getCode() == 226) device.log("File received over FTP: " + request.getArgument());
					try {
						session.write(reply);
					} catch (FtpException e) {
						System.out.println("FTP stand-in: " + e.getMessage());
					}
				}
			}.start();
			return FtpletResult.SKIP;
		}
	}

	private static SSLContext selfSignedContext(File folder) throws Exception {
		folder.mkdirs();
		File store = new File(folder, "stand-in.p12");
		store.delete();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
			"-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
			"-dname", "CN=VDA stand-in", "-storetype", "PKCS12", "-keystore", store.getPath(),
			"-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
		if (keytool.waitFor() != 0) throw new IOException("keytool failed");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	/*
	 * SLPv2 (RFC 2608) service agent for all the devices: a service request (1) is answered with a
	 * service reply (2) listing the URLs of its type, an attribute request (6) with an attribute
	 * reply (7) holding "(mac=..),(release=..)".
	 */
	private void startSlpResponder() throws IOException {
		slpSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 427));
		Thread responder = new Thread("SLP stand-in") {
			public void run() {
				byte[] buffer = new byte[65535];
				while (!slpSocket.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						slpSocket.receive(packet);
						byte[] reply = slpReply(new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength())));
						if (reply != null) slpSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
					} catch (IOException e) {
						if (!slpSocket.isClosed()) System.out.println("SLP stand-in: " + e.getMessage());
					}
				}
			}
		};
		responder.setDaemon(true);
		responder.start();
	}

	private byte[] slpReply(DataInputStream in) throws IOException {
		if (in.readUnsignedByte() != 2) return null;
		int function = in.readUnsignedByte();
		in.skipBytes(3 + 2 + 3); // length, flags, next extension offset
		int xid = in.readUnsignedShort();
		byte[] lang = new byte[in.readUnsignedShort()];
		in.readFully(lang);
		// The PRList is read only to get past it, so a reply goes out even when this agent's own
		// address is listed there, unlike an RFC 2608 agent, which stays silent when it finds
		// itself in the PRList.
		readString(in); // PRList
		String subject = readString(in); // service type or URL

		// Only the subject is taken from the request; the scope list, predicate or tag list and
		// SPI after it are never read. So a service request matches on type alone, and an
		// attribute request gets every attribute. In RFC 2608, by contrast, an agent checks the
		// scopes (answering SCOPE_NOT_SUPPORTED when none match), filters services by the
		// predicate, and returns only the tags asked for.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeShort(0); // error code
		if (function == 1) {
			List<String> urls = new ArrayList<String>();
			for (StandInDevice device : devices.values()) {
				if (device.serviceType().equalsIgnoreCase(subject)) urls.add(device.serviceUrl());
			}
			out.writeShort(urls.size());
			for (String url : urls) {
				out.writeByte(0); // reserved
				out.writeShort(0xFFFF); // lifetime
				writeString(out, url);
				out.writeByte(0); // no authentication blocks
			}
		} else if (function == 6) {
			String attributes = "";
			for (StandInDevice device : devices.values()) {
				if (device.serviceUrl().equalsIgnoreCase(subject)) {
					attributes = "(mac=" + device.mac.replace('-', ':') + "),(release=" + device.firmware + ")";
				}
			}
			writeString(out, attributes);
			out.writeByte(0); // no authentication blocks
		} else {
			return null;
		}

		int length = 14 + lang.length + body.size();
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(message);
		header.writeByte(2);
		header.writeByte(function + 1);
		header.writeByte(length >> 16);
		header.writeShort(length & 0xFFFF);
		header.writeShort(0); // flags
		header.writeByte(0); // next extension offset
		header.writeShort(0);
		header.writeShort(xid);
		header.writeShort(lang.length);
		header.write(lang);
		header.write(body.toByteArray());
		return message.toByteArray();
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
}
