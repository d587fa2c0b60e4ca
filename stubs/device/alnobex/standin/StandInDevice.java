/*
 * Stand-in for one VDA encoder or decoder, which can't be had here: it keeps the device's state and
 * answers over HTTPS every request that VDADriver sends, in the form that VDADriver parses.
 */
package alnobex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInDevice implements HttpHandler {
	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("EEE MMM ppd HH:mm:ss yyyy", Locale.US);
	private static final DateTimeFormatter LOG_STAMP = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss", Locale.US);

	final String address;
	final boolean decoder;
	public final String mac;
	String firmware;
	public final File folder;
	private final Map<String, StandInDevice> peers;
	/** Every setting that a request reads or changes, under the name the device's pages use. */
	private final Map<String, String> settings = new LinkedHashMap<String, String>();
	private final List<String> eventLog = new CopyOnWriteArrayList<String>();
	private final List<String[]> monitors;
	private final List<String[]> usbDevices;
	private final String hostPowerState;
	private volatile String sessionPeer;
	private volatile boolean connecting;
	private long packetsSent, packetsReceived, bytesSent, bytesReceived, lastTick = System.currentTimeMillis();

	/**
	 * monitors: {name, state, port, date, serial, resolution}; usbDevices: {port, name, serial,
	 * status code}.
	 */
	public StandInDevice(String address, boolean decoder, String firmware, File folder, Map<String, StandInDevice> peers,
			List<String[]> monitors, List<String[]> usbDevices) {
		this.address = address;
		this.decoder = decoder;
		this.firmware = firmware;
		this.folder = folder;
		this.peers = peers;
		this.monitors = monitors;
		this.usbDevices = usbDevices;
		this.mac = String.format("00-30-04-00-00-%02X", Integer.parseInt(address.substring(address.lastIndexOf('.') + 1)));
		hostPowerState = decoder ? null : "S0";
		String[][] defaults = {
			{"enable_dhcp", "0"}, {"ip_address", address}, {"subnet_mask", "255.0.0.0"}, {"gateway", "127.0.0.1"},
			{"primary_dns", "127.0.0.1"}, {"secondary_dns", "127.0.0.53"},
			{"ntp_host", ""}, {"ntp_port", "123"}, {"time_zone_offset", "GMT_PLUS_0000_GREENWICH_MEAN_TIME"},
			{"enable_dst", "0"}, {"ntp_query_interval", "1440"},
			{"event_filter_mode", "verbose"}, {"syslog_host", ""}, {"syslog_port", "514"}, {"syslog_facility", "19"},
			{"device_bandwidth_floor", "0"}, {"device_bandwidth_target", "90000"}, {"device_bandwidth_limit", "90000"},
			{"minimum_image_quality", "40"}, {"maximum_initial_image_quality", "90"},
			{"frame_rate_vs_quality_factor", "50"}, {"maximum_frame_rate", "30"}, {"disable_build_to_lossless", "0"},
			{"enable_auto_reconnect", "0"}, {"peer_address", ""}};
		for (String[] setting : defaults) settings.put(setting[0], setting[1]);
		for (int i = 0; i <= 8; i++) settings.put("event_log_value" + i, "0");
		log("PCoIP processor started, firmware " + firmware);
	}

	public String serviceType() {
		return decoder ? "service:client.pcoip" : "service:host.pcoip";
	}

	public String serviceUrl() {
		return serviceType() + "://" + address;
	}

	public void log(String line) {
		eventLog.add(ZonedDateTime.now().format(LOG_STAMP) + "> " + line);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = parse(query == null ? body : query + "&" + body);
		String reply = answer(exchange.getRequestURI().getPath(), params);
		byte[] bytes = (reply == null ? "Not Found" : reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized String answer(String path, Map<String, String> params) {
		switch (path) {
		case "/cgi-bin/login":
			// The login is never checked: any user name and password get this page, whereas a real
			// device refuses wrong credentials.
			return "<html><body>" + (decoder ? "Zero Client" : "Host") + " " + address + " <a href=\"/cgi-bin/logout\">Log Out</a></body></html>";
		case "/cgi-bin/logout":
			return "<html><body>Logged out</body></html>";
		case "/info/version.html":
			return "<table><tr><td>MAC Address:</td><td>" + mac + "</td></tr><tr><td>Firmware Version:</td><td>"
					+ firmware + "</td></tr></table>";
		case "/configuration/network.html":
			return page("enable_dhcp", "ip_address", "subnet_mask", "gateway", "primary_dns", "secondary_dns");
		case "/configuration/time.html":
			return page("ntp_host", "ntp_port", "time_zone_offset", "enable_dst", "ntp_query_interval");
		case "/configuration/bandwidth.html":
			return page("device_bandwidth_floor", "device_bandwidth_target", "device_bandwidth_limit");
		case "/configuration/session.html":
			return page("enable_auto_reconnect", "peer_address");
		case "/diagnostics/event_log.html":
			StringBuilder checkboxes = new StringBuilder(page("event_filter_mode", "syslog_host", "syslog_port", "syslog_facility"));
			for (int i = 0; i <= 8; i++) {
				checkboxes.append("<input type='checkbox' index='" + i + "' value='" + settings.get("event_log_value" + i) + "'>\n");
			}
			return checkboxes.toString();
		case "/cgi-bin/diagnostics/event_log":
			if (params.containsKey("view_log")) return "<html><pre>" + String.join("\n", eventLog) + "\n</pre></html>";
			if (params.containsKey("clear_log")) {
				eventLog.clear();
				return "Log cleared";
			}
			return store(params);
		case "/cgi-bin/configuration/initial_setup":
		case "/cgi-bin/configuration/time":
		case "/cgi-bin/configuration/bandwidth":
		case "/cgi-bin/configuration/image":
		case "/cgi-bin/configuration/session":
			return store(params);
		case "/cgi-bin/diagnostics/pcoip":
			// A reset request only adds a log line; the device keeps running with its settings and
			// session, whereas a real device restarts.
			log("Device reset requested");
			return "Resetting";
		case "/cgi-bin/ajax/general":
			return ZonedDateTime.now().format(CLOCK);
		case "/cgi-bin/ajax/diagnostics/host_power_state":
			// Encoders always report the fixed state S0, whereas a real host reports its current
			// power state.
			return hostPowerState;
		case "/cgi-bin/ajax/diagnostics/session_state":
			if (sessionPeer != null) return "<a href=\"https://" + sessionPeer + "/\">" + sessionPeer + "</a>";
			return connecting ? "Connecting" : "Disconnected";
		case "/cgi-bin/ajax/diagnostics/session_control":
			synchronized (peers) { // one session changes both of its devices
				if (params.containsKey("connect")) connect();
				if (params.containsKey("disconnect")) disconnect();
			}
			return "OK";
		case "/cgi-bin/ajax/diagnostics/session_statistics":
			return statistics(params.containsKey("reset_statistics"));
		case "/cgi-bin/ajax/info/attached_devices":
			return params.containsKey("monitors") ? monitorList() : usbList();
		default:
			return null;
		}
	}

	private String page(String... names) {
		StringBuilder html = new StringBuilder("<html><form id=\"submit_form\"><div class=\"hidden_content\">\n");
		for (String name : names) {
			html.append("<input name=\"" + name + "\" value=\"" + settings.get(name) + "\">\n");
		}
		return html.append("</div></form></html>\n").toString();
	}

	private String store(Map<String, String> params) {
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (!param.getValue().equals(settings.put(param.getKey(), param.getValue()))) {
				log("Setting changed: " + param.getKey() + " = " + param.getValue());
			}
		}
		return "<html>Success</html>";
	}

	private void connect() {
		StandInDevice encoder = peers.get(settings.get("peer_address"));
		disconnect(); // also brings the counters up to date
		if (encoder == null || encoder.decoder) {
			connecting = true;
			log("PCoIP session: connecting to " + settings.get("peer_address"));
			return;
		}
		encoder.disconnect();
		encoder.sessionPeer = address;
		encoder.log("PCoIP session started with " + address);
		sessionPeer = encoder.address;
		log("PCoIP session started with " + sessionPeer);
	}

	private void disconnect() {
		StandInDevice peer = sessionPeer == null ? null : peers.get(sessionPeer);
		if (peer != null && address.equals(peer.sessionPeer)) {
			peer.tick();
			peer.sessionPeer = null;
			peer.log("PCoIP session ended");
		}
		if (sessionPeer != null || connecting) log("PCoIP session ended");
		tick();
		sessionPeer = null;
		connecting = false;
	}

	/** Counters grow while a session runs. */
	private void tick() {
		long now = System.currentTimeMillis();
		if (sessionPeer != null) {
			// Counters come from elapsed time, not traffic: each millisecond of session adds 1/4
			// packet sent, 1/5 received, 300 bytes sent and 40 received, so 1000 ms adds 250, 200,
			// 300,000 and 40,000; a real device counts what it actually sends and receives.
			packetsSent += (now - lastTick) / 4;
			packetsReceived += (now - lastTick) / 5;
			bytesSent += (now - lastTick) * 300;
			bytesReceived += (now - lastTick) * 40;
		}
		lastTick = now;
	}

	private String statistics(boolean reset) {
		tick();
		if (reset) {
			packetsSent = packetsReceived = bytesSent = bytesReceived = 0;
			log("Session statistics reset");
			return "OK";
		}
		// Latency and processing rate are fixed values here, not measured as on a real device.
		return "<image_quality_preference>" + settings.get("frame_rate_vs_quality_factor") + "</image_quality_preference>\n"
			+ "<initial_image_quality>" + settings.get("minimum_image_quality") + " / "
			+ settings.get("maximum_initial_image_quality") + "</initial_image_quality>\n"
			+ "<display_max_frame_rate>" + settings.get("maximum_frame_rate") + " fps</display_max_frame_rate>\n"
			+ "<pcoip_packets>" + packetsSent + " / " + packetsReceived + " / 0</pcoip_packets>\n"
			+ "<bytes>" + bytesSent + " / " + bytesReceived + "</bytes>\n"
			+ "<latency>" + (sessionPeer == null ? "0 / 0 / 0" : "1 / 1 / 2") + " ms</latency>\n"
			+ "<tx_bw>" + bytesSent / 1000 + " / " + settings.get("device_bandwidth_limit") + " Kbit/sec</tx_bw>\n"
			+ "<rx_bw>" + bytesReceived / 1000 + " Kbit/sec</rx_bw>\n"
			+ "<pipeline_processing_rate>" + (sessionPeer == null ? 0 : 60) + " fps</pipeline_processing_rate>\n";
	}

	private String monitorList() {
		StringBuilder xml = new StringBuilder("<monitors>");
		for (String[] m : monitors) {
			xml.append("<monitor port='" + m[2] + "'><monitor_product_name>" + m[0] + "</monitor_product_name><monitor_display_state>"
				+ m[1] + "</monitor_display_state><monitor_display_port>" + m[2] + "</monitor_display_port><monitor_product_date>"
				+ m[3] + "</monitor_product_date><monitor_product_serial>" + m[4] + "</monitor_product_serial><monitor_display_resolution>"
				+ m[5] + "</monitor_display_resolution></monitor>\n");
		}
		return xml.append("</monitors>").toString();
	}

	private String usbList() {
		StringBuilder xml = new StringBuilder("<usb_devices>");
		for (String[] u : usbDevices) {
			xml.append("<usb_device port='" + u[0] + "'><product_name>" + u[1] + "</product_name><product_serial>" + u[2]
				+ "</product_serial><status>" + u[3] + "</status></usb_device>\n");
		}
		return xml.append("</usb_devices>").toString();
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
				eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}
}
