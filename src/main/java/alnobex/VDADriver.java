package alnobex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/*
 * VDADriver class represents access to single encoder or decoder unit
 * by providing a set of functions that perform HTTP requests to Tera2 device.
 * 
 * Two responsibilities are assigned to this class:
 * 1) retrieve log activity from encoder/decoder using HTTP requests
 * 2) access to log pipe to write retrieved information
 */
public class VDADriver {
	
	//error codes
	public static final int VDA_CONNECTION_ERROR = -1;
	
	//VDA status codes
	public static final int VDA_STAT_DISCONNECTED = 1;
	public static final int VDA_STAT_CONNECTING = 2;
	public static final int VDA_STAT_CONNECTED = 3;
	
	//VDA GUI parameters identifiers
	
	//Image parameters
	public static final String VDA_PARAM_IMAGE_MIN_QUALITY = "minimum_image_quality";
	public static final String VDA_PARAM_IMAGE_MAX_INIT_QUALITY = "maximum_initial_image_quality";
	public static final String VDA_PARAM_IMAGE_PREF_QUALITY = "frame_rate_vs_quality_factor";
	public static final String VDA_PARAM_IMAGE_MAX_FRAME_RATE = "maximum_frame_rate";
	public static final String VDA_PARAM_IMAGE_DISABLE_BUILD_TO_LOSSLESS = "disable_build_to_lossless";
	
	//Device information
	public static final String VDA_PARAM_MAC_ADDRESS = "vda_param_mac_address";
	public static final String VDA_PARAM_FIRMWARE_VERSION = "vda_param_firmware_version";
	public static final String VDA_PARAM_IP_ADDRESS = "vda_param_ip_address";
	public static final String VDA_PARAM_IS_DECODER = "vda_param_is_decoder";
	
	//Network bandwidth info
	public static final String VDA_PARAM_NETWORK_BANDWIDTH_LIMIT = "device_bandwidth_limit";
	public static final String VDA_PARAM_NETWORK_BANDWIDTH_TARGET = "device_bandwidth_target";
	public static final String VDA_PARAM_NETWORK_BANDWIDTH_FLOOR = "device_bandwidth_floor";
	
	//Network setup properties
	public static final String VDA_PARAM_SETUP_DHCP = "enable_dhcp";
	public static final String VDA_PARAM_SETUP_IP_ADDRESS = "ip_address";
	public static final String VDA_PARAM_SETUP_SUBNET_MASK = "subnet_mask";
	public static final String VDA_PARAM_SETUP_GATEWAY = "gateway";
	public static final String VDA_PARAM_SETUP_DNS1 = "primary_dns";
	public static final String VDA_PARAM_SETUP_DNS2 = "secondary_dns";
	
	//Common options for parameters defined above
	public static final String VDA_OPTION_ENHANCED_LOG_NETWORKING = "3";
	public static final String VDA_OPTION_ENHANCED_LOG_SESSION = "4";
	public static final String VDA_OPTION_ENHANCED_LOG_OFF = "0";
	public static final String VDA_OPTION_ENHANCED_LOG_SYSTEM = "6";
	public static final String VDA_OPTION_ENHANCED_LOG_USB = "7";
	public static final String VDA_OPTION_ENHANCED_LOG_VIDEO = "2";
	public static final String VDA_PARAM_ENABLE_NTP = "vda_param_enable_ntp"; 
	public static final String VDA_PARAM_NTP_TIME_ZONE = "vda_param_ntp_timezone";
	public static final String VDA_PARAM_NTP_QUERY_INTERVAL = "ntp_query_interval";
	public static final String VDA_PARAM_NTP_HOST_ADDRESS = "ntp_host";
	public static final String VDA_PARAM_NTP_HOST_PORT = "ntp_port";
	public static final String VDA_PARAM_NTP_ENABLE_DST = "enable_dst";
	
	//Device info
	public static final String VDA_PARAM_DEVINFO_MONITOR_NAME = "monitor_product_name";
	public static final String VDA_PARAM_DEVINFO_MONITOR_STATUS = "monitor_display_state";
	public static final String VDA_PARAM_DEVINFO_MONITOR_RESOLUTION = "monitor_display_resolution";
	public static final String VDA_PARAM_DEVINFO_MONITOR_PORT = "monitor_display_port";
	public static final String VDA_PARAM_DEVINFO_MONITOR_DATE = "monitor_product_date";
	public static final String VDA_PARAM_DEVINFO_MONITOR_SERIAL = "monitor_product_serial";
	
	public static final String VDA_PARAM_DEVINFO_USB_NAME = "product_name";
	public static final String VDA_PARAM_DEVINFO_USB_STATUS = "status";
	public static final String VDA_PARAM_DEVINFO_USB_PORT = "usb_device_port";
	public static final String VDA_PARAM_DEVINFO_USB_SERIAL = "product_serial";
	
	//Common options
	public static final String VDA_OPTION_YES = "YES";
	public static final String VDA_OPTION_NO = "NO";
	
