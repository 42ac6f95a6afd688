package graphics;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;

import utils.BrisaLixConfig;

/**
 * A pie of wedges, one per slice: each slice spans an angle by its weight and reaches out by its
 * value, from the inner radius at 0 to the outer radius at 1.
 *
 */
public class Pie {

	private final Pane pane;
	private final KeyFrame keyFrame;

	private Pie(Pane pane, KeyFrame keyFrame) {
		this.pane = pane;
		this.keyFrame = keyFrame;
	}

	public Pane getPane() {
		return pane;
	}

	/**
	 * @return the key frame that brings each wedge from the inner radius to its own radius
	 */
	public KeyFrame getKeyFrame() {
		return keyFrame;
	}

	public static class Builder {

		private boolean animate = false;
		private final List<double[]> slices = new ArrayList<>();
		private final List<Color> colors = new ArrayList<>();

		public Builder animate(boolean animate) {
			this.animate = animate;
			return this;
		}

		/**
		 * Adds 3 to 10 slices of random weight and value.
		 */
		public Builder random() {
			Random random = new Random();
			// nextInt(8) is 0 to 7, so 3 to 10 slices.
			int n = 3 + random.nextInt(8);
			for (int i = 0; i < n; i++) {
				// Weights lie in [0.2, 1.2) and values in [0, 1). Colours cycle through the
				// palette.
				slice(0.2 + random.nextDouble(), random.nextDouble(),
						BrisaLixConfig.MODENA_COLORS[i % BrisaLixConfig.MODENA_COLORS.length]);
			}
			return this;
		}

		public Builder slice(double weight, double value, Color color) {
			slices.add(new double[] {weight, value});
			colors.add(color);
			return this;
		}

		/**
		 * Adds a slice with its interval: a translucent wedge out to high and a dark arc at low.
		 */
		public Builder slice(double weight, double value, Color color, double low, double high) {
			slices.add(new double[] {weight, value, low, high});
			colors.add(color);
			return this;
		}

		public Pie build(double w, double h) {
			final Pane pane = new Pane();
			pane.setPrefSize(w, h);
			final List<KeyValue> keyValues = new ArrayList<>();
			// Padding is taken off both sides. With w = h = 200 and PIE_PADDING 0.05, outer is 100
			// * 0.9 = 90.
			final double outer = Math.min(w, h) / 2 * (1 - 2 * BrisaLixConfig.PIE_PADDING);
			final double inner = outer * BrisaLixConfig.PIE_INNER_RADIUS;
			double total = 0;
			for (double[] slice : slices) {
				total += slice[0];
			}
			// Slices run clockwise from the top.
			double start = 90;
			for (int i = 0; i < slices.size(); i++) {
				final double[] slice = slices.get(i);
				// Negative, so the slices sweep clockwise. Weights 1 and 3 give -90 and -270
				// degrees. The weights must sum to more than zero.
				final double length = -360 * slice[0] / total;
				// A four-entry slice carries an interval. The translucent upper wedge is added
				// first so the solid wedge is drawn over it, and the lower arc is added last, on
				// top.
				if (slice.length > 2) {
					final Arc upper = wedge(w, h, start, length, inner, inner + (outer - inner) * slice[3], keyValues);
					upper.setFill(colors.get(i).deriveColor(0, 1, 1, 0.35));
					pane.getChildren().add(upper);
				}
				final Arc arc = wedge(w, h, start, length, inner, inner + (outer - inner) * slice[1], keyValues);
				arc.setFill(colors.get(i));
				arc.setStroke(Color.WHITE);
				pane.getChildren().add(arc);
				if (slice.length > 2) {
					final Arc lower = wedge(w, h, start, length, inner, inner + (outer - inner) * slice[2], keyValues);
					// The open type draws only the curve at the low radius, with no lines to the
					// centre.
					lower.setType(ArcType.OPEN);
					lower.setFill(null);
					lower.setStroke(Color.rgb(40, 40, 40));
					lower.setStrokeWidth(2);
					pane.getChildren().add(lower);
				}
				start += length;
			}
			// The frame holds every wedge and arc. Without animate the radii already equal their
			// targets, so playing it changes nothing.
			return new Pie(pane, new KeyFrame(BrisaLixConfig.PIE_DURATION, keyValues.toArray(new KeyValue[0])));
		}

		private Arc wedge(double w, double h, double start, double length, double inner, double radius,
				List<KeyValue> keyValues) {
			// When animating, each shape starts at the inner radius and the key frame grows it to
			// radius.
			final double r0 = animate ? inner : radius;
			final Arc arc = new Arc(w / 2, h / 2, r0, r0, start, length);
			arc.setType(ArcType.ROUND);
			keyValues.add(new KeyValue(arc.radiusXProperty(), radius));
			keyValues.add(new KeyValue(arc.radiusYProperty(), radius));
			return arc;
		}
	}
}
