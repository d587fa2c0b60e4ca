/*
 * Drives the main window through WindowFixture to check connections. The first test connects a
 * checked decoder to a checked encoder, checks the Connections row's attribute labels, toggles
 * auto-connect and disconnects. The second checks that two checked encoders stop the connect with
 * a message. The third calls StandIn drivers directly to follow a decoder's session status and
 * peer address.
 */
package alnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

class ConnectionsTest extends WindowFixture {

	@Test
	void connectShowSwitchAutoConnectAndDisconnect() throws Exception {
		openWindow(StandIn.listed("Studio encoder", "127.0.0.21", "5.0.1"), StandIn.listed("Desk decoder", "127.0.0.11", "5.0.1"));
		VDADeviceTableDataModel decoder = this.<VDADeviceTableDataModel>table("#decoderTable").getItems().get(0);
		AtomicBoolean statusSetOffFxThread = new AtomicBoolean();
		// Becomes true as soon as any status change runs off the FX thread, and then stays true.
		decoder.statusProperty().addListener((o, old, status) -> statusSetOffFxThread.compareAndSet(false, !Platform.isFxApplicationThread()));
		check("#encoderTable", "Studio encoder");
		check("#decoderTable", "Desk decoder");
		clickOn("#connectButton");
		waitUntil(() -> "Busy".equals(decoder.statusProperty().get()));
		assertFalse(statusSetOffFxThread.get());
		TableView<VDAConnectionTableDataModel> connections = table("#connectionTable");
		waitUntil(() -> connections.getItems().size() == 1);
		VDAConnectionTableDataModel row = connections.getItems().get(0);
		// The attribute choices start at IP_ADDRESS, so the row first shows both addresses.
		assertEquals("127.0.0.11", row.decoderAttributeSelectorProperty().get());
		assertEquals("127.0.0.21", row.encoderAttributeSelectorProperty().get());

		// Changing a choice re-labels the row already shown, without waiting for a refresh.
		choose("#decoderAttributeChoice", "NAME");
		choose("#encoderAttributeChoice", "NAME");
		assertEquals("Desk decoder", row.decoderAttributeSelectorProperty().get());
		assertEquals("Studio encoder", row.encoderAttributeSelectorProperty().get());
		choose("#encoderAttributeChoice", "MAC_ADDRESS");
		assertEquals(StandIn.devices().device("127.0.0.21").mac, row.encoderAttributeSelectorProperty().get());

		check("#connectionTable", "Desk decoder");
		assertTrue(row.fSelectedProperty().get());
		clickOn("#autoConnectButton");
		assertEquals("Auto", row.autoConnectProperty().get());
		assertTrue(StandIn.driver("127.0.0.11").isAutoConnectEnabled());
		Thread.sleep(3000); // refreshes keep the row and its check mark
		// The == identity check means a refresh must reuse the same row object, not an equal copy.
		assertTrue(connections.getItems().get(0) == row && row.fSelectedProperty().get());
		clickOn("#autoConnectButton");
		// A second click switches auto-connect back off, which the row shows as "--".
		assertEquals("--", row.autoConnectProperty().get());

		clickOn("#disconnectButton");
		// The row goes only after a monitor pass sees that the decoder is no longer connected.
		waitUntil(() -> connections.getItems().isEmpty());
	}

	private void choose(String choiceBox, String item) {
		// Opens the choice box, then clicks the item with that text inside its popup menu.
		clickOn(choiceBox).clickOn(from(lookup(".context-menu").queryAll()).lookup(item).queryAs(Node.class));
	}

	@Test
	void connectNeedsExactlyOneCheckedEncoder() throws Exception {
		openWindow(StandIn.listed("Encoder A", "127.0.0.21", "5.0.1"), StandIn.listed("Encoder B", "127.0.0.22", "5.0.1"),
				StandIn.listed("Decoder B", "127.0.0.12", "5.0.1"));
		check("#decoderTable", "Decoder B");
		check("#encoderTable", "Encoder A");
		check("#encoderTable", "Encoder B");
		clickOn("#connectButton");
		assertTrue(messageShown().contains("exactly one encoder"));
		// The decoder must still be disconnected, which shows that nothing was sent.
		assertEquals(VDADriver.VDA_STAT_DISCONNECTED, StandIn.driver("127.0.0.12").getConnectionStatus(new StringBuilder()));
	}

	@Test
	void connectionStatusFollowsTheSessionAndBadPeersAreRefused() throws Exception {
		VDADriver decoder = StandIn.driver("127.0.0.12");
		StringBuilder peer = new StringBuilder();
		// An address with a part of 300 is refused, and the status stays disconnected.
		assertFalse(decoder.connectToEncoder("127.0.0.300"));
		assertEquals(VDADriver.VDA_STAT_DISCONNECTED, decoder.getConnectionStatus(peer));

		assertTrue(decoder.connectToEncoder("127.0.0.99")); // nothing there: it keeps trying
		assertEquals(VDADriver.VDA_STAT_CONNECTING, decoder.getConnectionStatus(peer));

		assertTrue(decoder.connectToEncoder("127.0.0.22"));
		assertEquals(VDADriver.VDA_STAT_CONNECTED, decoder.getConnectionStatus(peer));
		// getConnectionStatus rewrites the buffer rather than appending to it: after the encoder's
		// call, the buffer holds only the decoder's address.
		assertEquals("127.0.0.22", peer.toString());
		assertEquals(VDADriver.VDA_STAT_CONNECTED, StandIn.driver("127.0.0.22").getConnectionStatus(peer));
		assertEquals("127.0.0.12", peer.toString());
		assertTrue(decoder.disconnect());
		// Disconnecting the decoder also ends the session on the encoder's side.
		assertEquals(VDADriver.VDA_STAT_DISCONNECTED, StandIn.driver("127.0.0.22").getConnectionStatus(peer));
	}
}
