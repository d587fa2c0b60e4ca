/*
 * Base for the JavaFX window tests: openWindow writes the device list, then loads the window into
 * TestFX's primary stage and keeps its controller; after each test, cleanup runs on the FX thread
 * and the stages are cleared. The helpers find tables, tick a row's check box, read the shown
 * dialog and poll a condition.
 */
package alnobex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** The main window, loaded from alnobex.fxml as AlnoBexMain loads it, over the stand-in devices. */
abstract class WindowFixture extends FxRobot {
	alnobexController controller;

	@BeforeAll
	static void startToolkit() throws Exception {
		FxToolkit.registerPrimaryStage();
	}

	void openWindow(VDADeviceInfo... deviceList) throws Exception {
		// Written before the FXML is loaded, so the window starts from this list.
		StandIn.writeDeviceList(deviceList);
		FxToolkit.setupStage(stage -> {
			FXMLLoader loader = new FXMLLoader(AlnoBexMain.class.getResource("alnobex.fxml"));
			try {
				stage.setScene(new Scene(loader.load()));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			controller = loader.getController();
			stage.show();
			stage.toFront();
		});
	}

	@AfterEach
	void closeWindows() throws Exception {
		// JUnit makes a new instance per test, so controller is null when no window was opened.
		if (controller != null) interact(() -> controller.doCleanUp());
		FxToolkit.cleanupStages();
	}

	@SuppressWarnings("unchecked")
	<T> TableView<T> table(String id) {
		return (TableView<T>) lookup(id).queryAs(TableView.class);
	}

	/** Clicks the check box of the row of this table that shows this text. */
	void check(String table, String cellText) {
		TableRow<?> row = from(lookup(table).queryAll()).lookup(".table-row-cell").match((TableRow<?> r) -> from(r).lookup(cellText).tryQuery().isPresent()).query();
		clickOn(from(row).lookup(".check-box").queryAs(Node.class));
	}

	String messageShown() {
		return lookup(".dialog-pane").queryAs(DialogPane.class).getContentText();
	}

	static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Polls the condition and throws a TimeoutException if it is not true within 20 seconds.
		WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition);
	}
}
