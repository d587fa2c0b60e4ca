/*
 * Controls a discovery window with separate status text areas for encoders and decoders. Worker
 * threads call the synchronized methods, which queue every text change through Platform.runLater
 * so the areas are only touched on the JavaFX thread. beginDiscovery resets the cancel flag and
 * the completion counter. The cancel button sets the flag that workers poll through
 * isCancelRequested, then closes the window.
 */
package alnobex;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

public class discoveryController {
	@FXML Parent rootPane;
	@FXML
	private TextArea dscvEncoderStatArea;
	@FXML
	private TextArea dscvDecoderStatArea;
	@FXML
	private Button discvCancelButton;
	
	@FXML
	void discCancelButtonClicked(ActionEvent event) {
		fDiscvCancelRequested = true;
		((Stage)rootPane.getScene().getWindow()).close();
	}
	
	/**
	 * volatile because it is written on the JavaFX thread and read by worker threads.
	 */
	private volatile boolean fDiscvCancelRequested = false;	
	private int complCount;
	
	
	public void beginDiscovery(){
		discvCancelButton.setText("Cancel");
		fDiscvCancelRequested = false;
		complCount = 0;
	}

	
	public synchronized boolean isCancelRequested(){
		return fDiscvCancelRequested;
	}
	
	public synchronized void setCloseCapReady(){
		complCount++;
		// Needs two calls: the first leaves the count at 1 and the label at Cancel, the second
		// queues the change to Done, and later calls queue it again.
		if(complCount>=2){
			Platform.runLater(new Runnable(){
				public void run(){
					discvCancelButton.setText("Done");
				}
			});
		}
	}

	
	public synchronized void clearStatArea(final boolean fDecoder){
		Platform.runLater(new Runnable(){
			public void run(){
				if(fDecoder) dscvDecoderStatArea.clear();
				else dscvEncoderStatArea.clear();
			}
		});
	}
	
	
	/**
	 * Synchronized, so a line and its newline are queued back to back and never split by another
	 * caller's text.
	 */
	public synchronized void addAutoDiscLine(String astr, boolean fDecoder){
		addAutoDiscText(astr, fDecoder);
		addAutoDiscText("\n", fDecoder);
	}
	
	
	private synchronized void addAutoDiscText(final String str, final boolean fDecoder){
		Platform.runLater(new Runnable(){
			public void run(){
				if(fDecoder) dscvDecoderStatArea.appendText(str);
				else dscvEncoderStatArea.appendText(str);
			}
		});
	}
		
    @FXML //  This method is called by the FXMLLoader when initialization is complete
    void initialize() {        
        assert dscvEncoderStatArea != null : "fx:id=\"dscvEncoderStatArea\" was not injected: check your FXML file 'discvpanel.fxml'.";
        assert dscvDecoderStatArea != null : "fx:id=\"dscvDecoderStatArea\" was not injected: check your FXML file 'discvpanel.fxml'.";
        dscvDecoderStatArea.setWrapText(true);
        dscvEncoderStatArea.setWrapText(true);
        dscvDecoderStatArea.setEditable(false);
        dscvEncoderStatArea.setEditable(false);
    }
}
