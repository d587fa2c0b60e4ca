/*
 * Calls driver methods directly on StandIn drivers. Bandwidth, time and logging settings must read
 * back as set, and a device that does not answer must refuse them. Only an encoder reports a power
 * state, and IPAddressParser and setNetwork normalize or refuse addresses.
 */
package alnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The driver calls that no screen uses, against the stand-in devices. */
class DriverTest {

	/**
	 * Builds a Properties from key, value pairs in order; for example, props("a", "1", "b", "2")
	 * gives a=1 and b=2. An odd count indexes past the end of the array.
	 */
	private static Properties props(String... pairs) {
		Properties p = new Properties();
		for (int i = 0; i < pairs.length; i += 2) p.setProperty(pairs[i], pairs[i + 1]);
		return p;
	}

	@Test
	void bandwidthThatIsSetIsReadBack() throws Exception {
		VDADriver encoder = StandIn.driver("127.0.0.21");
		Properties bandwidth = props(VDADriver.VDA_PARAM_NETWORK_BANDWIDTH_FLOOR, "1000",
				VDADriver.VDA_PARAM_NETWORK_BANDWIDTH_TARGET, "20000", VDADriver.VDA_PARAM_NETWORK_BANDWIDTH_LIMIT, "30000");
		assertTrue(encoder.setBandwidth(bandwidth));
		// The whole Properties is compared, so no extra key may come back.
		assertEquals(bandwidth, encoder.getBandwidthInfo());
	}

	@Test
	void timeSettingsThatAreSetAreReadBackAndTheClockComesWhole() throws Exception {
		VDADriver encoder = StandIn.driver("127.0.0.21");
		assertTrue(encoder.setNTPConfiguration(props(VDADriver.VDA_PARAM_ENABLE_NTP, "YES",
				VDADriver.VDA_PARAM_NTP_HOST_ADDRESS, "127.0.0.1", VDADriver.VDA_PARAM_NTP_HOST_PORT, "1123",
				VDADriver.VDA_PARAM_NTP_TIME_ZONE, "33", VDADriver.VDA_PARAM_NTP_ENABLE_DST, "YES")));
		Properties ntp = encoder.getNTPConfiguration();
		assertEquals("YES", ntp.getProperty(VDADriver.VDA_PARAM_ENABLE_NTP));
		assertEquals("127.0.0.1", ntp.getProperty(VDADriver.VDA_PARAM_NTP_HOST_ADDRESS));
		assertEquals("1123", ntp.getProperty(VDADriver.VDA_PARAM_NTP_HOST_PORT));
		assertEquals("33", ntp.getProperty(VDADriver.VDA_PARAM_NTP_TIME_ZONE));
		assertEquals("YES", ntp.getProperty(VDADriver.VDA_PARAM_NTP_ENABLE_DST));
		assertFalse(VDADriver.getDriverInstance("127.0.0.99", null, null).setNTPConfiguration(props(VDADriver.VDA_PARAM_ENABLE_NTP, "NO",
				VDADriver.VDA_PARAM_NTP_TIME_ZONE, "33", VDADriver.VDA_PARAM_NTP_ENABLE_DST, "NO"))); // nothing answers there
		String time = encoder.getCurrentTime();
		// The clock text must have three-letter day and month names, a day of month padded with a
		// space, hh:mm:ss, and a four-digit year.
		assertTrue(time.matches("[A-Z][a-z]{2} [A-Z][a-z]{2} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d \\d{4}"), time);
	}

	@Test
	void loggingSettingsThatAreSetAreReadBack() throws Exception {
		VDADriver decoder = StandIn.driver("127.0.0.11");
		assertTrue(decoder.setLoggingConfiguration(props(VDADriver.VDA_PARAM_ENABLE_EVENTLOG, "YES",
				VDADriver.VDA_PARAM_ENABLE_SYSLOG, "YES", VDADriver.VDA_PARAM_SYSLOG_HOST_ADDRESS, "127.0.0.1",
				VDADriver.VDA_PARAM_SYSLOG_HOST_PORT, "1514", VDADriver.VDA_PARAM_SYSLOG_FACILITY, "16",
				VDADriver.VDA_PARAM_SYSLOG_ENHANCED_MODE, VDADriver.VDA_OPTION_ENHANCED_LOG_SESSION)));
		// The enhanced mode set as VDA_OPTION_ENHANCED_LOG_SESSION must read back as "4", and the
		// read-back must hold exactly these six keys.
		assertEquals(props(VDADriver.VDA_PARAM_ENABLE_EVENTLOG, "YES", VDADriver.VDA_PARAM_ENABLE_SYSLOG, "YES",
				VDADriver.VDA_PARAM_SYSLOG_HOST_ADDRESS, "127.0.0.1", VDADriver.VDA_PARAM_SYSLOG_HOST_PORT, "1514",
				VDADriver.VDA_PARAM_SYSLOG_FACILITY, "16", VDADriver.VDA_PARAM_SYSLOG_ENHANCED_MODE, "4"),
				decoder.getLoggingConfiguration());
		assertFalse(VDADriver.getDriverInstance("127.0.0.99", null, null).setLoggingConfiguration(props(VDADriver.VDA_PARAM_ENABLE_EVENTLOG, "NO",
				VDADriver.VDA_PARAM_ENABLE_SYSLOG, "NO", VDADriver.VDA_PARAM_SYSLOG_ENHANCED_MODE, "0")));
	}

	@Test
	void powerStateIsAnEncodersOnly() throws Exception {
		// trim allows padding around S0; a decoder gives null.
		assertEquals("S0", StandIn.driver("127.0.0.21").getEncoderPowerState().trim());
		assertNull(StandIn.driver("127.0.0.11").getEncoderPowerState());
	}

	@Test
	void addressesAreParsedAndBadNetworkSettingsRefused() throws Exception {
		// Leading zeros in each part are dropped. Only three parts, a part above 255, or a letter
		// each give null.
		assertEquals("10.1.0.9", VDADriver.IPAddressParser("010.001.000.009"));
		assertNull(VDADriver.IPAddressParser("10.1.2"));
		assertNull(VDADriver.IPAddressParser("10.1.2.256"));
		assertNull(VDADriver.IPAddressParser("10.a.2.3"));

		VDADriver decoder = StandIn.driver("127.0.0.12");
		Properties before = decoder.getNetwork();
		// A Properties holding only a hostname is refused, as is a gateway with 300 in it, and
		// neither changes the settings; an empty secondary DNS is accepted.
		assertFalse(decoder.setNetwork(props("hostname", "decoder")));
		assertFalse(decoder.setNetwork(props(VDADriver.VDA_PARAM_SETUP_GATEWAY, "127.0.0.300")));
		assertEquals(before, decoder.getNetwork());
		assertTrue(decoder.setNetwork(props(VDADriver.VDA_PARAM_SETUP_DNS2, "")));
	}
}
