/*
 * Checks firmware upload from the main window and through VDAFTPClient, against the devices
 * StandIn starts once per run. The window tests tick rows after WindowFixture.openWindow, start
 * the upload through the controller, wait on the status line and compare each device folder's copy
 * byte for byte with the source. The FTP test counts open connections to one device from the
 * kernel's TCP tables before and after, so a socket left open changes the count.
 */
package alnobex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

class FirmwareTest extends WindowFixture {

	/**
	 * 3 * 1024 * 1024 + 17 = 3,145,745 bytes, so the image ends on a short last block for any
	 * power-of-two buffer size; the fixed seed gives the same bytes on every run.
	 */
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
		// Threads alive at this moment that are named "Firmware update" are joined, so the exit
		// check below runs only after the update thread has ended and cannot race with its last
		// steps.
		for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("Firmware update")) thread.join();
		interact(() -> assertTrue(controller.isSafeToExit()));
	}

	@Test
	void abortEndsTheUploadAndIsReportedAsAborted() throws Exception {
		openWindow(StandIn.listed("Encoder B", "127.0.0.22", "5.0.1"));
		File firmware = new File("large-5.1.0.bin");
		try (RandomAccessFile file = new RandomAccessFile(firmware, "rw")) {
			file.setLength(8L << 30); // sparse, and too long to be sent before the abort
		}
		check("#encoderTable", "Encoder B");
		interact(() -> controller.startFirmwareUpdate(firmware));
		// The progress window and its confirmation are Swing, which TestFX lookups do not reach;
		// swingButton matches the text exactly, spaces included.
		waitUntil(() -> swingButton(" Abort ") != null);
		// invokeLater rather than invokeAndWait, so the test thread is not held while the click
		// opens a modal confirmation.
		SwingUtilities.invokeLater(() -> swingButton(" Abort ").doClick());
		waitUntil(() -> swingButton("Yes") != null);
		SwingUtilities.invokeLater(() -> swingButton("Yes").doClick());
		Label status = lookup("#statusLine").queryAs(Label.class);
		waitUntil(() -> status.getText().contains("127.0.0.22 aborted"));
		File partial = new File(StandIn.devices().device("127.0.0.22").folder, firmware.getName());
		assertTrue(partial.length() < firmware.length());
		// The device folders last for the whole run, so the partial upload is removed.
		partial.delete();
	}

	/** The showing Swing button with this text, in the progress window or its confirmation. */
	private static JButton swingButton(String text) {
		for (Window window : Window.getWindows()) {
			// Window.getWindows also returns hidden and disposed windows; skipping them keeps a
			// button of a closed dialog from matching.
			JButton button = window.isShowing() ? swingButton(window, text) : null;
			if (button != null) return button;
		}
		return null;
	}

	private static JButton swingButton(Container container, String text) {
		for (Component child : container.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText())) return (JButton) child;
			JButton button = child instanceof Container ? swingButton((Container) child, text) : null;
			if (button != null) return button;
		}
		return null;
	}

	/** Connections to the FTP side of 127.0.0.21 (control and data) that this machine has not closed. */
	private static long openFtpConnections() throws Exception {
		List<String> lines = new ArrayList<String>(Files.readAllLines(Path.of("/proc/net/tcp")));
		lines.addAll(Files.readAllLines(Path.of("/proc/net/tcp6")));
		// Field 2 is the remote address:port in the kernel's hex form and field 3 the state; the
		// optional prefix matches the IPv4-mapped form in tcp6, and states 01 and 08 (established,
		// close wait) are sockets this side still holds. The header line never matches.
		return lines.stream().map(line -> line.trim().split("\\s+"))
				.filter(f -> f[2].matches("(0{16}FFFF0000)?1500007F:(?!01BB).*") && f[3].matches("01|08")).count();
	}

	@Test
	void filesGoBothWaysAndFailuresAreReported() throws Exception {
		StandIn.devices();
		File sent = firmwareFile("round-trip.bin");
		File received = new File("round-trip.back");
		// Only the change from this baseline is checked, so connections held elsewhere do not
		// count.
		long before = openFtpConnections();
		VDAFTPClient ftp = new VDAFTPClient(null, null);
		assertTrue(ftp.connect("127.0.0.21", "anonymous", ""));
		assertEquals(VDAFTPClient.STATUS_OK, ftp.setRemoteFile(sent.getName(), sent.getPath()));
		assertEquals(VDAFTPClient.STATUS_OK, ftp.getRemoteFile(sent.getName(), received.getPath()));
		assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
		assertEquals(VDAFTPClient.STATUS_FAILED, ftp.getRemoteFile("missing.bin", received.getPath()));
		ftp.disconnect();
		assertEquals(before, openFtpConnections());

		// A folder of that name in the device's folder makes the upload below fail on the server
		// side.
		new File(StandIn.devices().device("127.0.0.21").folder, "firmware").mkdirs();
		VDAFTPClient refusedStore = new VDAFTPClient(null, null);
		assertTrue(refusedStore.connect("127.0.0.21", "anonymous", ""));
		assertEquals(VDAFTPClient.STATUS_FAILED, refusedStore.setRemoteFile("firmware", sent.getPath()));
		assertEquals(before + 1, openFtpConnections()); // the control connection alone
		refusedStore.disconnect();

		VDAFTPClient refused = new VDAFTPClient(null, null);
		assertFalse(refused.connect("127.0.0.21", "admin", "secret"));
		assertNotNull(refused.getLastError());
		assertEquals(before, openFtpConnections());
	}

	@Test
	void pingReachesThisMachine() {
		assertTrue(VDAFTPClient.doPing("127.0.0.1"));
	}
}
