/*
 * Shows the log of the VDADriver handed to showLogReport. Refresh fetches the log again, and Clear
 * asks the driver to clear it and then fetches it again. Until a driver is set, Refresh only
 * empties the area and Clear does nothing.
 */
package alnobex;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;

public class logWinController {
	private VDADriver pVDADriver = null;

	@FXML
	private Button logWinRefreshButton;

	@FXML
	private AnchorPane rootPane;

	@FXML
	private TextArea logReportArea;

	@FXML
	private Button logWinClearButton;

	@FXML
	void logWinRefreshButtonClicked(ActionEvent event) {
		updateLogReport();
	}

	@FXML
	void logWinClearButtonClicked(ActionEvent event) {
		if (pVDADriver != null) {
			pVDADriver.clearLog();
			updateLogReport();
		}
	}

	@FXML
	// This method is called by the FXMLLoader when initialization is complete
	void initialize() {
		logReportArea.setWrapText(true);
		logReportArea.setEditable(false);
	}

	public void showLogReport(VDADriver pVDADriver) {
		this.pVDADriver = pVDADriver;
		updateLogReport();
	}

	private void updateLogReport() {
		logReportArea.clear();
		if (pVDADriver != null) {
			String logReport = pVDADriver.getLogReport();

			// A null report is shown as a notice instead of the log.
			if (logReport == null)
				logReportArea
						.appendText("Log data is not available at this time.\n");
			else {
				// replaceAll takes regexes and matches case-sensitively, so only these two exact
				// spellings change; "PcoIP" would stay as it is.
				logReport = logReport.replaceAll("PCoIP", "VDA")
						.replaceAll("pcoip", "vda");
				logReportArea.appendText(logReport);
			}
		}
	}
}
