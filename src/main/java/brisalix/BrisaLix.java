/*
 * Starts the desktop program: main passes its arguments to launch, which calls start on the JavaFX
 * application thread; start sizes the main window, builds its scene from the TabWindow layout
 * resource, adds the stylesheet and shows it.
 */
package brisalix;

import java.io.IOException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import utils.BrisaLixConfig;

/**
 * The JavaFX launcher
 *
 */
public class BrisaLix extends Application {

	@Override
    public void start(Stage primaryStage) throws IOException {
		// Closing the main window ends the whole JavaFX platform, so the program exits even if
		// other windows are still open.
		primaryStage.setOnCloseRequest(e -> Platform.exit());
		
		primaryStage.setTitle("BrisaLix " + BrisaLixConfig.BRISALIX_VERSION);
		primaryStage.setMinHeight(900);
		primaryStage.setMinWidth(1200);
		primaryStage.setHeight(1000);
		primaryStage.setWidth(1500);

		Scene scene = new Scene(FXMLLoader.<Parent>load(this.getClass().getResource("/view/TabWindow.fxml")));
		scene.getStylesheets().add("view/Brisalix.css");
		primaryStage.setScene(scene);
		primaryStage.show();
	}
	
    public static void main(String[] args) {
        launch(args);
    }

}
