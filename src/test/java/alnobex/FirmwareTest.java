package alnobex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

class FirmwareTest extends WindowFixture {

	private static File firmwareFile(String name) throws Exception {
		byte[] image = new byte[3 * 1024 * 1024 + 17];
		new Random(7).nextBytes(image);
		File file = new File(name);
		Files.write(file.toPath(), image);
		return file;
	}

	@Test
	void theCheckedDevicesGetTheFirmwareInTurnWhileClosingIsRefused() throws Exception {
		openWindow(StandIn.listed("Encoder B", "127.0.0.22", "5.0.1"), StandIn.listed("Decoder A", "127.0.0.11", "5.0.1"));
		File firmware = firmwareFile("update-5.1.0.bin");
		check("#encoderTable", "Encoder B");
		check("#decoderTable", "Decoder A");
		interact(() -> {
			controller.startFirmwareUpdate(firmware);
			assertFalse(controller.isSafeToExit());
		});
		assertTrue(messageShown().contains("firmware update is running"));
		Label status = lookup("#statusLine").queryAs(Label.class);
		waitUntil(() -> status.getText().contains("127.0.0.11 succeeded"));
		for (String address : new String[] {"127.0.0.22", "127.0.0.11"}) {
			assertArrayEquals(Files.readAllBytes(firmware.toPath()),
					Files.readAllBytes(new File(StandIn.devices().device(address).folder, firmware.getName()).toPath()));
		}
		for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("Firmware update")) thread.join();
		interact(() -> assertTrue(controller.isSafeToExit()));
	}

	@Test
	void filesGoBothWaysAndFailuresAreReported() throws Exception {
		StandIn.devices();
		File sent = firmwareFile("round-trip.bin");
		File received = new File("round-trip.back");
		VDAFTPClient ftp = new VDAFTPClient(null, null);
		assertTrue(ftp.connect("127.0.0.21", "anonymous", ""));
		assertEquals(VDAFTPClient.STATUS_OK, ftp.setRemoteFile(sent.getName(), sent.getPath()));
		assertEquals(VDAFTPClient.STATUS_OK, ftp.getRemoteFile(sent.getName(), received.getPath()));
		assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
		assertEquals(VDAFTPClient.STATUS_FAILED, ftp.getRemoteFile("missing.bin", received.getPath()));
		ftp.disconnect();

		VDAFTPClient refused = new VDAFTPClient(null, null);
		assertFalse(refused.connect("127.0.0.21", "admin", "secret"));
		assertNotNull(refused.getLastError());
	}

	@Test
	void pingReachesThisMachine() {
		assertTrue(VDAFTPClient.doPing("127.0.0.1"));
	}
}
