/*
 * Displays live session statistics in a fixed-layout text area. initialize writes one label per
 * statistic, each followed by a blank fixed-width slot, and records each slot's start offset in
 * posBuf. startStatMonitoring starts a thread that fetches session properties every two seconds
 * and overwrites each slot in place on the JavaFX thread. Closing the window clears the monitoring
 * flag, which ends the loop at its next check. Reset runs the driver call on its own thread.
 */
package alnobex;

import java.util.Properties;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class sesStatController implements Runnable {
	private VDADriver pVDADriver = null;
	/**
	 * Its length is the slot width. Every value written is fitted to exactly this width, so the
	 * offsets in posBuf stay valid after each replacement.
	 */
	private final String SBLOCK_STR      = "                               ";
	private final String SBLOCK_ERROR_STR= " data is not available         ";
	
	/**
	 * Order must match the label order in initialize, because posBuf[k] is the slot for key k.
	 */
	private static final String[] STATPROP_KEYNAMES = {
		VDADriver.VDA_PARAM_STAT_PACKETS,
		VDADriver.VDA_PARAM_STAT_BYTES,
		VDADriver.VDA_PARAM_STAT_LATENCY,
		VDADriver.VDA_PARAM_STAT_TRANS_BANDWIDTH,
		VDADriver.VDA_PARAM_STAT_RECV_BANDWIDTH,
		VDADriver.VDA_PARAM_STAT_PIPELINE_RATE,
		VDADriver.VDA_PARAM_IMAGE_MIN_QUALITY,
		VDADriver.VDA_PARAM_IMAGE_MAX_INIT_QUALITY,
		VDADriver.VDA_PARAM_IMAGE_PREF_QUALITY,
		VDADriver.VDA_PARAM_IMAGE_MAX_FRAME_RATE,
	};
	
	/**
	 * Character offsets where each value slot begins in sesStatArea, indexed like
	 * STATPROP_KEYNAMES.
	 */
	int[] posBuf;
	
	@FXML
	private TextArea sesStatArea;
	@FXML
	private AnchorPane rootPane;
	@FXML
	private Button sesStatResetButton;

	@FXML
	void sesStatResetBtnClicked(ActionEvent event) {
		if (pVDADriver != null) {
			final Thread thisT = new Thread() {
				public void run() {
					pVDADriver.resetStatistics();
				}
			};
			thisT.start();
		}
	}

	/**
	 * volatile because the close handler sets it on the JavaFX thread while the monitoring thread
	 * reads it.
	 */
	volatile boolean fDoMonitoring = false;
	@FXML // This method is called by the FXMLLoader when initialization is complete
	void initialize() {
		sesStatArea.setWrapText(false);
		sesStatArea.setEditable(false);
		posBuf = new int[STATPROP_KEYNAMES.length];
		sesStatArea.appendText("\n\n");
		sesStatArea.appendText("              Packets( Sent/Received/Lost ): ");
		// Relies on the caret sitting at the end of the text just appended, so the slot starts
		// right after the label.
		posBuf[0] = sesStatArea.getCaretPosition();
		sesStatArea.appendText(SBLOCK_STR+"\n");
		sesStatArea.appendText("                     Bytes( Sent/Received ): ");
		posBuf[1] = sesStatArea.getCaretPosition();
		sesStatArea.appendText(SBLOCK_STR+"\n");
		sesStatArea.appendText("          Round Trip Latency( Min/Avg/Max ): ");
		posBuf[2] = sesStatArea.getCaretPosition();
		sesStatArea.appendText(SBLOCK_STR+"\n");
		sesStatArea.appendText("    Transmit Bandwidth( Min/Avg/Max/Limit ): ");
		posBuf[3] = sesStatArea.getCaretPosition();
		sesStatArea.appendText(SBLOCK_STR+"\n");
		sesStatArea.appendText("           Receive Bandwidth( Min/Avg/Max ): ");
		posBuf[4] = sesStatArea.getCaretPosition();
		sesStatArea.appendText(SBLOCK_STR+"\n");
		sesStatArea.appendText("\n");
		sesStatArea.appendText("  Pipeline Processing Rate( Avg/Max/Limit ): ");
		posBuf[5] = sesStatArea.getCaretPosition();
		sesStatArea.appendText(SBLOCK_STR+"\n");
		sesStatArea.appendText("              Initial Minimum Image Quality: ");
		posBuf[6] = sesStatArea.getCaretPosition();
		sesStatArea.appendText(SBLOCK_STR+"\n");
		sesStatArea.appendText("              Initial Maximum Image Quality: ");
		posBuf[7] = sesStatArea.getCaretPosition();
		sesStatArea.appendText(SBLOCK_STR+"\n");
		sesStatArea.appendText("                    Preferred Image Quality: ");
		posBuf[8] = sesStatArea.getCaretPosition();
		sesStatArea.appendText(SBLOCK_STR+"\n");
		sesStatArea.appendText("                         Maximum Frame rate: ");
		posBuf[9] = sesStatArea.getCaretPosition();
		sesStatArea.appendText(SBLOCK_STR+"\n");
	}

	/**
	 * The window must already be in a scene, since the Stage is read from rootPane. This replaces
	 * any earlier close handler, and calling it again starts a second polling thread.
	 */
	public void startStatMonitoring(VDADriver pVDADriver) {
		this.pVDADriver = pVDADriver;
		fDoMonitoring = true;
		((Stage) rootPane.getScene().getWindow())
				.setOnCloseRequest(new EventHandler<WindowEvent>() {
					public void handle(WindowEvent event) {
						fDoMonitoring = false;
					}
				});
		Thread mainSessionThread = new Thread(this, "Stat monitoring thread");
		mainSessionThread.start();
	}

	public void run() {
		
		// Exceptions inside the loop are printed and polling carries on.
		while (!Thread.currentThread().isInterrupted() && fDoMonitoring) {
			try {
				if(pVDADriver!=null){
					Properties sinfo = pVDADriver.getSessionInfo();
					for(int k=0;k<STATPROP_KEYNAMES.length;k++){
						// A null result or a missing key shows the error text in that slot.
						String svbl = SBLOCK_ERROR_STR;
						if(sinfo!=null){
							svbl = sinfo.getProperty(STATPROP_KEYNAMES[k]);
							if(svbl==null) svbl = SBLOCK_ERROR_STR;
						}
						// Longer values are cut to the slot width and shorter ones right-padded to
						// it, so leftovers from a longer earlier value are overwritten.
						if(svbl.length()>SBLOCK_STR.length()) svbl = svbl.substring(0, SBLOCK_STR.length());
						// For example, a 6-character value gets one trailing space for each
						// remaining position of the slot width.
						int n = SBLOCK_STR.length() - svbl.length();
						for(int i=0;i<n;i++)
							svbl+=" ";
						final String fnl_svbl = svbl;
						// Copies the values into finals for the runnable, since svbl and k change
						// before it runs on the JavaFX thread.
						final int npos = posBuf[k];
						Platform.runLater(new Runnable() {
							public void run() {
								sesStatArea.replaceText(npos, npos+fnl_svbl.length(), fnl_svbl);
							}
						});
					}
				}
				
				// Two-second poll interval; the sleep sits inside the try, so its exception is
				// only printed.
				Thread.sleep(2 * 1000);
			}
			catch (Exception e) {
				System.out.println(" Exception in the session stat. monitoring thread "
					+ e.getMessage()
				);
			}
		}
	}

}
