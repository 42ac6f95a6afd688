package brisalix;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * Test helper: starts the FX toolkit once, runs work on its thread and opens the main window as
 * the program does.
 */
public final class Fx {

	public static final File EXAMPLE = new File("data/example.csv");

	static {
		// Platform.startup may run only once per JVM, so the class initialiser starts the toolkit
		// once for all tests.
		final CountDownLatch started = new CountDownLatch(1);
		Platform.startup(started::countDown);
		// Without this, closing a test's last window would end the toolkit for the later tests.
		Platform.setImplicitExit(false);
		try {
			started.await();
		} catch (InterruptedException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private Fx() {
	}

	/**
	 * Runs the work on the FX thread and waits up to 30 s. Its exceptions arrive wrapped in
	 * ExecutionException. Calling this from the FX thread blocks until the timeout.
	 */
	public static <T> T call(Callable<T> work) throws Exception {
		final FutureTask<T> task = new FutureTask<>(work);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	public static void run(Runnable work) throws Exception {
		call(() -> {
			work.run();
			return null;
		});
	}

	public static void waitUntil(BooleanSupplier condition) throws Exception {
		// Polls every 100 ms, 300 times, so about 30 s before failing.
		for (int i = 0; i < 300; i++) {
			if (call(condition::getAsBoolean)) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** The controller behind an FXML onAction handler. */
	@SuppressWarnings("unchecked")
	public static <T> T controller(EventHandler<?> handler) throws Exception {
		// Reads JavaFX-internal fields, so it works only on handlers that FXMLLoader set from an
		// FXML onAction.
		final Field handlerField = handler.getClass().getDeclaredField("handler");
		handlerField.setAccessible(true);
		final Object methodHandler = handlerField.get(handler);
		final Field controller = methodHandler.getClass().getDeclaredField("controller");
		controller.setAccessible(true);
		return (T) controller.get(methodHandler);
	}

	/** Starts the program's main window on a new stage. */
	public static Stage start() throws Exception {
		return call(() -> {
			final Stage stage = new Stage();
			new BrisaLix().start(stage);
			return stage;
		});
	}

	/** Fires a primary-button mouse event at (x, y) in the node's coordinates. */
	public static void mouse(Node node, EventType<MouseEvent> type, double x, double y, int clicks) {
		final Point2D scene = node.localToScene(x, y);
		// Screen coordinates reuse the scene ones. The event is marked synthesized, with the
		// primary button down.
		Event.fireEvent(node, new MouseEvent(type, scene.getX(), scene.getY(), scene.getX(), scene.getY(),
				MouseButton.PRIMARY, clicks, false, false, false, false, true, false, false, true, false, false, null));
	}

	public static MenuItem menuItem(Stage stage, int menu, int item) {
		final MenuBar menuBar = (MenuBar) ((BorderPane) stage.getScene().getRoot()).getTop();
		return menuBar.getMenus().get(menu).getItems().get(item);
	}

	/** Starts the main window and opens the data file in it, as File > Open... does. */
	public static Stage open(File file) throws Exception {
		final Stage stage = start();
		// The Open menu's handler is the way to reach the main window's controller.
		final view.TabWindowController tabWindow = controller(menuItem(stage, 0, 0).getOnAction());
		run(() -> {
			try {
				tabWindow.open(file);
				// Creates the skins, so that lookups reach into scroll panes
				stage.getScene().getRoot().applyCss();
				stage.getScene().getRoot().layout();
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
		return stage;
	}

	public static TabPane tabs(Stage stage) {
		return (TabPane) ((BorderPane) stage.getScene().getRoot()).getCenter();
	}
}
