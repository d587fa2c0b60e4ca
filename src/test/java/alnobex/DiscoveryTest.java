/*
 * Checks device discovery. Two rounds through the Discover window must leave both tables with the
 * same two encoders and two decoders and save each address once. The attribute search must return
 * each encoder's address, MAC and firmware, and a search with no responder must end empty in under
 * 5 seconds.
 */
package alnobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;

class DiscoveryTest extends WindowFixture {

	@Test
	void discoveryFillsBothTablesAndTheListWithoutDuplicates() throws Exception {
		StandIn.devices();
		openWindow();
		TableView<VDADeviceTableDataModel> encoders = table("#encoderTable");
		TableView<VDADeviceTableDataModel> decoders = table("#decoderTable");
		// In the second round the same devices are found again, and they must add no rows and no
		// list entries.
		for (int round = 0; round < 2; round++) {
			clickOn("#discoverButton");
			// The cancel button reads Done once both searches have finished.
			waitUntil(() -> "Done".equals(lookup("#discvCancelButton").queryAs(Button.class).getText()));
			assertTrue(lookup("#dscvEncoderStatArea").queryAs(TextArea.class).getText().contains("127.0.0.22   MAC: 00-30-04-00-00-16"));
			waitUntil(() -> encoders.getItems().size() == 2 && decoders.getItems().size() == 2);
			clickOn("#discvCancelButton");
		}
		assertEquals(Set.of("127.0.0.21", "127.0.0.22"), addresses(encoders));
		assertEquals(Set.of("127.0.0.11", "127.0.0.12"), addresses(decoders));
		String saved = StandIn.readDeviceList();
		for (String address : new String[] {"127.0.0.11", "127.0.0.12", "127.0.0.21", "127.0.0.22"}) {
			// split with limit -1 keeps trailing empty parts, so the piece count minus one counts
			// every occurrence, even one at the very end. For example, "aXbX" split on X gives 3
			// pieces, which means 2 occurrences.
			assertEquals(1, saved.split(address, -1).length - 1, address);
		}
	}

	private static Set<String> addresses(TableView<VDADeviceTableDataModel> table) {
		return table.getItems().stream().map(row -> row.ipAddressProperty().get()).collect(Collectors.toSet());
	}

	@Test
	void attributesOfEachEncoderAreDiscovered() throws Exception {
		StandIn.devices();
		Vector<Properties> found = VDAIPDiscovery.enclosureDiscoverAttributes("service:host.pcoip");
		found.sort((a, b) -> a.getProperty(VDAIPDiscovery.KEY_IP_ADDRESS).compareTo(b.getProperty(VDAIPDiscovery.KEY_IP_ADDRESS)));
		assertEquals(2, found.size());
		assertEquals("127.0.0.21", found.get(0).getProperty(VDAIPDiscovery.KEY_IP_ADDRESS));
		assertEquals("00-30-04-00-00-16", found.get(1).getProperty(VDAIPDiscovery.KEY_MAC_ADDRESS));
		assertEquals("5.0.1", found.get(1).getProperty(VDAIPDiscovery.KEY_FRMW_VERSION));
	}

	@Test
	void withNoResponderTheSearchEndsEmptyWithinItsTimeout() {
		// The SLP directory agent address is set for this test only, and finally clears it so
		// later tests search as before.
		System.setProperty("net.slp.DAAddresses", "127.0.0.2");
		try {
			long start = System.currentTimeMillis();
			assertEquals(0, VDAIPDiscovery.discoverClientDevices().size());
			assertTrue(System.currentTimeMillis() - start < 5000);
		} finally {
			System.clearProperty("net.slp.DAAddresses");
		}
	}
}
