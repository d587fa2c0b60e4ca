/*
 * Checks the windows and settings reached from a highlighted or checked device row: event log,
 * session statistics, attached devices, network settings and image settings. Each test opens the
 * main window with one encoder and one decoder listed and clicks an address cell to highlight that
 * row. It then compares what the window shows with what StandIn's driver for that address reports.
 */
package alnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class DeviceWindowsTest extends WindowFixture {

	/**
	 * Clicking on the address text hits the table cell that shows it, which highlights that row.
	 */
	private void openWith(String address) throws Exception {
		openWindow(StandIn.listed("Encoder B", "127.0.0.22", "5.0.1"), StandIn.listed("Decoder B", "127.0.0.12", "5.0.1"));
		clickOn(address);
	}

	@Test
	void eventLogShowsTheDevicesLogAndClearEmptiesIt() throws Exception {
		openWith("127.0.0.12");
		clickOn("#eventLogButton");
		String shown = lookup("#logReportArea").queryAs(TextArea.class).getText();
		// The log text is passed as the failure message, so a failure shows the whole log.
		assertTrue(shown.contains("VDA processor started"), shown);
		assertFalse(shown.contains("PCoIP"));
		clickOn("#logWinClearButton");
		assertTrue(lookup("#logReportArea").queryAs(TextArea.class).getText().isBlank());
		// Clear empties the device's own log, not just the text area.
		assertTrue(StandIn.driver("127.0.0.12").getLogReport().isBlank());
	}

	@Test
	void statisticsShowTheDevicesValuesAndResetZeroesTheCounts() throws Exception {
		// A short session first gives the decoder a packet count to compare against; the assertion
		// below requires that the count line not start with "0 ".
		VDADriver decoder = StandIn.driver("127.0.0.12");
		decoder.connectToEncoder("127.0.0.22");
		Thread.sleep(200);
		decoder.disconnect();
		Properties held = decoder.getSessionInfo();
		assertFalse(held.getProperty(VDADriver.VDA_PARAM_STAT_PACKETS).startsWith("0 "));

		openWith("127.0.0.12");
		clickOn("#statisticsButton");
		TextArea stats = lookup("#sesStatArea").queryAs(TextArea.class);
		// The packet line reads sent / received / lost, and after the reset all three must be 0.
		waitUntil(() -> stats.getText().contains("Packets( Sent/Received/Lost ): " + held.getProperty(VDADriver.VDA_PARAM_STAT_PACKETS)));
		assertTrue(stats.getText().contains("Initial Minimum Image Quality: " + held.getProperty(VDADriver.VDA_PARAM_IMAGE_MIN_QUALITY)));
		assertTrue(stats.getText().contains("Maximum Frame rate: " + held.getProperty(VDADriver.VDA_PARAM_IMAGE_MAX_FRAME_RATE)));
		clickOn("#sesStatResetButton");
		waitUntil(() -> decoder.getSessionInfo().getProperty(VDADriver.VDA_PARAM_STAT_PACKETS).equals("0 / 0 / 0"));
	}

	@Test
	void attachedDevicesListTheMonitorThenTheUsbDevicesPastPortZero() throws Exception {
		openWith("127.0.0.12");
		clickOn("#attachedDevicesButton");
		TableView<VDAAttachedDevicesTableDataModel> attached = table("#attachedDevicesTable");
		// Three rows: the monitor first, with status Connected, then the USB devices, of which the
		// third reports Not in Session.
		assertEquals(3, attached.getItems().size());
		assertEquals("VDA Monitor 24", attached.getItems().get(0).devNameProperty().get());
		assertEquals("Connected", attached.getItems().get(0).devStatusProperty().get());
		assertEquals("USB Keyboard", attached.getItems().get(1).devNameProperty().get());
		assertEquals("Not in Session", attached.getItems().get(2).devStatusProperty().get());
	}

	@Test
	void networkSettingsAreSentAndABadAddressIsRefused() throws Exception {
		openWith("127.0.0.22");
		clickOn("#networkButton");
		// interact runs the edits on the FX thread while the dialog is open.
		interact(() -> lookup("#subnet_mask").queryAs(TextField.class).setText("255.255.0.0"));
		interact(() -> lookup("#gateway").queryAs(TextField.class).setText("127.0.0.254"));
		clickOn("OK");
		Properties network = StandIn.driver("127.0.0.22").getNetwork();
		assertEquals("255.255.0.0", network.getProperty(VDADriver.VDA_PARAM_SETUP_SUBNET_MASK));
		assertEquals("127.0.0.254", network.getProperty(VDADriver.VDA_PARAM_SETUP_GATEWAY));
		TableView<VDADeviceTableDataModel> encoders = table("#encoderTable");
		// After the accepted change, the refilled Encoders table is empty.
		assertTrue(encoders.getItems().isEmpty());

		Properties before = StandIn.driver("127.0.0.12").getNetwork();
		clickOn("127.0.0.12").clickOn("#networkButton");
		// 300 is out of range for an address part, so the whole change is refused and the settings
		// read back equal to before.
		interact(() -> lookup("#gateway").queryAs(TextField.class).setText("300.1.1.1"));
		clickOn("OK");
		assertTrue(messageShown().contains("refused"));
		assertEquals(before, StandIn.driver("127.0.0.12").getNetwork());
	}

	@Test
	void imageSettingsReachEveryCheckedDevice() throws Exception {
		openWith("127.0.0.22");
		interact(() -> {
			// The values are set directly on the fields inside interact; each device must report
			// them back as strings.
			lookup("#minImageQualityField").queryAs(IntField.class).setValue(35);
			lookup("#maxInitImageQualityField").queryAs(IntField.class).setValue(85);
			lookup("#prefImageQualityField").queryAs(IntField.class).setValue(45);
			lookup("#maxFrameRateField").queryAs(IntField.class).setValue(24);
		});
		check("#encoderTable", "Encoder B");
		check("#decoderTable", "Decoder B");
		clickOn("#applyImageButton");
		// Both checked devices, the encoder and the decoder, must have received the same values.
		for (String address : new String[] {"127.0.0.22", "127.0.0.12"}) {
			Properties image = StandIn.driver(address).getSessionInfo();
			assertEquals("35", image.getProperty(VDADriver.VDA_PARAM_IMAGE_MIN_QUALITY));
			assertEquals("85", image.getProperty(VDADriver.VDA_PARAM_IMAGE_MAX_INIT_QUALITY));
			assertEquals("45", image.getProperty(VDADriver.VDA_PARAM_IMAGE_PREF_QUALITY));
			assertEquals("24", image.getProperty(VDADriver.VDA_PARAM_IMAGE_MAX_FRAME_RATE));
		}
	}
}
