/*
 * Drives the results tab of the example file through its controls. It checks the table and rank
 * chart on opening, selection between table and chart, the pie detail pane, zooming the chart,
 * bootstrap intervals and saving. Each test opens a new main window and collects the tab's nodes
 * by id before it runs, and closes the window after it. Private controller fields and the save
 * method are reached by reflection. Long runs are awaited by polling a control that the controller
 * changes when the run ends.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brisalix.Fx;

import data.Chemical;
import data.ToxData;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Arc;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processors.ToxFileIO;

class ResultsWindowControllerTest {

	@TempDir
	Path dir;

	private Stage stage;
	private Node results;
	private ResultsWindowController controller;
	private ToxData toxData;
	private TableView<ResultsWindowController.ResultsTableModel> table;
	private LineChart<Number, Number> chart;

	@BeforeEach
	void open() throws Exception {
		stage = Fx.open(Fx.EXAMPLE);
		results = Fx.tabs(stage).getTabs().get(0).getContent();
		// Nodes are collected once, on the FX thread, before any test step changes the scene
		// graph.
		Fx.run(() -> collect(results));
		// The controller is found through the compute button's handler and toxData is read from
		// its private field, so the tests check the same data the window shows.
		controller = Fx.controller(this.<Button>lookup("#computeCIButton").getOnAction());
		toxData = field("toxData");
		table = lookup("#resultsTableView");
		chart = lookup("#toxScoreChart");
	}

	@AfterEach
	void close() throws Exception {
		Fx.run(stage::close);
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws ReflectiveOperationException {
		final Field field = ResultsWindowController.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(controller);
	}

	// The window's nodes by id, collected on the FX thread, which changes the scene graph
	private final Map<String, Node> nodes = new HashMap<>();

	private void collect(Node node) {
		// putIfAbsent keeps the first node met, depth first, when ids repeat. Every node without
		// an id goes under "#null".
		nodes.putIfAbsent("#" + node.getId(), node);
		if (node instanceof Parent) {
			((Parent) node).getChildrenUnmodifiable().forEach(this::collect);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T lookup(String id) {
		// An id that was not collected gives null. The cast is unchecked, so a wrong type fails
		// only where the result is used.
		return (T) nodes.get(id);
	}

	private List<Node> points() {
		// Returns the point nodes of the chart's last series. With one series, these are the ranks
		// plotted on opening.
		return chart.getData().get(chart.getData().size() - 1).getData().stream().map(XYChart.Data::getNode)
				.collect(Collectors.toList());
	}

	@Test
	void openingShowsTheTableAndTheRankChart() throws Exception {
		assertEquals(List.of("Results", "Hierarchical clustering", "K-means clustering"),
				Fx.tabs(stage).getTabs().stream().map(Tab::getText).collect(Collectors.toList()));
		assertEquals(10, table.getItems().size());
		// Before any clustering run, every row is in group 1 for both methods.
		assertTrue(table.getItems().stream().allMatch(row -> row.getHclustGroup() == 1 && row.getKmeansGroup() == 1));
		assertEquals(10, table.getColumns().size());
		// Column 7's header graphic is an arc filled with the colour of slice 1.
		assertEquals(toxData.getPieSlices().get(1).getColor(), ((Arc) table.getColumns().get(7).getGraphic()).getFill());

		// A click on a header sorts by it; the score column puts the highest first.
		Fx.run(() -> table.getSortOrder().setAll(table.getColumns().get(1)));
		// Sorting by column 1 puts 2,4-D first. Sorting by the score column then puts Bisphenol A
		// first, the chemical ToxFileIOTest finds at rank 1.
		assertEquals("2,4-D", table.getItems().get(0).getName());
		Fx.run(() -> table.getSortOrder().setAll(table.getColumns().get(3)));
		assertEquals("Bisphenol A", table.getItems().get(0).getName());

		// The chart has one series with one point per chemical, and its legend is hidden.
		assertEquals(1, chart.getData().size());
		assertEquals(10, points().size());
		assertFalse(chart.isLegendVisible());

		// A file that fails to load leaves the tabs as they were.
		final File bad = dir.resolve("bad.csv").toFile();
		// A file with only a header has no slice line, so the load fails.
		Files.writeString(bad.toPath(), "Name,Source\n");
		final TabWindowController tabWindow = Fx.controller(Fx.menuItem(stage, 0, 0).getOnAction());
		final Tab before = Fx.tabs(stage).getTabs().get(0);
		Fx.run(() -> {
			try {
				tabWindow.open(bad);
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
		// assertSame shows that the same Results tab object is still in place, not a new one.
		assertSame(before, Fx.tabs(stage).getTabs().get(0));
	}

	@Test
	void selectionMarksPointsAndPointClicksToggleRows() throws Exception {
		Fx.run(() -> table.getSelectionModel().selectIndices(0, 2));
		// Selecting rows 0 and 2 marks exactly two points, enables clearing and puts the count in
		// the radio button's label.
		final long marked = points().stream().filter(node -> node.getStyleClass().contains("selected-chart-node")).count();
		assertEquals(2, marked);
		assertFalse(this.<Button>lookup("#clearSelectionButton").isDisable());
		assertEquals("Selected (2)", this.<RadioButton>lookup("#saveImagesSelectedRB").getText());

		final Node point = points().get(5);
		// Clicking an unselected point adds its row, making 3 selected rows, and clicking it again
		// removes the row.
		Fx.run(() -> Fx.mouse(point, MouseEvent.MOUSE_CLICKED, 0, 0, 1));
		assertEquals(3, table.getSelectionModel().getSelectedItems().size());
		assertTrue(point.getStyleClass().contains("selected-chart-node"));
		Fx.run(() -> Fx.mouse(point, MouseEvent.MOUSE_CLICKED, 0, 0, 1));
		assertEquals(2, table.getSelectionModel().getSelectedItems().size());

		Fx.run(() -> this.<Button>lookup("#clearSelectionButton").fire());
		// Clearing empties the selection and disables the option to save only the selected rows.
		assertTrue(table.getSelectionModel().isEmpty());
		assertTrue(this.<RadioButton>lookup("#saveImagesSelectedRB").isDisable());
	}

	@Test
	void aPieClickOpensItsTabAndClosingItHidesThePane() throws Exception {
		final HBox hBox = lookup("#hBox");
		final TabPane pieTabPane = field("pieTabPane");
		// The test waits until the pie pane is out of the hBox before pressing a row.
		Fx.waitUntil(() -> !hBox.getChildren().contains(pieTabPane));
		// The press goes to a row cell that shows index 0 and has a visible parent.
		final TableRow<?> row = Fx.call(() -> (TableRow<?>) table.lookupAll(".table-row-cell").stream()
				.filter(node -> ((TableRow<?>) node).getIndex() == 0 && node.getParent().isVisible()).findFirst().get());
		// Pressing the row puts the pie pane back. Its tab's detail shows the row's chemical name
		// as the second child.
		Fx.run(() -> Fx.mouse(row, MouseEvent.MOUSE_PRESSED, 50, 20, 1));
		assertTrue(hBox.getChildren().contains(pieTabPane));
		final Tab tab = pieTabPane.getTabs().get(0);
		final VBox detail = (VBox) ((ScrollPane) tab.getContent()).getContent();
		assertEquals(table.getItems().get(0).getName(), ((Label) detail.getChildren().get(1)).getText());

		Fx.run(() -> this.<CheckBox>lookup("#showBackground").setSelected(true));
		// The background option gives column 0 and the detail's first child the same background
		// colour.
		assertTrue(table.getColumns().get(0).getStyle().contains("-fx-background-color: #87cefa"));
		assertTrue(detail.getChildren().get(0).getStyle().contains("-fx-background-color: #87cefa"));

		// Firing only the closed event, without removing the tab, is enough to take the pane out
		// of the hBox.
		Fx.run(() -> Event.fireEvent(tab, new Event(Tab.CLOSED_EVENT)));
		assertFalse(hBox.getChildren().contains(pieTabPane));
	}

	@Test
	void dragZoomsTheChartAndDoubleClickResetsIt() throws Exception {
		final NumberAxis xAxis = (NumberAxis) chart.getXAxis();
		Fx.run(() -> {
			// Dragging from (200, 50) to (500, 150) zooms to that box. The x range shrinks below
			// 10 and the top of the y axis moves off 1.0.
			Fx.mouse(chart, MouseEvent.MOUSE_PRESSED, 200, 50, 1);
			Fx.mouse(chart, MouseEvent.MOUSE_DRAGGED, 500, 150, 1);
			Fx.mouse(chart, MouseEvent.MOUSE_RELEASED, 500, 150, 1);
		});
		assertTrue(xAxis.getUpperBound() - xAxis.getLowerBound() < 10);
		assertNotEquals(1.0, ((NumberAxis) chart.getYAxis()).getUpperBound());
		// A release with a click count of 2 resets the x axis to 0.4 and 10.6, which is ranks 1 to
		// 10 padded by 0.6 on each side.
		Fx.run(() -> Fx.mouse(chart, MouseEvent.MOUSE_RELEASED, 500, 150, 2));
		assertEquals(0.4, xAxis.getLowerBound(), 1e-9);
		assertEquals(10.6, xAxis.getUpperBound(), 1e-9);
	}

	private void computeCI() throws Exception {
		Fx.run(() -> this.<Button>lookup("#computeCIButton").fire());
		// The test takes showSliceCI becoming selected as the sign that the bootstrap run has
		// finished.
		Fx.waitUntil(() -> this.<CheckBox>lookup("#showSliceCI").isSelected());
	}

	@Test
	void computeCIGivesIntervalsAndDrawsThem() throws Exception {
		computeCI();
		// The compute button stays disabled after a run.
		assertTrue(this.<Button>lookup("#computeCIButton").isDisable());
		for (Chemical chemical : toxData.getChemicals()) {
			final double[] score = toxData.getToxScoreCI(chemical);
			final double[] rank = toxData.getToxScoreRankCI(chemical);
			// Score bounds are ordered and lie in 0 to 1. Rank bounds are ordered and lie in 1 to
			// 10.
			assertTrue(0 <= score[0] && score[0] <= score[1] && score[1] <= 1);
			assertTrue(1 <= rank[0] && rank[0] <= rank[1] && rank[1] <= 10);
			// Exposure has a single column, so every resample gives the same slice scores.
			final String exposure = Fx.call(() -> ((Label) ((HBox) toxData.getDetailedPie(600, chemical, true,
					javafx.scene.paint.Color.WHITE, true, true).getChildren().get(5)).getChildren().get(1)).getText());
			// The text between the brackets is "low, high", and for Exposure both bounds must
			// match.
			final String[] bounds = exposure.substring(exposure.indexOf('[') + 1, exposure.indexOf(']')).split(", ");
			assertEquals(bounds[0], bounds[1], exposure);
		}
		Fx.run(() -> this.<CheckBox>lookup("#showRankCI").fire());
		// Each interval option adds one series per chemical: 1 + 10 = 11, then 11 + 10 = 21.
		assertEquals(11, chart.getData().size());
		Fx.run(() -> this.<CheckBox>lookup("#showScoreCI").fire());
		assertEquals(21, chart.getData().size());
	}

	@Test
	void saveWritesEveryTickedOutput() throws Exception {
		computeCI();
		// Save stays disabled until at least one output is ticked.
		assertTrue(this.<Button>lookup("#saveButton").isDisable());
		Fx.run(() -> {
			for (String id : List.of("#saveDataCheckBox", "#saveResultsTableCheckBox", "#saveRankPlotCheckBox",
					"#includeScoresCheckBox", "#saveImagesAllRB")) {
				this.<ButtonBase>lookup(id).fire();
			}
			// Two columns by two rows put four pies on each image.
			this.<Slider>lookup("#nColSlider").setValue(2);
			this.<Slider>lookup("#nRowSlider").setValue(2);
		});
		assertFalse(this.<Button>lookup("#saveButton").isDisable());
		// With every output ticked, the data, table, rank plot and pie images are all written
		// under the prefix x.
		save("x");

		// The saved data file loads again with the same scores.
		final ToxData saved = new ToxFileIO().loadData(dir.resolve("x_data.csv").toFile());
		assertEquals(toxData.getToxScores(), saved.getToxScores());
		final List<String> rows = Files.readAllLines(dir.resolve("x_results.csv"));
		// The results file has one header line plus 10 rows, and its first row follows the table's
		// current order.
		assertEquals(11, rows.size());
		assertTrue(rows.get(0).endsWith("Pathway,Score CI low,Score CI high,Rank CI low,Rank CI high"));
		assertTrue(rows.get(1).startsWith(table.getItems().get(0).getName() + ","));
		// The rank plot's width must be within 400 pixels of the table's width.
		assertEquals(table.getWidth(), ImageIO.read(dir.resolve("x_rank.png").toFile()).getWidth(), 400);
		// 10 pies at four per image make 3 images, so _3 exists and _4 does not.
		assertTrue(Files.exists(dir.resolve("x_images_3.png")));
		assertFalse(Files.exists(dir.resolve("x_images_4.png")));

		// Selected writes only the selected rows' pies.
		Fx.run(() -> {
			// Two selected rows at one pie per image make exactly 2 images.
			table.getSelectionModel().selectIndices(1, 4);
			this.<RadioButton>lookup("#saveImagesSelectedRB").fire();
			this.<Slider>lookup("#nColSlider").setValue(1);
			this.<Slider>lookup("#nRowSlider").setValue(1);
		});
		save("y");
		assertTrue(Files.exists(dir.resolve("y_images_2.png")));
		assertFalse(Files.exists(dir.resolve("y_images_3.png")));
	}

	private void save(String name) throws Exception {
		// processSave is private, so it is called by reflection with the file prefix.
		final Method processSave = ResultsWindowController.class.getDeclaredMethod("processSave", File.class);
		processSave.setAccessible(true);
		Fx.run(() -> {
			try {
				processSave.invoke(controller, dir.resolve(name).toFile());
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException(ex);
			}
		});
		// The save is done once the cancel button is hidden again.
		Fx.waitUntil(() -> !this.<Button>lookup("#cancelProcessButton").isVisible());
	}
}
