package alnobex;

import com.sun.javafx.runtime.VersionInfo;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * alnobex's main class. Activates the GUI.
 * 
 */
public class AlnoBexMain extends Application {

	public static void main(String[] args) {
		// Command-line arguments are not forwarded; the application is always launched with a null
		// argument array.
		launch(AlnoBexMain.class, (String[]) null);
	}

	@Override
	public void start(final Stage stage) {
		try {
			System.out.println("Java FX version: "+ VersionInfo.getRuntimeVersion());
			
			URL location = AlnoBexMain.class.getResource("alnobex.fxml");
			FXMLLoader mainFxmlLoader = new FXMLLoader();
			mainFxmlLoader.setLocation(location);
			mainFxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
			
			// The loader reads the FXML from the location set above, which it also uses to resolve
			// relative references inside the file, and closes the stream.
			AnchorPane mainWin = mainFxmlLoader.load();

			Scene scene = new Scene(mainWin);
			stage.setScene(scene);
			stage.getIcons().add(new Image("alnobex/images/logo_icon.gif"));
			stage.show();
			
			stage.setTitle("VDA Connection Manager");
			
			// Let the controller decide whether the application may close,
			// and clean up before exiting
			final alnobexController pVDAController = mainFxmlLoader.getController();
			stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				public void handle(WindowEvent event) {
					if (pVDAController.isSafeToExit()) {
						pVDAController.doCleanUp();
						Platform.exit();
						// System.exit ends the JVM even if worker threads, such as statistics
						// polling, are still running.
						System.exit(0);
					}
					else {
						event.consume();
					}
				}
			});
			
		}
		catch (Exception ex) {
			// A startup failure is logged and ends the program.
			Logger.getLogger(AlnoBexMain.class.getName()).log(Level.SEVERE, null, ex);
			System.exit(1);
		}		
	}
}