	static final String VDA_PARAM_TIME_ZONES_LIST[] = {
		"GMT_MINUS_1200_INTERNATIONAL_DATE_LINE_WEST",
		"GMT_MINUS_1100_MIDWAY_ISLAND",
		"GMT_MINUS_1000_HAWAII",
		"GMT_MINUS_0900_ALASKA",
		"GMT_MINUS_0800_PACIFIC_TIME",
		"GMT_MINUS_0800_TIJUANA",
		"GMT_MINUS_0700_ARIZONA",
		"GMT_MINUS_0700_CHIHUAHUA_NEW",
		"GMT_MINUS_0700_CHIHUAHUA_OLD",
		"GMT_MINUS_0700_MOUNTAIN_TIME",
		"GMT_MINUS_0600_CENTRAL_AMERICA",
		"GMT_MINUS_0600_CENTRAL_TIME",
		"GMT_MINUS_0600_GUADALAJARA_NEW",
		"GMT_MINUS_0600_GUADALAJARA_OLD",
		"GMT_MINUS_0600_SASKATCHEWAN",
		"GMT_MINUS_0500_BOGOTA",
		"GMT_MINUS_0500_EASTERN_TIME",
		"GMT_MINUS_0500_INDIANA",
		"GMT_MINUS_0430_CARACAS",
		"GMT_MINUS_0400_ATLANTIC_TIME",
		"GMT_MINUS_0400_LA_PAZ",
		"GMT_MINUS_0400_MANAUS",
		"GMT_MINUS_0400_SANTIAGO",
		"GMT_MINUS_0330_NEWFOUNDLAND",
		"GMT_MINUS_0300_BRASILIA",
		"GMT_MINUS_0300_BUENOS_AIRES",
		"GMT_MINUS_0300_GREENLAND",
		"GMT_MINUS_0300_MONTEVIDEO",
		"GMT_MINUS_0200_MID_ATLANTIC",
		"GMT_MINUS_0100_AZORES",
		"GMT_MINUS_0100_CAPE_VERDE_IS",
		"GMT_PLUS_0000_CASABLANCA",
		"GMT_PLUS_0000_GREENWICH_MEAN_TIME",
		"GMT_PLUS_0100_AMSTERDAM",
		"GMT_PLUS_0100_BELGRADE",
		"GMT_PLUS_0100_BRUSSELS",
		"GMT_PLUS_0100_SARAJEVO",
		"GMT_PLUS_0100_WEST_CENTRAL_AFRICA",
		"GMT_PLUS_0100_WINDHOEK",
		"GMT_PLUS_0200_AMMAN",
		"GMT_PLUS_0200_ATHENS",
		"GMT_PLUS_0200_BEIRUT",
		"GMT_PLUS_0200_CAIRO",
		"GMT_PLUS_0200_HARARE",
		"GMT_PLUS_0200_HELSINKI",
		"GMT_PLUS_0200_JERUSALEM",
		"GMT_PLUS_0200_MINSK",
		"GMT_PLUS_0300_BAGHDAD",
		"GMT_PLUS_0300_KUWAIT",
		"GMT_PLUS_0300_MOSCOW",
		"GMT_PLUS_0300_NAIROBI",
		"GMT_PLUS_0330_TEHRAN",
		"GMT_PLUS_0400_ABU_DHABI",
		"GMT_PLUS_0400_BAKU",
		"GMT_PLUS_0400_CAUCASUS_STANDARD_TIME",
		"GMT_PLUS_0400_YEREVAN",
		"GMT_PLUS_0430_KABUL",
		"GMT_PLUS_0500_EKATERINBURG",
		"GMT_PLUS_0500_ISLAMABAD",
		"GMT_PLUS_0530_CHENNAI",
		"GMT_PLUS_0530_SRI_JAYAWARDENEPURA",
		"GMT_PLUS_0545_KATHMANDU",
		"GMT_PLUS_0600_ALMATY",
		"GMT_PLUS_0600_ASTANA",
		"GMT_PLUS_0630_YANGON",
		"GMT_PLUS_0700_BANGKOK",
		"GMT_PLUS_0700_KRASNOYARSK",
		"GMT_PLUS_0800_BEIJING",
		"GMT_PLUS_0800_IRKUTSK",
		"GMT_PLUS_0800_KUALA_LUMPUR",
		"GMT_PLUS_0800_PERTH",
		"GMT_PLUS_0800_TAIPEI",
		"GMT_PLUS_0900_OSAKA",
		"GMT_PLUS_0900_SEOUL",
		"GMT_PLUS_0900_YAKUTSK",
		"GMT_PLUS_0930_ADELAIDE",
		"GMT_PLUS_0930_DARWIN",
		"GMT_PLUS_1000_BRISBANE",
		"GMT_PLUS_1000_CANBERRA",
		"GMT_PLUS_1000_GUAM",
		"GMT_PLUS_1000_HOBART",
		"GMT_PLUS_1000_VLADIVOSTOK",
		"GMT_PLUS_1100_MAGADAN",
		"GMT_PLUS_1200_AUCKLAND",
		"GMT_PLUS_1200_FIJI",
		"GMT_PLUS_1300_NUKUALOFA"
	};
	
	//CMI specific parameters
	
	//Logging fields
	public static final String VDA_PARAM_ENABLE_SYSLOG = "vda_param_enable_syslog";
	public static final String VDA_PARAM_ENABLE_EVENTLOG = "vda_param_enable_eventlog";
	public static final String VDA_PARAM_SYSLOG_ENHANCED_MODE = "vda_param_enhanced_logging_mode";
	public static final String VDA_PARAM_SYSLOG_HOST_ADDRESS = "syslog_host";
	public static final String VDA_PARAM_SYSLOG_HOST_PORT = "syslog_port";
	public static final String VDA_PARAM_SYSLOG_FACILITY = "syslog_facility";
	
	//Network configuration
	static final String NETWORK_SETUP_PARAMS[] = {
		VDA_PARAM_SETUP_DHCP,
		VDA_PARAM_SETUP_IP_ADDRESS,
		VDA_PARAM_SETUP_SUBNET_MASK,
		VDA_PARAM_SETUP_GATEWAY,
		VDA_PARAM_SETUP_DNS1,
		VDA_PARAM_SETUP_DNS2
	};
	
	//session statistics
	public static final String VDA_PARAM_STAT_PACKETS = "VDA_PARAM_STAT_PACKETS";
	public static final String VDA_PARAM_STAT_BYTES = "VDA_PARAM_STAT_BYTES";
	public static final String VDA_PARAM_STAT_LATENCY = "VDA_PARAM_STAT_LATENCY";
	public static final String VDA_PARAM_STAT_TRANS_BANDWIDTH = "VDA_PARAM_STAT_TRANS_BANDWIDTH";
	public static final String VDA_PARAM_STAT_RECV_BANDWIDTH = "VDA_PARAM_STAT_RECV_BANDWIDTH";
	public static final String VDA_PARAM_STAT_PIPELINE_RATE = "VDA_PARAM_STAT_PIPELINE_RATE";
	
	//instances of objects
	private static Hashtable<String, VDADriver> driverTable = new Hashtable<String, VDADriver>(); //static
	private String vdaIPAddress;
	private String cmiPassword = null;
	private boolean fVDAClient;	
	private LogPipe pLogPipe;
	
	/*
	 * Function searches driver table for existing entry associated
	 * with provided IP address. If no entry is found - new entry is allocated.
	 */
	public static synchronized VDADriver getDriverInstance(String vdaIPAddress, String cmiPassword, LogPipe pLogPipe)
	{
		VDADriver result = null;
		
		try {
			if (driverTable.containsKey(vdaIPAddress) == false) {
			
				if (driverTable.isEmpty() == true) {
					initDriver();
				}
				
				result = new VDADriver(vdaIPAddress, cmiPassword, pLogPipe);
				driverTable.put(vdaIPAddress, result);
				
			} else {
				result = driverTable.get(vdaIPAddress);
			}
		} catch (Exception e) {
			if (result != null) {
				result.LogMsg("Failed to instantiate VDA driver: " + e.getMessage());
			}
				
			result = null;
		}
		
		return result;
	}
	
	private void LogMsg(String msg)
	{
		if (pLogPipe != null) {
			pLogPipe.addLogLine(msg);
		}
	}
	
	private VDADriver(String vdaIPAddress, String cmiPassword, LogPipe pLogPipe)
	{
		this.vdaIPAddress = vdaIPAddress;
		this.cmiPassword = cmiPassword;
		this.pLogPipe = pLogPipe;
	}
	
	/*
	 * Common function used by all methods interested in HttpsURLConnection results
	 */
	private static String getResponse(HttpsURLConnection conn) throws Exception
	{
		String result = "";
		String temp;
		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		
		while ((temp = in.readLine()) != null) {
			result = result + temp + "\n"; 
		}
		
		in.close();
		
		if (result == "") {
			result = null;
		}
		
		return result;
	}
	
