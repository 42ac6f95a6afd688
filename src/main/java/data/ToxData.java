/*
 * Holds a data file's slices, column names, chemicals and raw values, plus the per-chemical scores
 * and bootstrap intervals that ToxCalculator stores through setScores and setCI. Every
 * per-chemical list is indexed in the order of chemicals. Each lookup by Chemical goes through
 * chemicals.indexOf, which matches by identity because Chemical defines no equals. The pie methods
 * read the slice scores, so they need setScores first, and the interval variants also need setCI.
 */
package data;

import graphics.Pie;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import utils.BrisaLixConfig;

/**
 * The chemicals and slices of a data file, in file order, with their values, scores and, once
 * computed, their bootstrap intervals.
 *
 */
public class ToxData {

	private final List<PieSlice> pieSlices;
	private final List<String> columns;
	private final List<Chemical> chemicals;
	private final List<Double[]> values;

	/**
	 * These stay empty until setScores, so before then the score lookups and pies throw
	 * IndexOutOfBoundsException.
	 */
	private List<List<Double>> sliceScores = new ArrayList<>();
	private List<Double> toxScores = new ArrayList<>();
	/**
	 * Rank 1 is the highest score, and tied chemicals share a rank.
	 */
	private List<Integer> toxScoreRanks = new ArrayList<>();

	/**
	 * These stay empty until setCI. A cancelled bootstrap never calls it, so they keep whatever
	 * they held before.
	 */
	private List<List<double[]>> sliceScoresCI = new ArrayList<>();
	private List<double[]> toxScoresCI = new ArrayList<>();
	private List<double[]> toxScoreRanksCI = new ArrayList<>();

	/**
	 * @param values per chemical, its value in each of the columns; null where missing
	 */
	public ToxData(List<PieSlice> pieSlices, List<String> columns, List<Chemical> chemicals, List<Double[]> values) {
		// The caller's lists are stored as given, so later changes to them show here.
		this.pieSlices = pieSlices;
		this.columns = columns;
		this.chemicals = chemicals;
		this.values = values;
	}

	public List<PieSlice> getPieSlices() {
		return pieSlices;
	}

	public List<String> getColumns() {
		return columns;
	}

	public List<Chemical> getChemicals() {
		return chemicals;
	}

	public List<Double[]> getValues() {
		return values;
	}

	public void setScores(List<List<Double>> sliceScores, List<Double> toxScores, List<Integer> toxScoreRanks) {
		this.sliceScores = sliceScores;
		this.toxScores = toxScores;
		this.toxScoreRanks = toxScoreRanks;
	}

	public void setCI(List<List<double[]>> sliceScoresCI, List<double[]> toxScoresCI, List<double[]> toxScoreRanksCI) {
		this.sliceScoresCI = sliceScoresCI;
		this.toxScoresCI = toxScoresCI;
		this.toxScoreRanksCI = toxScoreRanksCI;
	}

	/**
	 * @return per chemical, its slice scores in slice order
	 */
	public List<List<Double>> getSliceScores() {
		return sliceScores;
	}

	public List<Double> getToxScores() {
		return toxScores;
	}

	/**
	 * The chemical must be one of this object's own; any other gives index -1, and get then
	 * throws.
	 */
	public double getToxScore(Chemical chemical) {
		return toxScores.get(chemicals.indexOf(chemical));
	}

	public int getToxScoreRank(Chemical chemical) {
		return toxScoreRanks.get(chemicals.indexOf(chemical));
	}

	/**
	 * @return per chemical, its score interval {low, high}; empty until the intervals are computed
	 */
	public List<double[]> getToxScoresCI() {
		return toxScoresCI;
	}

	public double[] getToxScoreCI(Chemical chemical) {
		return toxScoresCI.get(chemicals.indexOf(chemical));
	}

	public List<double[]> getToxScoreRanksCI() {
		return toxScoreRanksCI;
	}

	public double[] getToxScoreRankCI(Chemical chemical) {
		return toxScoreRanksCI.get(chemicals.indexOf(chemical));
	}

	public Pane getPie(Chemical chemical) {
		return pie(BrisaLixConfig.PIE_SIZE, chemical, false);
	}

	public Pane getPieCI(Chemical chemical) {
		return pie(BrisaLixConfig.PIE_SIZE, chemical, true);
	}

	/**
	 * Adds one wedge per slice, in slice order. The slice's weight sets its share of the angle and
	 * the chemical's slice score sets its reach; with showCI each wedge also gets its {low, high}
	 * interval.
	 */
	private Pane pie(double size, Chemical chemical, boolean showCI) {
		final int c = chemicals.indexOf(chemical);
		final Pie.Builder builder = new Pie.Builder();
		for (int s = 0; s < pieSlices.size(); s++) {
			final PieSlice slice = pieSlices.get(s);
			final double value = sliceScores.get(c).get(s);
			if (showCI) {
				final double[] ci = sliceScoresCI.get(c).get(s);
				builder.slice(slice.getWeight(), value, slice.getColor(), ci[0], ci[1]);
			} else {
				builder.slice(slice.getWeight(), value, slice.getColor());
			}
		}
		return builder.build(size, size).getPane();
	}

	/**
	 * A pie of the given size on the background colour, then, as asked, the chemical's name and
	 * source and its scores.
	 */
	public VBox getDetailedPie(double size, Chemical chemical, boolean showCI, Color background,
			boolean includeName, boolean includeScores) {
		final int c = chemicals.indexOf(chemical);
		// Wrapping the pie in a pane of fixed size makes the background fill exactly the
		// size-by-size square.
		final Pane piePane = new Pane(pie(size, chemical, showCI));
		piePane.setPrefSize(size, size);
		piePane.setMaxSize(size, size);
		piePane.setBackground(new Background(new BackgroundFill(background, CornerRadii.EMPTY, Insets.EMPTY)));
		final VBox vBox = new VBox(5, piePane);
		vBox.setPadding(new Insets(5));
		if (includeName) {
			final Label name = new Label(chemical.getName());
			name.setFont(Font.font(null, FontWeight.BOLD, 16));
			name.setWrapText(true);
			vBox.getChildren().addAll(name, new Label(chemical.getSource_name_sid()));
		}
		if (includeScores) {
			// Rank intervals use one decimal because they are percentiles of integer ranks and can
			// fall between them, e.g. [2.0, 4.5].
			vBox.getChildren().add(new Label("Score: " + String.format("%.4f", toxScores.get(c))
					+ (showCI ? interval(toxScoresCI.get(c), "%.4f") : "")
					+ "    Rank: " + toxScoreRanks.get(c)
					+ (showCI ? interval(toxScoreRanksCI.get(c), "%.1f") : "")));
			for (int s = 0; s < pieSlices.size(); s++) {
				final Rectangle swatch = new Rectangle(14, 14, pieSlices.get(s).getColor());
				vBox.getChildren().add(new HBox(8, swatch, new Label(pieSlices.get(s).getName() + ": "
						+ String.format("%.4f", sliceScores.get(c).get(s))
						+ (showCI ? interval(sliceScoresCI.get(c).get(s), "%.4f") : ""))));
			}
		}
		return vBox;
	}

	/**
	 * For example, {0.1, 0.6} with "%.4f" gives " [0.1000, 0.6000]", using the default locale's
	 * number format.
	 */
	private static String interval(double[] ci, String format) {
		return " [" + String.format(format, ci[0]) + ", " + String.format(format, ci[1]) + "]";
	}
}
