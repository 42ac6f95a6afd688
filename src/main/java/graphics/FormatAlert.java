package graphics;

import javafx.scene.control.Alert;
import javafx.scene.layout.Region;

/**
 * An alert that shows a long message whole. With a header, the message's first line is the
 * header text and the rest its content.
 *
 */
public class FormatAlert {

	private final Alert alert;

	public FormatAlert(String message, boolean header, Alert.AlertType type) {
		alert = new Alert(type);
		alert.setTitle("BrisaLix");
		alert.setResizable(true);
		// Lets the dialog grow to its content's preferred height, so a long message is not cut
		// short.
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		if (header) {
			// Only the first newline splits. A message without one is all header, with empty
			// content.
			final int end = message.indexOf('\n');
			alert.setHeaderText(end < 0 ? message : message.substring(0, end));
			alert.setContentText(end < 0 ? "" : message.substring(end + 1));
		} else {
			alert.setHeaderText(null);
			alert.setContentText(message);
		}
	}

	public Alert getAlert() {
		return alert;
	}
}
