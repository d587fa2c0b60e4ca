/*
 * Tests the main window over the devices StandIn starts: each listed device lands in the encoder
 * or decoder table by its address, firmware and status are read from the devices, and renaming,
 * deleting and cleanup write the list file back.
 */
package alnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;

class MainWindowTest extends WindowFixture {

	@Test
	void startShowsEachDeviceInItsTableWithItsFirmwareAndCleanUpSavesTheList() throws Exception {
		// Both are listed with firmware "0.9-old"; the table and the saved list must show 5.0.1
		// instead.
		openWindow(StandIn.listed("Encoder A", "127.0.0.21", "0.9-old"), StandIn.listed("Decoder A", "127.0.0.11", "0.9-old"));
		TableView<VDADeviceTableDataModel> encoders = table("#encoderTable");
		TableView<VDADeviceTableDataModel> decoders = table("#decoderTable");
		assertEquals(1, encoders.getItems().size());
		assertEquals("127.0.0.21", encoders.getItems().get(0).ipAddressProperty().get());
		assertEquals("5.0.1", encoders.getItems().get(0).firmwareProperty().get());
		assertEquals("127.0.0.11", decoders.getItems().get(0).ipAddressProperty().get());

		// Deleting the file first makes sure the list read below was written by doCleanUp, not by
		// openWindow.
		assertTrue(new File(AlnoBexModel.DEFAULT_DEVLIST_FILENAME).delete());
		interact(() -> controller.doCleanUp());
		String saved = StandIn.readDeviceList();
		assertTrue(saved.contains("127.0.0.21") && saved.contains("127.0.0.11") && saved.contains("5.0.1"), saved);
		assertFalse(saved.contains("0.9-old"));
	}

	@Test
	void statusIsAvailableForARunningDeviceAndUnknownWhereNothingAnswers() throws Exception {
		openWindow(StandIn.listed("Encoder B", "127.0.0.22", "5.0.1"), StandIn.listed("Gone", "127.0.0.99", "1.0"));
		TableView<VDADeviceTableDataModel> encoders = table("#encoderTable");
		waitUntil(() -> "Available".equals(encoders.getItems().get(0).statusProperty().get()));
		Thread.sleep(3000); // a whole monitor pass
		assertEquals("Unknown", encoders.getItems().get(1).statusProperty().get());
	}

	@Test
	void renamingANameCellSavesTheNewName() throws Exception {
		openWindow(StandIn.listed("Old name", "127.0.0.12", "5.0.1"));
		doubleClickOn("Old name").write("Studio decoder").type(KeyCode.ENTER);
		TableView<VDADeviceTableDataModel> decoders = table("#decoderTable");
		assertEquals("Studio decoder", decoders.getItems().get(0).deviceNameProperty().get());
		assertTrue(StandIn.readDeviceList().contains("Studio decoder"));
	}

	@Test
	void deletingACheckedRowTakesItOutOfItsTableAndTheList() throws Exception {
		openWindow(StandIn.listed("Keep", "127.0.0.21", "5.0.1"), StandIn.listed("Drop", "127.0.0.22", "5.0.1"));
		check("#encoderTable", "Drop");
		// Only the ticked row may go, and the saved list must keep the other device.
		clickOn("#deleteButton");
		TableView<VDADeviceTableDataModel> encoders = table("#encoderTable");
		assertEquals(1, encoders.getItems().size());
		assertEquals("Keep", encoders.getItems().get(0).deviceNameProperty().get());
		String saved = StandIn.readDeviceList();
		assertTrue(saved.contains("127.0.0.21"));
		assertFalse(saved.contains("127.0.0.22"));
	}
}
