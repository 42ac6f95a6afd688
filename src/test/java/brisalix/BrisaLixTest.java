/*
 * Checks the main window as the program starts it, and the about box reached from its Help menu.
 * The checks cover the title, size and menu entries, then the about texts, the pie's growth and
 * redraw on clicks, and the default close button. Each UI step runs on the FX thread through the
 * Fx helpers, and each test closes the windows it opened.
 */
package brisalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Arc;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class BrisaLixTest {

	@Test
	void startShowsTheMainWindowWithItsMenus() throws Exception {
		final Stage stage = Fx.start();
		assertEquals("BrisaLix 2.1", stage.getTitle());
		assertEquals(1500, stage.getWidth());
		assertEquals(1000, stage.getHeight());
		assertTrue(stage.isShowing());
		assertEquals("Open...", Fx.menuItem(stage, 0, 0).getText());
		assertEquals("Exit", Fx.menuItem(stage, 0, 1).getText());
		assertEquals("About", Fx.menuItem(stage, 1, 0).getText());
		Fx.run(stage::close);
	}

	@Test
	void aboutShowsTextsAndAGrowingPieRedrawnOnClick() throws Exception {
		final Stage stage = Fx.start();
		Fx.run(() -> Fx.menuItem(stage, 1, 0).fire());
		// The about stage is taken as the first showing window other than the main stage.
		final Stage about = Fx.call(() -> (Stage) Window.getWindows().stream()
				.filter(window -> window != stage && window.isShowing()).findFirst().get());
		final Node root = about.getScene().getRoot();
		for (String label : List.of("#topLabel", "#infoLabel1", "#infoLabel2", "#bottomLabel")) {
			assertFalse(((Label) root.lookup(label)).getText().isEmpty());
		}
		final Pane piePane = (Pane) root.lookup("#piePane");
		final List<Node> first = Fx.call(() -> List.copyOf(piePane.getChildren()));
		// The pie has from 3 to 10 wedges.
		assertTrue(first.size() >= 3 && first.size() <= 10);
		// The wedges start at the inner radius and grow over half a second.
		final double outer = 200 / 2.0 * 0.9;
		// outer is 200 / 2 * 0.9 = 90, so the wait passes once any wedge's radius goes above 90 *
		// 0.1 + 1 = 10.
		Fx.waitUntil(() -> first.stream().anyMatch(node -> ((Arc) node).getRadiusX() > outer * 0.1 + 1));

		// A second click while the first pie still grows: the last pie grows too.
		Fx.run(() -> {
			// Two clicks land in the same FX step, so the second arrives while the first redraw is
			// still running.
			Fx.mouse(piePane, MouseEvent.MOUSE_CLICKED, 100, 100, 1);
			Fx.mouse(piePane, MouseEvent.MOUSE_CLICKED, 100, 100, 1);
		});
		// A different first child shows that the clicks replaced the wedges with new nodes.
		assertNotSame(first.get(0), Fx.call(() -> piePane.getChildren().get(0)));
		Fx.waitUntil(() -> piePane.getChildren().stream().anyMatch(node -> ((Arc) node).getRadiusX() > outer * 0.1 + 1));

		final Button close = (Button) root.lookup("#closeButton");
		// As the default button, it also fires on Enter.
		assertTrue(close.isDefaultButton());
		Fx.run(close::fire);
		assertFalse(about.isShowing());
		Fx.run(stage::close);
	}
}