	/*
	 * Perform Login sequence using PCOIP credentials
	 */
	public boolean doLogin()
	{
		URL URLLogin = null;
		
		try {
			
			String password = cmiPassword;
			
			if (password == null) {
				password = "";
			}
			
			URLLogin = new URL("https://" + vdaIPAddress + "/cgi-bin/login" + "?password_value=" + URLEncoder.encode(password, "UTF-8") + "&idle_timeout=0");
			HttpsURLConnection conn = (HttpsURLConnection) URLLogin.openConnection();
			conn.setConnectTimeout(7000);
			
			String result = getResponse(conn);
			
			//client = true
			fVDAClient = result.contains("Zero Client");
			return result.contains("Log Out");
			
		} catch (Exception e) {
			LogMsg("Failed to perform secure login: " + e.getMessage());
			return false;
		}
	}
	
	public boolean isDecoder()
	{
		return fVDAClient;
	}
	
	public boolean doLogout()
	{
		URL URLLogout = null;
		
		try {
			
			URLLogout = new URL("https://" + vdaIPAddress  + "/cgi-bin/logout" + "?logout=1");
			HttpsURLConnection conn = (HttpsURLConnection) URLLogout.openConnection();
			getResponse(conn);
			conn.disconnect();
			return true;
			
		} catch (Exception e) {
			return false;
		}
	}
	
	//<tag>value</tag>
	private String findParamValue(int start, String str, String tag)
	{
		String begin = "<" + tag + ">";
		String end = "</" + tag + ">";
		
		int startIndex = str.indexOf(begin, start);
		int endIndex = str.indexOf(end, startIndex);
		
		if (startIndex == -1 || endIndex == -1) {
			return "";
		}
		
		return str.substring(startIndex + begin.length(), endIndex);
	}
	
	public Properties getNetwork()
	{
		URL URLGetNetwork = null;
		
		try {
			URLGetNetwork = new URL("https://" + vdaIPAddress + "/configuration/network.html");
			HttpsURLConnection conn = (HttpsURLConnection) URLGetNetwork.openConnection();
			conn.setConnectTimeout(7000);
			
			String result = getResponse(conn);
			Properties prop = new Properties();
			
			//For every setup-related parameter
			for (int i = 0; i < NETWORK_SETUP_PARAMS.length; i++) {
				
				String value = findValueByAttribute(0, "input name", result, NETWORK_SETUP_PARAMS[i]);
				
				//If parameter is not found - terminate the search
				if (value == null) {
					throw new Exception("Value not found: " + NETWORK_SETUP_PARAMS[i]);
				}
				
				//if parameter is "enable DHCP" - change value from "1" to "YES" or "0" to "NO"
				if (NETWORK_SETUP_PARAMS[i].equals(VDA_PARAM_SETUP_DHCP)) {
					value = (value.equals("1") ? VDA_OPTION_YES : VDA_OPTION_NO);
				}
				
				prop.setProperty(NETWORK_SETUP_PARAMS[i], value);
			}
			
			return prop;
		
		} catch (Exception e) {
			LogMsg("Failed to get network info, reason: " + e.getMessage());
		}
		
		return null;
	}
	
