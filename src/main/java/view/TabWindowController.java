/*
 * Handles the main window's menus: opening a data file, exiting and showing the about box. Opening
 * reads the file with ToxFileIO, builds the results, hierarchical and k-means views from FXML and
 * links their controllers to each other and to the loaded data. It then puts all three views into
 * the tab pane in one step.
 */
package view;

import data.ToxData;

import graphics.FormatAlert;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import processors.ToxFileIO;

import utils.BrisaLixConfig;

/**
 * FXML Controller class of the main window: its menus and the tabs of an opened data file.
 *
 */
public class TabWindowController {

	@FXML
	private TabPane tabPane;

	@FXML
	private void handleOpen(ActionEvent event) throws IOException {
		// The chooser starts in the directory last used and stores the picked file's parent for
		// the next open. Cancelling returns null and leaves everything unchanged.
		final FileChooser fileChooser = new FileChooser();
		fileChooser.setInitialDirectory(BrisaLixConfig.BRISALIX_DIR);
		final File file = fileChooser.showOpenDialog(tabPane.getScene().getWindow());
		if (file != null) {
			BrisaLixConfig.BRISALIX_DIR = file.getParentFile();
			open(file);
		}
	}

	/**
	 * Loads the data file and shows its results and clustering tabs in place of an earlier
	 * file's. A file that fails to load leaves the tabs as they were.
	 */
	public void open(File file) throws IOException {
		final ToxData toxData;
		try {
			toxData = new ToxFileIO().loadData(file);
		} catch (IOException ex) {
			// A load failure shows an alert and returns without throwing, so the earlier tabs
			// stay. An IOException from the FXML loads below still reaches the caller.
			new FormatAlert(file.getName() + ": " + ex.getMessage(), false, Alert.AlertType.ERROR).getAlert().show();
			return;
		}
		final FXMLLoader resultsLoader = loader("/view/ResultsWindow.fxml");
		final FXMLLoader hClustLoader = loader("/view/HClustWindow.fxml");
		final FXMLLoader kMeansLoader = loader("/view/KMeansWindow.fxml");
		final ResultsWindowController results = resultsLoader.getController();
		final HClustWindowController hClust = hClustLoader.getController();
		final KMeansWindowController kMeans = kMeansLoader.getController();
		// The controllers are linked before the tabs appear. Results knows both clustering views
		// and each clustering view knows results, so groups and selections can pass between them.
		results.init(hClust, kMeans, toxData);
		hClust.init(results, toxData);
		kMeans.init(results, toxData);
		// setAll swaps every tab at once, so the earlier file's views are dropped together.
		tabPane.getTabs().setAll(new Tab("Results", resultsLoader.getRoot()),
				new Tab("Hierarchical clustering", hClustLoader.getRoot()),
				new Tab("K-means clustering", kMeansLoader.getRoot()));
	}

	private FXMLLoader loader(String resource) throws IOException {
		// load runs at once, because getController and getRoot return null until the FXML has been
		// loaded.
		final FXMLLoader loader = new FXMLLoader(getClass().getResource(resource));
		loader.load();
		return loader;
	}

	@FXML
	private void handleExit(ActionEvent event) {
		Platform.exit();
	}

	@FXML
	private void handleAbout(ActionEvent event) throws IOException {
		final FXMLLoader loader = loader("/view/AboutBox.fxml");
		final Stage stage = new Stage();
		stage.setTitle("About BrisaLix");
		stage.initOwner(tabPane.getScene().getWindow());
		stage.setScene(new Scene(loader.<Parent>getRoot()));
		stage.show();
		// The pie is drawn only once the stage is shown.
		loader.<AboutBoxController>getController().makePie();
	}
}
