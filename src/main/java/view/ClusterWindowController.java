package view;

import data.Chemical;
import data.ToxData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;

/**
 * What the clustering windows share: a group count, a Cluster button and the chemicals with
 * their groups, whose selection follows and drives the results window's.
 *
 */
public abstract class ClusterWindowController {

	@FXML
	private Spinner<Integer> groupSpinner;

	@FXML
	private ListView<Chemical> chemicalListView;

	protected ResultsWindowController results;
	private ToxData toxData;
	private final List<Integer> groups = new ArrayList<>();

	// toxData indices selected in the list, to tell what a change selects and deselects
	private final Set<Integer> selected = new HashSet<>();

	// True while setSelected changes the list, so the change is not sent back
	private boolean ignoreUpdate = false;

	public void init(ResultsWindowController results, ToxData toxData) {
		this.results = results;
		this.toxData = toxData;
		// Every chemical starts in group 1, so cells have a label before clustering. Each call
		// appends one entry per chemical, so init is meant to run once.
		toxData.getChemicals().forEach(chemical -> groups.add(1));
		groupSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1,
				toxData.getChemicals().size(), 1));
		chemicalListView.getItems().setAll(toxData.getChemicals());
		chemicalListView.setCellFactory(list -> new ListCell<Chemical>() {
			@Override
			protected void updateItem(Chemical chemical, boolean empty) {
				super.updateItem(chemical, empty);
				setText(empty || chemical == null ? null
						: "Group " + groups.get(getIndex()) + ":  " + chemical.getName());
			}
		});
		chemicalListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		chemicalListView.getSelectionModel().getSelectedIndices().addListener((ListChangeListener<Integer>) change -> {
			// Comparing with the last selection gives what was added and removed, without reading
			// the change itself.
			final Set<Integer> now = new HashSet<>(chemicalListView.getSelectionModel().getSelectedIndices());
			final List<Integer> added = new ArrayList<>(now);
			added.removeAll(selected);
			final List<Integer> removed = new ArrayList<>(selected);
			removed.removeAll(now);
			// The set is updated even while ignoring, so the next user change is compared with the
			// selection setSelected made.
			selected.clear();
			selected.addAll(now);
			if (!ignoreUpdate) {
				if (!removed.isEmpty()) {
					results.removeSelected(removed);
				}
				if (!added.isEmpty()) {
					results.addSelected(added);
				}
			}
		});
	}

	/**
	 * Groups the chemicals by their slice scores, numbers the groups in order of first appearance
	 * and hands them to the results window.
	 */
	@FXML
	private void handleCluster(ActionEvent event) {
		final int n = toxData.getChemicals().size();
		final double[][] x = new double[n][];
		for (int c = 0; c < n; c++) {
			x[c] = toxData.getSliceScores().get(c).stream().mapToDouble(Double::doubleValue).toArray();
		}
		final int[] clusters = cluster(x, groupSpinner.getValue());
		final List<Integer> order = new ArrayList<>();
		final List<List<Chemical>> chemGroups = new ArrayList<>();
		groups.clear();
		for (int c = 0; c < n; c++) {
			// Cluster ids are renumbered by first appearance: ids 7, 2, 7, 5 become groups 1, 2,
			// 1, 3.
			if (!order.contains(clusters[c])) {
				order.add(clusters[c]);
				chemGroups.add(new ArrayList<>());
			}
			final int group = order.indexOf(clusters[c]);
			groups.add(group + 1);
			chemGroups.get(group).add(toxData.getChemicals().get(c));
		}
		// Passes a copy, so the subclass's list is unaffected when groups is cleared on the next
		// run.
		updateGroups(new ArrayList<>(groups));
		results.updateToxScoreChart(chemGroups);
		// Cells cache their text, so they re-read their group only on refresh.
		chemicalListView.refresh();
	}

	/** Selects the chemicals at these toxData indices, without sending the change back. */
	public void setSelected(List<Integer> indices) {
		ignoreUpdate = true;
		chemicalListView.getSelectionModel().clearSelection();
		// These are list positions, which equal toxData indices since the list holds the chemicals
		// in that order.
		indices.forEach(chemicalListView.getSelectionModel()::select);
		ignoreUpdate = false;
	}

	/**
	 * @return per row of x, the id of its cluster, with at most k ids
	 */
	protected abstract int[] cluster(double[][] x, int k);

	/** Hands the groups, numbered from 1 in toxData's chemical order, to the results window. */
	protected abstract void updateGroups(List<Integer> groups);
}
