package gr.symedex.ie.polychronakis.videoanalyst;

import gr.symedex.ie.polychronakis.videoanalyst.actions.PlayerFrameController;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * App Entry Point
 *
 * This class handles the flow of the application, inherits the Application
 * JavaFX class
 */
public class EntryPoint extends Application
    {
  //controller for argument passing
    protected PlayerFrameController controller;
	//=============================================================================
	//==== Implementation Methods
	//=============================================================================

	/**
	 * Application start method entry point layout generator
	 */
	public void start(Stage stage) {
		try {
			//load the layout of the player frame
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/PlayerFrame.fxml"));
			VBox root = loader.load();
			controller = loader.getController();
			controller.init(stage);

			Scene scene = new Scene(root);
			stage.setScene(scene);
			stage.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void stop() throws Exception {
		// the player's native threads and the analysis timers would keep the process alive
		controller.mediaPlayerComponent.release();
		System.exit(0);
	}

	/**
	 * Main thread launcher
	 *
	 * @param args General Arguments
	 */
	public static void main(final String[] args) {
		nu.pattern.OpenCV.loadLocally();
		Application.launch(args);
	}
	}
