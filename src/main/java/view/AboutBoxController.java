package view;

import graphics.Pie;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * FXML Controller class
 *
 */
public class AboutBoxController implements Initializable {

	@FXML
	private Button closeButton;

	@FXML
	private Label topLabel;

	@FXML
	private Label infoLabel1;

	@FXML
	private Label infoLabel2;

	@FXML
	private Label bottomLabel;

	@FXML
	private Pane piePane;

	/**
	 * One timeline is reused, so each click replaces its key frames instead of adding another
	 * animation.
	 */
	private final Timeline timeline = new Timeline();
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		topLabel.setText("BrisaLix (Toxicological Priority Index) is a flexible prioritization support software tool that incorporates chemical’s bioactivity profiles, inferred toxicity pathways, dose estimates, exposure data, chemical structural descriptors, etc.\n\nThe contents and results are solely the responsibility of the grantee and do not necessarily represent the official views of the EPA. Further, the EPA does not endorse the use of this product.");
		// Each line pairs with the same line of infoLabel2.
		infoLabel1.setText("Version:\nVendor:\nHomepage:\nFunding:");
		// The version here is written out separately from BrisaLixConfig.BRISALIX_VERSION. Both must be
		// changed together.
		infoLabel2.setText("2.1\nExample Vendor\nhomepage.example\nEPA STAR Grant RD833825-01");
		
		bottomLabel.setText("Areas of application:\n     •  Calculate the comprehensive toxicity potential of a chemical.\n     •  Provide a visual that represents relative contribution of each data domain.\n     •  Enable a new weight-of-evidence framework for diverse prioritization.\n     •  Numerically integrate multiple information domains.\n     •  Incorporate existing knowledge, prioritization schemes and different types of data.\n     •  Provide multivariate of toxicity relative to any set of chemicals.\n     •  Customize components for diverse prioritization tasks.\n     •  Estimate uncertainty in various indices calculated from the underlying data.\n     •  Provide complete transparency in deriving the toxicity score.");
		
		// Enter triggers the close button.
		closeButton.setDefaultButton(true);
		
		piePane.setOnMouseEntered(e -> piePane.getScene().setCursor(Cursor.HAND));
		piePane.setOnMouseExited(e -> piePane.getScene().setCursor(Cursor.DEFAULT));
		// Each click builds a new random pie.
		piePane.setOnMouseClicked(e -> makePie());
	}

	@FXML
	private void handleCloseButton(ActionEvent event) {
		((Stage) closeButton.getScene().getWindow()).close();
	}

	public void makePie() {
		Pie pie = new Pie.Builder()
				.animate(true)
				.random()
				.build(piePane.getPrefWidth(), piePane.getPrefHeight());
		// Adding the nodes to piePane takes them out of the pie's own pane, since a node has only
		// one parent, so they are added from a copy of its list.
		piePane.getChildren().setAll(new ArrayList<>(pie.getPane().getChildren()));
		// A running timeline keeps its old key frames and ignores play(), so it is stopped first.
		timeline.stop();
		timeline.getKeyFrames().setAll(pie.getKeyFrame());
		timeline.play();
	}

}
