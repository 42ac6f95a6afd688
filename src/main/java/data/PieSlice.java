package data;

import java.util.List;

import javafx.scene.paint.Color;

import utils.BrisaLixConfig;

/**
 * A slice of the pie: a data domain made of some of the data file's columns, with its weight,
 * scaling and colour.
 *
 */
public class PieSlice {

	private final String name;
	/**
	 * The weight sets both the slice's angle in the pie and its share of the weighted mean score.
	 */
	private final double weight;
	private final BrisaLixConfig.SCALING scaling;
	private final Color color;
	private final List<String> columns;

	public PieSlice(String name, double weight, BrisaLixConfig.SCALING scaling, Color color, List<String> columns) {
		this.name = name;
		this.weight = weight;
		this.scaling = scaling;
		this.color = color;
		// The list is kept as given. Its entries must be header column names, which loadData
		// checks.
		this.columns = columns;
	}

	public String getName() {
		return name;
	}

	public double getWeight() {
		return weight;
	}

	public BrisaLixConfig.SCALING getScaling() {
		return scaling;
	}

	public Color getColor() {
		return color;
	}

	public List<String> getColumns() {
		return columns;
	}
}
