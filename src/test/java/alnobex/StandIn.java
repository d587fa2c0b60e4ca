/*
 * Helpers shared by the window tests: devices started lazily once per JVM, device entries built
 * from an address, and the device list file written and read as XStream XML.
 */
package alnobex;

import alnobex.standin.DeviceStandIn;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/** The stand-in devices, started once for all the tests, and the device list they start from. */
final class StandIn {
	private static DeviceStandIn devices;

	/**
	 * Synchronized, so tests asking at once cannot start the servers twice on the same addresses.
	 */
	static synchronized DeviceStandIn devices() throws Exception {
		if (devices == null) devices = DeviceStandIn.start(new File("devices"));
		return devices;
	}

	static VDADeviceInfo listed(String name, String address, String firmware) throws Exception {
		boolean decoder = Arrays.asList(DeviceStandIn.DECODERS).contains(address);
		String mac = devices().device(address) == null ? "00-30-04-00-00-FF" : devices().device(address).mac;
		return new VDADeviceInfo(name, mac, address, firmware, decoder);
	}

	static void writeDeviceList(VDADeviceInfo... list) throws IOException {
		try (FileOutputStream out = new FileOutputStream(AlnoBexModel.DEFAULT_DEVLIST_FILENAME)) {
			out.write(new XStream().toXML(new Vector<VDADeviceInfo>(List.of(list))).getBytes(StandardCharsets.UTF_8));
		}
	}

	static String readDeviceList() throws IOException {
		return Files.readString(new File(AlnoBexModel.DEFAULT_DEVLIST_FILENAME).toPath());
	}

	static VDADriver driver(String address) throws Exception {
		// The devices must be running before the driver logs in.
		devices();
		VDADriver driver = VDADriver.getDriverInstance(address, null, null);
		driver.doLogin();
		return driver;
	}
}
