/*
 * Checks both clustering tabs on the example file, and the hierarchical clustering on its own. For
 * each tab the test clusters into three groups and compares every chemical's group in the results
 * table with the known kinds. It then clusters into one group and checks the chart's series and
 * legend. Next it checks that selections in the clustering lists and in the results table follow
 * each other. A last test checks average linkage on five one-dimensional points.
 */
package view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brisalix.Fx;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class ClusterWindowControllerTest {

	// The example's three kinds of chemicals, in file order
	private static final List<Integer> GROUPS = List.of(1, 2, 3, 1, 2, 3, 1, 3, 2, 3);

	@Test
	void clusteringGroupsLikeChemicalsAndSelectionsFollowEachOther() throws Exception {
		final Stage stage = Fx.open(Fx.EXAMPLE);
		final Node results = Fx.tabs(stage).getTabs().get(0).getContent();
		@SuppressWarnings("unchecked")
		final TableView<ResultsWindowController.ResultsTableModel> table = Fx.call(() ->
				(TableView<ResultsWindowController.ResultsTableModel>) results.lookup("#resultsTableView"));
		final LineChart<?, ?> chart = Fx.call(() -> (LineChart<?, ?>) results.lookup("#toxScoreChart"));
		for (int tab = 1; tab <= 2; tab++) {
			final Node window = Fx.tabs(stage).getTabs().get(tab).getContent();
			@SuppressWarnings("unchecked")
			final Spinner<Integer> spinner = Fx.call(() -> (Spinner<Integer>) window.lookup("#groupSpinner"));
			// The first node with the button style class is taken to be the cluster button.
			final Button cluster = Fx.call(() -> (Button) window.lookup(".button"));
			// Tab 1 is hierarchical and tab 2 k-means; their groups show in table columns 4 and 5.
			final int column = tab == 1 ? 4 : 5;
			Fx.run(() -> {
				spinner.getValueFactory().setValue(3);
				cluster.fire();
			});
			for (int c = 0; c < GROUPS.size(); c++) {
				final int row = c;
				// Rows are found by idx, not by position, so the check does not depend on the
				// table's row order.
				final ResultsWindowController.ResultsTableModel model = table.getItems().stream()
						.filter(item -> item.getIdx() == row).findFirst().get();
				// The numbers must equal GROUPS exactly, so the check also fixes how the groups
				// are numbered, not just how chemicals are split.
				assertEquals(GROUPS.get(c), table.getColumns().get(column).getCellData(model), "chemical " + c);
			}
			// The chart has one series per group, and its legend shows only when there is more
			// than one series.
			assertEquals(3, chart.getData().size());
			assertTrue(chart.isLegendVisible());
			Fx.run(() -> {
				spinner.getValueFactory().setValue(1);
				cluster.fire();
			});
			assertEquals(1, chart.getData().size());
			assertFalse(chart.isLegendVisible());
		}

		// Selecting in a clustering list selects the rows; selecting rows selects in both lists.
		final ListView<?> hClustList = Fx.call(() -> (ListView<?>) Fx.tabs(stage).getTabs().get(1).getContent()
				.lookup("#chemicalListView"));
		// Both tabs use the same id, so each lookup is done inside its own tab's content.
		final ListView<?> kMeansList = Fx.call(() -> (ListView<?>) Fx.tabs(stage).getTabs().get(2).getContent()
				.lookup("#chemicalListView"));
		// Indices 2 and 7 in the hierarchical list select the table rows with idx 2 and 7, and
		// clearing 2 leaves only 7.
		Fx.run(() -> hClustList.getSelectionModel().selectIndices(2, 7));
		assertEquals(List.of(2, 7), selectedIdx(table));
		Fx.run(() -> hClustList.getSelectionModel().clearSelection(2));
		assertEquals(List.of(7), selectedIdx(table));

		// Selecting row 4 in the table keeps row 7 selected. Both lists then hold 4 and 7, and
		// sorting removes any dependence on selection order.
		Fx.run(() -> table.getSelectionModel().select(table.getItems().stream()
				.filter(item -> item.getIdx() == 4).findFirst().get()));
		assertEquals(List.of(4, 7), hClustList.getSelectionModel().getSelectedIndices().stream().sorted()
				.collect(Collectors.toList()));
		assertEquals(List.of(4, 7), kMeansList.getSelectionModel().getSelectedIndices().stream().sorted()
				.collect(Collectors.toList()));
		Fx.run(stage::close);
	}

	@Test
	void hierarchicalClusteringLinksByTheAverageDistance() {
		// Single or complete linkage would join 21 to the first three rather than to 31.
		final int[] groups = new HClustWindowController().cluster(new double[][] {{4}, {8}, {13}, {21}, {31}}, 2);
		// Average linkage joins 4 and 8 at 4, then adds 13 at the mean (9 + 5) / 2 = 7, below the
		// 8 from 13 to 21. It then joins 21 and 31 at 10, below (17 + 13 + 8) / 3 ≈ 12.7.
		assertEquals(groups[0], groups[1]);
		assertEquals(groups[0], groups[2]);
		assertEquals(groups[3], groups[4]);
		assertNotEquals(groups[0], groups[3]);
	}

	private static List<Integer> selectedIdx(TableView<ResultsWindowController.ResultsTableModel> table) {
		// idx values are sorted so the comparison ignores the order of selection.
		return table.getSelectionModel().getSelectedItems().stream().map(ResultsWindowController.ResultsTableModel::getIdx)
				.sorted().collect(Collectors.toList());
	}
}