	/*
	 * Set NTP configuration
	 */
	public synchronized boolean setNTPConfiguration(Properties options)
	{
		try {
			//set ntp_host to "" if NTP is disabled
			options.setProperty(VDA_PARAM_NTP_HOST_ADDRESS, (options.getProperty(VDA_PARAM_ENABLE_NTP).
					equalsIgnoreCase(VDA_OPTION_YES) ? options.getProperty(VDA_PARAM_NTP_HOST_ADDRESS) : ""));
			options.remove(VDA_PARAM_ENABLE_NTP);
			
			//convert property value presented in DB as a string containing next number to time_zone_offset as defined
			//by VDA protocol: VDA_PARAM_TIME_ZONES_LIST defines available timezones
			String timeZoneNumber = options.getProperty(VDA_PARAM_NTP_TIME_ZONE).toUpperCase();
			options.setProperty("time_zone_offset", VDA_PARAM_TIME_ZONES_LIST[Integer.parseInt(timeZoneNumber)]);
			options.remove(VDA_PARAM_NTP_TIME_ZONE);
			
			//set enable_dst for YES or NO value
			options.setProperty(VDA_PARAM_NTP_ENABLE_DST,
					(options.getProperty(VDA_PARAM_NTP_ENABLE_DST).equalsIgnoreCase(VDA_OPTION_YES) ? "1" : "0"));
			
			//do POST request
			URL URLNTPConfig = new URL("https://" + vdaIPAddress + "/cgi-bin/configuration/time");
			if (doPost(URLNTPConfig, options) == null) {
				throw new Exception("no answer from the device");
			}
			
		} catch (Exception e) {
			LogMsg("Failed to set NTP configuration, reason: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	public String getCurrentTime()
	{
		try {
			URL URLCurrentTime = new URL("https://" + vdaIPAddress + "/cgi-bin/ajax/general?current_time=");
			HttpsURLConnection conn = (HttpsURLConnection) URLCurrentTime.openConnection();
			conn.setConnectTimeout(7000);
			
			String response = getResponse(conn);
			
			//returned value looks as follows: Thu Jan 1 00:34:52 1970
			if (response.contains(":") == false) {
				return null;
			}
			
			//strip the '\n' at the end of string
			return response.substring(0, response.length() - 1);
		} catch (Exception e) {
			return null;
		}
	}

	public synchronized Properties getNTPConfiguration()
	{
		Properties result = new Properties();
		
		try {
			URL URLGetNTPOptions = new URL("https://" + vdaIPAddress + "/configuration/time.html");
			HttpsURLConnection conn = (HttpsURLConnection) URLGetNTPOptions.openConnection();
			conn.setConnectTimeout(7000);
			
			String strNTPParameters = getResponse(conn);
			int start = strNTPParameters.indexOf("hidden_content");
			
			//populate properties with values and additional logic on top
			
			//ntp_host is defined, but not visible parameter is used to determine if NTP is enabled at the moment
			result.setProperty(VDA_PARAM_NTP_HOST_PORT, findValueByAttribute(start, "name", strNTPParameters, VDA_PARAM_NTP_HOST_PORT));
			
			String host = findValueByAttribute(start, "name", strNTPParameters, VDA_PARAM_NTP_HOST_ADDRESS);
			result.setProperty(VDA_PARAM_ENABLE_NTP, host.equals("") ? VDA_OPTION_NO : VDA_OPTION_YES);
			result.setProperty(VDA_PARAM_NTP_HOST_ADDRESS, host);
			
			//Time zone offset is written in form of text, while must be converted into a number
			String tzOffsetText = findValueByAttribute(start, "name", strNTPParameters, "time_zone_offset");
			for (int i = 0; i < VDA_PARAM_TIME_ZONES_LIST.length; i++) {
				if (tzOffsetText.equals(VDA_PARAM_TIME_ZONES_LIST[i])) {
					result.setProperty(VDA_PARAM_NTP_TIME_ZONE, i + "");
				}
			}
			
			//0 for disabled and 1 for enabled
			result.setProperty(VDA_PARAM_NTP_ENABLE_DST,
					(findValueByAttribute(start, "name", strNTPParameters, VDA_PARAM_NTP_ENABLE_DST).equals("0") ? VDA_OPTION_NO : VDA_OPTION_YES));
			
			result.setProperty(VDA_PARAM_NTP_QUERY_INTERVAL,
					findValueByAttribute(start, "name", strNTPParameters, VDA_PARAM_NTP_QUERY_INTERVAL));
			
			return result;
		} catch (Exception e) {
			LogMsg("Failed to get logging configuration, reason: " + e.getMessage());
		}
		
		return null;
	}
	
	/*
	 * Return logging parameters as specified by VDA_PARAM... constants
	 */
	public synchronized Properties getLoggingConfiguration()
	{
		Properties result = new Properties();
		
		try {
			URL URLGetLoggingOptions = new URL("https://" + vdaIPAddress + "/diagnostics/event_log.html");
			HttpsURLConnection conn = (HttpsURLConnection) URLGetLoggingOptions.openConnection();
			conn.setConnectTimeout(7000);
			
			String strSyslogParameters = getResponse(conn);
			
			//populate properties with values and additional logic on top
			
			//Event log options
			result.setProperty(VDA_PARAM_ENABLE_EVENTLOG, 
					(findValueByAttribute(0, "name", strSyslogParameters, "event_filter_mode").equalsIgnoreCase("verbose") ? VDA_OPTION_YES : VDA_OPTION_NO));
			
			//syslog setting are enabled if host != ""
			String host = findValueByAttribute(0, "input name", strSyslogParameters, VDA_PARAM_SYSLOG_HOST_ADDRESS);
			result.setProperty(VDA_PARAM_ENABLE_SYSLOG, (host.equals("") ? VDA_OPTION_NO : VDA_OPTION_YES));
			result.setProperty(VDA_PARAM_SYSLOG_HOST_ADDRESS, host);
			
			//need to fund after this string because port parameter on detailed log page has same name as SSL port on main page
			int idx = strSyslogParameters.indexOf("submit_form");
			result.setProperty(VDA_PARAM_SYSLOG_HOST_PORT, findValueByAttribute(idx, "input name", strSyslogParameters, VDA_PARAM_SYSLOG_HOST_PORT));
			
			//just populate with actual values
			result.setProperty(VDA_PARAM_SYSLOG_FACILITY, findValueByAttribute(0, "input name", strSyslogParameters, VDA_PARAM_SYSLOG_FACILITY));
			
			//Enhanced mode parameters
			{
				String indices[] = {
					VDA_OPTION_ENHANCED_LOG_NETWORKING,
					VDA_OPTION_ENHANCED_LOG_SESSION,
					VDA_OPTION_ENHANCED_LOG_SYSTEM,
					VDA_OPTION_ENHANCED_LOG_USB,
					VDA_OPTION_ENHANCED_LOG_VIDEO
				};
				
				result.setProperty(VDA_PARAM_SYSLOG_ENHANCED_MODE, VDA_OPTION_ENHANCED_LOG_OFF);
				
				for (int i = 0; i < indices.length; i++) {
					
					//In order to search value for certain item, need to locate position of index
					int index = strSyslogParameters.indexOf("index='" + indices[i] + "'");
					int paramValueIndex = strSyslogParameters.indexOf("value='", index);
					char value = strSyslogParameters.charAt(paramValueIndex + 7);
					
					//the last enabled option in the checking order wins
					if (value == '1') {
						result.replace(VDA_PARAM_SYSLOG_ENHANCED_MODE, indices[i]);
					}
				}
			}
			
			return result;
		} catch (Exception e) {
			LogMsg("Failed to get logging configuration, reason: " + e.getMessage());
		}
		
		return null;
	}
	
	/*
	 * Set logging parameters as defined by VDA_PARAM... constants
	 */
	public synchronized boolean setLoggingConfiguration(Properties options)
	{
		try {
			//translate event_filter_mode into enabled or disabled from state of VDA_PARAM_ENABLE_EVENTLOG field
			String eventFilterMode = options.getProperty(VDA_PARAM_ENABLE_EVENTLOG).equalsIgnoreCase(VDA_OPTION_YES) ? "verbose" : "disabled";
			options.remove(VDA_PARAM_ENABLE_EVENTLOG);
			options.setProperty("event_filter_mode", eventFilterMode);
			
			//Set syslog host to "" if SYSLOG is disabled
			if (options.getProperty(VDA_PARAM_ENABLE_SYSLOG).equalsIgnoreCase(VDA_OPTION_YES) == false) {
				options.replace(VDA_PARAM_SYSLOG_HOST_ADDRESS, "");
			}
			options.remove(VDA_PARAM_ENABLE_SYSLOG);
			
			//Handle enhanced mode in such a way that all available items first set to "0" value, and only then selected
			//option is set to "1" value
			for (int i = 0; i <= 8; i++) {
				options.setProperty("event_log_value" + i, "0");
			}
			
			String enhancedMode = options.getProperty(VDA_PARAM_SYSLOG_ENHANCED_MODE);
			if (enhancedMode.equals("0") == false) {
				options.setProperty("event_log_value" + enhancedMode, "1");
			}
			options.remove(VDA_PARAM_SYSLOG_ENHANCED_MODE);
			
			URL URLLoggingConfig = new URL("https://" + vdaIPAddress + "/cgi-bin/diagnostics/event_log");
			if (doPost(URLLoggingConfig, options) == null) {
				throw new Exception("no answer from the device");
			}
			
		} catch (Exception e) {
			LogMsg("Failed to execute \"set network\" command, reason: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/*
	 * Set network parameters: should be called with all network parameters
	 * set. For example: VDA_PARAM_SETUP_DNS2 is also passed if not needed - in this case
	 * VDA_PARAM_SETUP_DNS2 must be set to ""
	 */
	public synchronized boolean setNetwork(Properties options)
	{
		try {
			Enumeration attributes = options.keys();
			while (attributes.hasMoreElements()) {
				String prop = (String) attributes.nextElement();
				boolean found = false;
				for (int i = 0; i < NETWORK_SETUP_PARAMS.length; i++) {
					if (prop.equals(NETWORK_SETUP_PARAMS[i])) {
						found = true;
						break;
					}
				}
				
				//Make sure only network-setup params are parsed here
				if (found == false) {
					throw new Exception("network property in not recognized: " + prop);
				}
				
				String value = options.getProperty(prop);
				
				//DHCP option is specific: need to convert YES -> 1 and NO -> 0 
				if (prop.equals(VDA_PARAM_SETUP_DHCP)) {
					options.setProperty(prop, (value.equals(VDA_OPTION_YES) ? "1" : "0"));
					continue;
				}
				
				//bad IP address in properties file (an empty secondary DNS is sent as it is)
				if (!(prop.equals(VDA_PARAM_SETUP_DNS2) && value.isEmpty()) && IPAddressParser(value) == null) {
					throw new Exception("Invalid IP address: " + prop + " " + value);
				}
			}
			
			//First of all set the parameters
			URL URLSetNetwork = new URL("https://" + vdaIPAddress + "/cgi-bin/configuration/initial_setup");
			if (doPost(URLSetNetwork, options) == null) {
				throw new Exception("no answer from the device");
			}
			
			//Next command will issue reset
			URLSetNetwork = new URL("https://" + vdaIPAddress + "/cgi-bin/diagnostics/pcoip?reset=" + Math.random());
			HttpsURLConnection conn = (HttpsURLConnection) URLSetNetwork.openConnection();
			conn.setConnectTimeout(7000);
			
			getResponse(conn);
			
			return true;
		} catch (Exception e) {
			LogMsg("Failed to execute \"set network\" command, reason: " + e.getMessage());
			return false;
		}
	}
	
	/*
	 * This code translates IP address set by user into
	 * four numbers between 0 and 255, without leading zeroes
	 */
	public static String IPAddressParser(String str)
	{
		String res = "";
		int[] address = new int[4];
		String s[] = str.split("\\x2E");
		
		//If IP address is valid, it has four parts
		if (s.length == 4) {
			for (int i = 0; i < 4; i++) {
				try {
					address[i] = Integer.parseInt(s[i]);
					
					//IP address should be in between zero and 255
					if (address[i] < 0 || address[i] > 255) {
						throw new Exception();
					}
					
					res += String.valueOf(address[i]);
					
					if (i < 3) {
						res += ".";
					}
				} catch (Exception e) {
					return null;
				}
			}
			
			return res;
		} else {
			return null;
		}
	}
	
	/*
	 * Get host_power_state property
	 */
	public String getEncoderPowerState()
	{
		try {
			if (isDecoder() == true) {
				return null;
			}
			
			URL URLGetHostPowerState = new URL("https://" + vdaIPAddress + "/cgi-bin/ajax/diagnostics/host_power_state?host_power_state=");
			HttpsURLConnection conn = (HttpsURLConnection) URLGetHostPowerState.openConnection();
			conn.setConnectTimeout(7000);
			return getResponse(conn);
		} catch (Exception e) {
			LogMsg("Failed to get host power state, reason: " + e.getMessage());
		}
		
		return null;
	}
	
	/*
	 * This functions is used to set bandwidth parameters
	 */
	public synchronized boolean setBandwidth(Properties options)
	{
		try {
			String value;
			HttpsURLConnection conn = null;
			
			URL URLSetBandwidth = null;
			
			value = options.getProperty(VDA_PARAM_NETWORK_BANDWIDTH_FLOOR);
			if (value != null) {
				URLSetBandwidth = new URL("https://" + vdaIPAddress + "/cgi-bin/configuration/bandwidth?" + VDA_PARAM_NETWORK_BANDWIDTH_FLOOR + "=" + value);
				conn = (HttpsURLConnection) URLSetBandwidth.openConnection();
				
				getResponse(conn);
			}
			
			value = options.getProperty(VDA_PARAM_NETWORK_BANDWIDTH_TARGET);
			if (value != null) {
				URLSetBandwidth = new URL("https://" + vdaIPAddress + "/cgi-bin/configuration/bandwidth?" + VDA_PARAM_NETWORK_BANDWIDTH_TARGET + "=" + value);
				conn = (HttpsURLConnection) URLSetBandwidth.openConnection();
				
				getResponse(conn);
			}
			
			value = options.getProperty(VDA_PARAM_NETWORK_BANDWIDTH_LIMIT);
			if (value != null) {
				URLSetBandwidth = new URL("https://" + vdaIPAddress + "/cgi-bin/configuration/bandwidth?" + VDA_PARAM_NETWORK_BANDWIDTH_LIMIT + "=" + value);
				conn = (HttpsURLConnection) URLSetBandwidth.openConnection();
				
				getResponse(conn);
			}
			
		} catch (Exception e) {
			LogMsg("Failed to execute \"set bandwidth\" command, reason: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/*
	 * Function is used to set various image control parameters
	 */
	public synchronized boolean setImageControls(Properties options)
	{
		try {
			HttpsURLConnection conn = null;
			String value = "";
			URL URLSetImageOptions = null;
			
			value = options.getProperty(VDA_PARAM_IMAGE_MIN_QUALITY);
			if (value != null) {
				URLSetImageOptions = new URL("https://" + vdaIPAddress + "/cgi-bin/configuration/image?" + VDA_PARAM_IMAGE_MIN_QUALITY + "=" + value);
				conn = (HttpsURLConnection) URLSetImageOptions.openConnection();
				getResponse(conn);
			}
			
			value = options.getProperty(VDA_PARAM_IMAGE_MAX_INIT_QUALITY);
			if (value != null) {
				URLSetImageOptions = new URL("https://" + vdaIPAddress + "/cgi-bin/configuration/image?" + VDA_PARAM_IMAGE_MAX_INIT_QUALITY + "=" + value);
				conn = (HttpsURLConnection) URLSetImageOptions.openConnection();
				getResponse(conn);
			}
			
			value = options.getProperty(VDA_PARAM_IMAGE_PREF_QUALITY);
			if (value != null) {
				URLSetImageOptions = new URL("https://" + vdaIPAddress + "/cgi-bin/configuration/image?" + VDA_PARAM_IMAGE_PREF_QUALITY + "=" + value);
				conn = (HttpsURLConnection) URLSetImageOptions.openConnection();
				getResponse(conn);
			}
			
			value = options.getProperty(VDA_PARAM_IMAGE_MAX_FRAME_RATE);
			if (value != null) {
				URLSetImageOptions = new URL("https://" + vdaIPAddress + "/cgi-bin/configuration/image?" + VDA_PARAM_IMAGE_MAX_FRAME_RATE + "=" + value);
				conn = (HttpsURLConnection) URLSetImageOptions.openConnection();
				getResponse(conn);
			}
			
			//device type
			URLSetImageOptions = new URL("https://" + vdaIPAddress + "/cgi-bin/configuration/image?device_type=client");
			conn = (HttpsURLConnection) URLSetImageOptions.openConnection();
			getResponse(conn);
			
			//enable peer image
			URLSetImageOptions = new URL("https://" + vdaIPAddress + "/cgi-bin/configuration/image?enable_peer_image_settings=1");
			conn = (HttpsURLConnection) URLSetImageOptions.openConnection();
			getResponse(conn);
			
			//disable lossless
			value = options.getProperty(VDA_PARAM_IMAGE_DISABLE_BUILD_TO_LOSSLESS);
			if (value != null) {
				String val = "0";
				if (value.equalsIgnoreCase(VDA_OPTION_YES) || value.equalsIgnoreCase("TRUE")) {
					val = "1";
				}
				URLSetImageOptions = new URL("https://" + vdaIPAddress + "/cgi-bin/configuration/image?" + VDA_PARAM_IMAGE_DISABLE_BUILD_TO_LOSSLESS + "=" + val);
				conn = (HttpsURLConnection) URLSetImageOptions.openConnection();
				getResponse(conn);
			}
			
		} catch (Exception e) {
			LogMsg("Failed to execute \"set image controls\" command, reason: " + e.getMessage());
			return false;
		}
		
		return true;
	}
	
	/*
	 * Some XML-alike responses have content structured as follows:
	 * <XXX attribute="AAA" value="BBB"></XXX>
	 * 
	 * value between double quotes should be returned
	 */
	private String findValueByAttribute(int start, String attribute, String str, String name)
	{
		int index = str.indexOf(attribute + "=\"" + name + "\"", start);
		if (index == -1) {
			return null;
		}
		
		int startIndex = str.indexOf("value=\"", index) + 7;
		return str.substring(startIndex, str.indexOf("\"", startIndex));
	}
	
	private String findValueByTag(String str, String tag)
	{
		String begin = "<" + tag + ">";
		String end = "</" + tag + ">";
		
		int startIndex = str.indexOf(begin);
		int endIndex = str.indexOf(end, startIndex + begin.length());
		
		return str.substring(startIndex + begin.length(), endIndex);
	}
	
	/*
	 * isAutoConnectEnabled() tells whether decoder is configured to automatically
	 * re-try connect to known encoder in case of loss of connectivity
	 */
	public Boolean isAutoConnectEnabled()
	{
		Boolean result = null;
		
		if (isDecoder() == true) {
			try {
				URL URLGetAutoReconnect = new URL("https://" + vdaIPAddress + "/configuration/session.html");
				HttpsURLConnection conn = (HttpsURLConnection)URLGetAutoReconnect.openConnection();
				conn.setConnectTimeout(7000);

				String str = getResponse(conn);
				int value = str.indexOf("value=\"", str.indexOf("input name=\"enable_auto_reconnect\""));
				String result_num = str.substring(value + 7, value + 8);
				result = !result_num.contains("0");
			} catch (Exception e) {
				result = null;
			}
		}
		
		return result;
	}
	
	static String doPost(URL url, Properties props)
	{
		StringBuffer result = null;
		HttpsURLConnection urlConnection = null;
		
		try {
			urlConnection = (HttpsURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setConnectTimeout(7000);
			urlConnection.setReadTimeout(700);
			urlConnection.setRequestMethod("POST");
			urlConnection.connect();
			
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			
			Enumeration attributes = props.keys();
			
			while (attributes.hasMoreElements()) {
				String key = (String) attributes.nextElement();
				String val = props.getProperty(key);
				
				out.print(key);
				out.print('=');
				out.print(URLEncoder.encode(val, "UTF-8"));
				
				if (attributes.hasMoreElements()) {
					out.print('&');
				}
			}
			
			out.close();
			result = new StringBuffer();
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			
			String buffer;
			while ((buffer = in.readLine()) != null) {
				result.append(buffer);
				result.append("\n");
			}
			
			in.close();
			
		} catch(Exception e) {
			System.out.println("Exception in connection handler: " + e.toString());
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			
			return null;

		}
		
		return result.toString();
	}
	
	public synchronized Properties getBandwidthInfo()
	{
		try {
			URL URLGetBandwidthInfo = new URL("https://" + vdaIPAddress + "/configuration/bandwidth.html");
			HttpsURLConnection conn = (HttpsURLConnection) URLGetBandwidthInfo.openConnection();
			conn.setConnectTimeout(7000);
			
			//Read all server response
			String result = getResponse(conn);
			Properties resprop = new Properties();
			int idx = result.indexOf("submit_form");
			String name = "input name";
			resprop.setProperty(VDA_PARAM_NETWORK_BANDWIDTH_LIMIT, findValueByAttribute(idx, name, result, VDA_PARAM_NETWORK_BANDWIDTH_LIMIT));
			resprop.setProperty(VDA_PARAM_NETWORK_BANDWIDTH_TARGET, findValueByAttribute(idx, name, result, VDA_PARAM_NETWORK_BANDWIDTH_TARGET));
			resprop.setProperty(VDA_PARAM_NETWORK_BANDWIDTH_FLOOR, findValueByAttribute(idx, name, result, VDA_PARAM_NETWORK_BANDWIDTH_FLOOR));
			
			return resprop;
		} catch (Exception e) {
			LogMsg("Failed to execute \"get bandwidth info\" command, reason: " + e.getMessage());	
		}
		
		return null;
	}
	
	/*
	 * Resets session statistics on the device
	 */
	public synchronized void resetStatistics()
	{
		try {
			URL URLResetStatistics = new URL("https://" + vdaIPAddress + "/cgi-bin/ajax/diagnostics/session_statistics?reset_statistics=");
			HttpsURLConnection conn = (HttpsURLConnection) URLResetStatistics.openConnection();
			conn.setConnectTimeout(7000);
			
			//wait for command to finish before returning. Return value is ignored
			getResponse(conn);
		} catch (Exception e) {
			LogMsg("Failed to execute \"reset statistics\" command, reason: " + e.getMessage());
		}
	}
	
	/*
	 * Removes all the logs stored on encoder/decoder
	 */
	public synchronized void clearLog()
	{
		try {
			URL URLClearLog = new URL("https://" + vdaIPAddress + "/cgi-bin/diagnostics/event_log?clear_log=" + Math.random());
			HttpsURLConnection conn = (HttpsURLConnection) URLClearLog.openConnection();
			conn.setConnectTimeout(7000);
			
			//wait for command to finish before returning. Return value is ignored
			getResponse(conn);
		} catch (Exception e) {
			LogMsg("Failed to execute \"clear log\" command, reason: " + e.getMessage());
		}
	}
	
	/*
	 * Return the log report stored on encoder
	 */
	public synchronized String getLogReport()
	{
		try {
			URL URLLogReport = new URL("https://" + vdaIPAddress + "/cgi-bin/diagnostics/event_log?view_log=1");
			HttpsURLConnection conn = (HttpsURLConnection) URLLogReport.openConnection();
			conn.setConnectTimeout(7000);
			
			String response = getResponse(conn);
			int preStart = response.indexOf("<pre>");
			int preEnd = response.indexOf("</pre>");
			
			if (preEnd == -1 || preStart == -1) {
				throw new Exception("Parsing error");
			}
			return response.substring(preStart + 5, preEnd);
		} catch (Exception e) {
			LogMsg("Failed to execute \"get log report\" command, reason: " + e.getMessage());
		}
		
		return null;
	}
	
	/*
	 * Returns a vector of Properties: first one entry per attached monitor,
	 * then one entry per attached USB device (port 0 is skipped).
	 */
	public Vector<Properties> getAttachedDevices()
	{
		try {
			Vector<Properties> res = new Vector<Properties>();
			URL URLAttachedDevicesInfo;
			
			//Scanning for attached monitors
			URLAttachedDevicesInfo = new URL("https://" + vdaIPAddress + "/cgi-bin/ajax/info/attached_devices?monitors=");
			HttpsURLConnection conn = (HttpsURLConnection) URLAttachedDevicesInfo.openConnection();
			conn.setConnectTimeout(7000);
			
			String indicator = "<monitor port='";
			String result = getResponse(conn);	
			
			for (int cursor = 0; (cursor = result.indexOf(indicator, cursor)) != -1; cursor += 5) {
				Properties monitor = new Properties();
				
				monitor.setProperty(VDA_PARAM_DEVINFO_MONITOR_NAME, findParamValue(cursor, result, VDA_PARAM_DEVINFO_MONITOR_NAME));
				monitor.setProperty(VDA_PARAM_DEVINFO_MONITOR_STATUS, findParamValue(cursor, result, VDA_PARAM_DEVINFO_MONITOR_STATUS));
				monitor.setProperty(VDA_PARAM_DEVINFO_MONITOR_PORT, findParamValue(cursor, result, VDA_PARAM_DEVINFO_MONITOR_PORT));
				monitor.setProperty(VDA_PARAM_DEVINFO_MONITOR_DATE, findParamValue(cursor, result, VDA_PARAM_DEVINFO_MONITOR_DATE));
				monitor.setProperty(VDA_PARAM_DEVINFO_MONITOR_SERIAL, findParamValue(cursor, result, VDA_PARAM_DEVINFO_MONITOR_SERIAL));
				monitor.setProperty(VDA_PARAM_DEVINFO_MONITOR_RESOLUTION, findParamValue(cursor, result, VDA_PARAM_DEVINFO_MONITOR_RESOLUTION));
				
				//Append to vector
				res.addElement(monitor);
			}
			
			//Scanning for attached USB devices
			URLAttachedDevicesInfo = new URL("https://" + vdaIPAddress + "/cgi-bin/ajax/info/attached_devices?usb_devices=");
			conn = (HttpsURLConnection) URLAttachedDevicesInfo.openConnection();
			conn.setConnectTimeout(7000);
			
			result = getResponse(conn);
			indicator = "<usb_device port='";
			for (int cursor = 0; (cursor = result.indexOf(indicator, cursor)) != -1; cursor += 5) {
				
				//Skip devices on port 0
				char port = result.charAt(cursor + indicator.length());
				if (port == '0') {
					continue;
				}
				
				Properties usb = new Properties();
				usb.setProperty(VDA_PARAM_DEVINFO_USB_NAME, findParamValue(cursor, result, VDA_PARAM_DEVINFO_USB_NAME));
				usb.setProperty(VDA_PARAM_DEVINFO_USB_SERIAL, findParamValue(cursor, result, VDA_PARAM_DEVINFO_USB_SERIAL));
				usb.setProperty(VDA_PARAM_DEVINFO_USB_PORT, port + "");
				
				String s = "";
				switch (Integer.parseInt(findParamValue(cursor, result, VDA_PARAM_DEVINFO_USB_STATUS))) {
				
				case 0:
					s = "Not Connected";
					break;
				case 1:
					s = "Not in Session";
					break;
				case 2:
					s = "Not Initialized";
					break;
				case 3:
					s = "Failed Authorization";
					break;
				case 4:
					s = "Locally Connected";
					break;
				case 5:
					s = "Connected";
					break;
				case 7:
					s = "Blocked by Host";
					break;
				case 10:
					s = "Not Supported Behind High-Speed Hub";
					break;
				case 11:
					s = "Device Connected Through Unauthorized Hub";
					break;
				case 12:
					s = "Not Supported";
					break;
					
				default:
					break;
				
				}
				
				usb.setProperty(VDA_PARAM_DEVINFO_USB_STATUS, s);				
				res.addElement(usb);
			}
			
			return res;
			
		} catch (Exception e) {
			LogMsg("Failed to execute \"get attached devices\" command, reason: " + e.getMessage());
		}
		
		return null;
	}
	
	/*
	 * Driver can be used to get useful device information:
	 * Get IP address, detect is this TERA2 encoder or decoder, retrieve MAC address etc.
	 */
	public synchronized Properties getDeviceInfo()
	{
		try {
			URL URLDeviceInfo = new URL("https://" + vdaIPAddress + "/info/version.html");
			HttpsURLConnection conn = (HttpsURLConnection) URLDeviceInfo.openConnection();
			conn.setConnectTimeout(7000);
			
			String result = getResponse(conn);
			Properties resprop = new Properties();
			
			//Extract MAC address: find substring between index of "MAC Address:" and end of document, then find MAC address
			String mac = findValueByTag(result.substring(result.indexOf("MAC Address:"), result.length() - 1), "td");
			resprop.setProperty(VDA_PARAM_MAC_ADDRESS, mac);
			
			//Extract firmware version
			String firmware = findValueByTag(result.substring(result.indexOf("Firmware Version:"), result.length() - 1), "td");
			resprop.setProperty(VDA_PARAM_FIRMWARE_VERSION, firmware);
			
			//IP address
			resprop.setProperty(VDA_PARAM_IP_ADDRESS, this.vdaIPAddress);
			
			//Encoder or decoder
			String isDecoder = VDA_OPTION_NO;
			if (isDecoder() == true) {
				isDecoder = VDA_OPTION_YES;
			}
			resprop.setProperty(VDA_PARAM_IS_DECODER, isDecoder);
			
			return resprop;
		} catch (Exception e) {
			LogMsg("Failed to execute \"get device info\" command, reason: " + e.getMessage());
		}
		
		return new Properties();
	}
	
	/*
	 * Function returns session statistics, such as bytes received, bytes sent etc.
	 * Returned Properties instance will contain keys. Here are options, coming from TERA2 encoder
	 * <image_quality_preference>
	 * <initial_image_quality>
	 * <display_max_frame_rate>
	 * <pcoip_packets>
	 * <pcoip_packets_lost>
	 * <udp_packets>
	 * <Bytes>
	 * <RTT>
	 * <pipeline_processing_rate>
	 * <Video_decode_latency>
	 * <build_to_lossless_status>
	 * <build_in_progress> - related to setDeviceBandwidth
	 * <envoy_rate> - related to getDeviceBandwidth
	 * <total_PCM_packets>
	 * <PCM_packets_lost>
	 * <PCM_packets_resent>
	 * <session_elapsed_time>
	 * <audio_packets_sent>
	 * <audio_packets_lost>
	 * <video_packets_sent>
	 * <video_packets_lost>
	 * <tx_packets_lost> - achtung, it's in the list!
	 * <rx_packets_lost>
	 * <unknown_packets_lost>
	 * <latency> - value represented as [0 / 0 micro sec (short-term current / average)]
	 * <tx_bw> - value represented as [31355 / 6250 Kbit/sec (current / average)]
	 * <rx_bw> - value represented as [1520 / 300 Kbit/sec (current / average)]
	 * <user_input_latency>
	 * <!-- audio -->
	 * <audio_packets_sent>
	 * <audio_RTT>
	 * <audio_from_pcip_packets_lost>
	 * <audio_to_pcip_packets_lost>
	 * <audio_from_pcip_packets_relayed>
	 * <audio_tcp_ip_retransmittal_timout_ms>
	 * ...
	 */
	public synchronized Properties getSessionInfo()
	{
		try {
			URL URLSessionInfo = new URL("https://" + vdaIPAddress + "/cgi-bin/ajax/diagnostics/session_statistics?pcoip_statistics=");
			HttpsURLConnection conn = (HttpsURLConnection) URLSessionInfo.openConnection();
			conn.setConnectTimeout(7000);
			
			String result = getResponse(conn);
			Properties resprop = new Properties();
			
			resprop.setProperty(VDA_PARAM_IMAGE_PREF_QUALITY, findParamValue(0, result, "image_quality_preference"));
			
			String initialImageQuality = findParamValue(0, result, "initial_image_quality");
			StringTokenizer st_initq = new StringTokenizer(initialImageQuality, "/ ");
			resprop.setProperty(VDA_PARAM_IMAGE_MIN_QUALITY, st_initq.nextToken());
			resprop.setProperty(VDA_PARAM_IMAGE_MAX_INIT_QUALITY, st_initq.nextToken());
			
			String frameRate = findParamValue(0, result, "display_max_frame_rate");
			StringTokenizer st_fps = new StringTokenizer(frameRate, " ");
			resprop.setProperty(VDA_PARAM_IMAGE_MAX_FRAME_RATE, st_fps.nextToken());
			
			//Session statistics
			resprop.setProperty(VDA_PARAM_STAT_PACKETS, findParamValue(0, result, "pcoip_packets"));
			
			/*
			 * <tag>current / average</tag>
			 */
			resprop.setProperty(VDA_PARAM_STAT_BYTES, findParamValue(0, result, "bytes"));
			resprop.setProperty(VDA_PARAM_STAT_LATENCY, findParamValue(0, result, "latency"));
			resprop.setProperty(VDA_PARAM_STAT_TRANS_BANDWIDTH, findParamValue(0, result, "tx_bw"));
			resprop.setProperty(VDA_PARAM_STAT_RECV_BANDWIDTH, findParamValue(0, result, "rx_bw"));
			resprop.setProperty(VDA_PARAM_STAT_PIPELINE_RATE, findParamValue(0, result, "pipeline_processing_rate"));
			
			return resprop;
		} catch (Exception e) {
			LogMsg("Failed to execute \"get session info\" command, reason: " + e.getMessage());
		}
		
		return null;
	}
	
	/*
	 * Disconnect encoder from decoder
	 */
	public synchronized boolean disconnect()
	{
		try {
			URL URLDisconnect = new URL("https://" + vdaIPAddress + "/cgi-bin/ajax/diagnostics/session_control?disconnect=");
			HttpsURLConnection conn = (HttpsURLConnection) URLDisconnect.openConnection();
			conn.setConnectTimeout(7000);
			
			getResponse(conn);
			return true;
		} catch (Exception e) {
			LogMsg("Failed to execute \"disconnect from encoder\" command, reason: " + e.getMessage());
		}
		
		return false;
	}
	
	/*
	 * Driver can be used to instruct TERA2 decoder to connect to TERA2 encoder
	 * This is done in two steps: first save peer IP address and session settings,
	 * second - perform connect
	 */
	public synchronized boolean connectToEncoder(String vdaIPAddr)
	{
		try {	
			if (IPAddressParser(vdaIPAddr) == null) {
				throw new Exception("Address provided is not a valid IP address");
			}
			
			//Store params using HTTP GET
			URL URLConnect = new URL("https://" + vdaIPAddress + "/cgi-bin/configuration/session?peer_address=" + vdaIPAddr + "&session_connection_type=1&enable_host_discovery=0");
			HttpsURLConnection conn = (HttpsURLConnection) URLConnect.openConnection();
			conn.setConnectTimeout(7000);
			
			getResponse(conn);
			
			//Connect using HTTP GET
			URLConnect = new URL("https://" + vdaIPAddress + "/cgi-bin/ajax/diagnostics/session_control?connect=");
			conn = (HttpsURLConnection) URLConnect.openConnection();
			conn.setConnectTimeout(7000); 
			
			getResponse(conn);
			
			return true;
		} catch (Exception e) {
			LogMsg("Failed to execute \"connect to encoder\" command, reason: " + e.getMessage());
		}
		
		return false;
	}
	
	/*
	 * Enable automatic reconnect to encoder in case of network error
	 */
	public boolean setAutoConnectEnabled(boolean en)
	{
		try {
			if (isDecoder() == false) {
				throw new Exception("Auto connect option is not available on encoders");
			}

			//Enable / disable auto-reconnect
			String strEnable = "0";
			if (en == true) {
				strEnable = "1";
			}

			URL URLEnableAutoReconnect = new URL("https://" + vdaIPAddress + "/cgi-bin/configuration/session?enable_auto_reconnect=" + strEnable);
			HttpsURLConnection conn = (HttpsURLConnection)URLEnableAutoReconnect.openConnection();
			conn.setConnectTimeout(7000);
			getResponse(conn);
			return true;
		} catch (Exception e) {
			LogMsg("Failed to execute \"enable auto reconnect\" command, reason: " + e.getMessage());
		}
		
		return false;		
	}
	
	/*
	 * This function returns session related information
	 * For decoders - returns encoder address
	 * For encoders - returns decoder address
	 */
	public synchronized int getConnectionStatus(StringBuilder sbPeerAddr)
	{
		int result = VDA_CONNECTION_ERROR;
		
		try {
			sbPeerAddr.delete(0, sbPeerAddr.length());
			
			//Read peer address using HttpsURLConnection
			URL URLGetIPAddress = new URL("https://" + vdaIPAddress + "/cgi-bin/ajax/diagnostics/session_state?session_state=");
			HttpsURLConnection conn = (HttpsURLConnection) URLGetIPAddress.openConnection();
			String sessionState = getResponse(conn);
			
			if(sessionState.contains("Connecting")) {
				result = VDA_STAT_CONNECTING;
			} else if (sessionState.contains("Disconnected")) {
				result = VDA_STAT_DISCONNECTED;
			} else {
				int startIndex = sessionState.indexOf("href=") + 6;
				int endIndex = sessionState.indexOf("\"", startIndex);
				
				sbPeerAddr.append(new URL(sessionState.substring(startIndex, endIndex)).getHost());
				
				result = VDA_STAT_CONNECTED;
			}
		} catch (Exception e) {
			LogMsg("Failed to get connection status, reason: " + e.getMessage());
		}
		
		return result;
	}
	
	/*
	 * This method performs initialization of various SSL and
	 * HTTP settings.
	 */
	private static void initDriver() throws Exception
	{
		CookieHandler.setDefault(new CookieManager());
		
		final TrustManager[] trustAllCerts = new TrustManager[] {
			new X509TrustManager() {
				@Override
				public void checkClientTrusted( X509Certificate[] chain , String authType ) {}

				@Override
				public void checkServerTrusted( X509Certificate[] chain , String authType ) {}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}
			}
		};
		
		final SSLContext sc = SSLContext.getInstance("SSL");
		
		sc.init(null, trustAllCerts, new SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		HostnameVerifier hv = new HostnameVerifier() {
			
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
		HttpsURLConnection.setDefaultHostnameVerifier(hv);
	}
}
