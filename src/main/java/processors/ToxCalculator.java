/*
 * Turns a ToxData's raw values into scores in three stages. Each column is scaled against its
 * maximum, each slice sums its columns and is min-max normalised across chemicals, and the
 * weighted mean of the slice scores gives the score, which is then ranked. computeToxScores runs
 * these stages once on every column. computeBootstrapCI reruns them on columns drawn with
 * replacement and stores percentile intervals. Only the bootstrap polls the cancel flag and
 * reports progress.
 */
package processors;

import data.PieSlice;
import data.ToxData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

import utils.Utility;

/**
 * Computes the slice scores, scores and ranks of a data set, and their bootstrap intervals.
 *
 */
public class ToxCalculator extends ProgressReporter {

	private static final int RESAMPLES = 1000;

	/**
	 * Scores every chemical from all of its slices' columns.
	 */
	public void computeToxScores(ToxData toxData) {
		final double[][][] scaled = scale(toxData);
		// Drawing each column index exactly once lets the shared slice-score routine use every
		// column, unlike the random draws of the bootstrap.
		final int[][] drawn = new int[scaled.length][];
		for (int s = 0; s < scaled.length; s++) {
			drawn[s] = new int[scaled[s].length];
			for (int j = 0; j < drawn[s].length; j++) {
				drawn[s][j] = j;
			}
		}
		final double[][] sliceScores = sliceScores(scaled, drawn, toxData.getChemicals().size());
		final double[] scores = scores(sliceScores, toxData);
		final int[] ranks = ranks(scores);

		final List<List<Double>> sliceScoreList = new ArrayList<>();
		final List<Double> scoreList = new ArrayList<>();
		final List<Integer> rankList = new ArrayList<>();
		for (int c = 0; c < scores.length; c++) {
			final List<Double> chemSliceScores = new ArrayList<>();
			for (double[] slice : sliceScores) {
				chemSliceScores.add(slice[c]);
			}
			sliceScoreList.add(chemSliceScores);
			scoreList.add(scores[c]);
			rankList.add(ranks[c]);
		}
		toxData.setScores(sliceScoreList, scoreList, rankList);
	}

	/**
	 * Resamples each slice's columns with replacement and keeps, per chemical, the 2.5th and
	 * 97.5th percentiles of its score, rank and slice scores.
	 */
	public void computeBootstrapCI(ToxData toxData) {
		final double[][][] scaled = scale(toxData);
		final int n = toxData.getChemicals().size();
		final int nSlices = scaled.length;
		final double[][] scoreSamples = new double[n][RESAMPLES];
		final double[][] rankSamples = new double[n][RESAMPLES];
		final double[][][] sliceSamples = new double[n][nSlices][RESAMPLES];
		final Random random = new Random();
		// This array is reused across resamples; each resample overwrites the draw of every slice
		// before it is read.
		final int[][] drawn = new int[nSlices][];
		for (int b = 0; b < RESAMPLES; b++) {
			// A cancel returns before setCI, so toxData keeps whatever intervals it already had.
			if (canceled) {
				return;
			}
			for (int s = 0; s < nSlices; s++) {
				// Draws as many indices as the slice has columns, each in [0, columns), so a
				// column can appear twice or not at all. For 3 columns, a draw could be {2, 0, 2}.
				drawn[s] = random.ints(scaled[s].length, 0, scaled[s].length).toArray();
			}
			final double[][] sliceScores = sliceScores(scaled, drawn, n);
			final double[] scores = scores(sliceScores, toxData);
			final int[] ranks = ranks(scores);
			for (int c = 0; c < n; c++) {
				scoreSamples[c][b] = scores[c];
				// Ranks are kept as doubles so that their percentiles can fall between integers.
				rankSamples[c][b] = ranks[c];
				for (int s = 0; s < nSlices; s++) {
					sliceSamples[c][s][b] = sliceScores[s][c];
				}
			}
			progressUpdate.accept(b + 1, RESAMPLES);
			statusMessage.accept("Bootstrap resample " + (b + 1) + " of " + RESAMPLES);
		}

		final List<List<double[]>> sliceScoresCI = new ArrayList<>();
		final List<double[]> toxScoresCI = new ArrayList<>();
		final List<double[]> toxScoreRanksCI = new ArrayList<>();
		for (int c = 0; c < n; c++) {
			final List<double[]> chemSliceCI = new ArrayList<>();
			for (int s = 0; s < nSlices; s++) {
				chemSliceCI.add(interval(sliceSamples[c][s]));
			}
			sliceScoresCI.add(chemSliceCI);
			toxScoresCI.add(interval(scoreSamples[c]));
			toxScoreRanksCI.add(interval(rankSamples[c]));
		}
		toxData.setCI(sliceScoresCI, toxScoresCI, toxScoreRanksCI);
	}

	private static double[] interval(double[] samples) {
		final Percentile percentile = new Percentile();
		percentile.setData(samples);
		// Percentile's default estimate interpolates between the sorted samples; the two cuts
		// bound the central 95% of the resamples.
		return new double[] {percentile.evaluate(2.5), percentile.evaluate(97.5)};
	}

	/**
	 * @return per slice, per column of the slice, per chemical, the scaled value
	 */
	private static double[][][] scale(ToxData toxData) {
		final List<PieSlice> slices = toxData.getPieSlices();
		final List<Double[]> values = toxData.getValues();
		final double[][][] scaled = new double[slices.size()][][];
		for (int s = 0; s < slices.size(); s++) {
			final List<String> sliceColumns = slices.get(s).getColumns();
			scaled[s] = new double[sliceColumns.size()][values.size()];
			for (int j = 0; j < sliceColumns.size(); j++) {
				// loadData rejects any slice that names a column the header lacks, so for data it
				// reads, k is never -1.
				final int k = toxData.getColumns().indexOf(sliceColumns.get(j));
				// max stays null when no chemical has a value in this column. That max and any
				// null cells are passed to Utility.scale as they are.
				Double max = null;
				for (Double[] row : values) {
					if (row[k] != null && (max == null || row[k] > max)) {
						max = row[k];
					}
				}
				for (int c = 0; c < values.size(); c++) {
					scaled[s][j][c] = Utility.scale(values.get(c)[k], max, slices.get(s).getScaling());
				}
			}
		}
		return scaled;
	}

	/**
	 * @return per slice, per chemical, the sum of the drawn columns' scaled values, brought to
	 *         [0,1] across the chemicals (0 for all when they are equal)
	 */
	private static double[][] sliceScores(double[][][] scaled, int[][] drawn, int n) {
		final double[][] result = new double[scaled.length][n];
		for (int s = 0; s < scaled.length; s++) {
			for (int j : drawn[s]) {
				for (int c = 0; c < n; c++) {
					result[s][c] += scaled[s][j][c];
				}
			}
			final double min = Arrays.stream(result[s]).min().orElse(0);
			final double max = Arrays.stream(result[s]).max().orElse(0);
			for (int c = 0; c < n; c++) {
				// For example, sums {2, 4, 6} become {0, 0.5, 1}, while equal sums all become 0.
				result[s][c] = max == min ? 0 : (result[s][c] - min) / (max - min);
			}
		}
		return result;
	}

	/**
	 * @return per chemical, the weighted mean of its slice scores
	 */
	private static double[] scores(double[][] sliceScores, ToxData toxData) {
		final double[] scores = new double[toxData.getChemicals().size()];
		double totalWeight = 0;
		for (int s = 0; s < sliceScores.length; s++) {
			final double weight = toxData.getPieSlices().get(s).getWeight();
			totalWeight += weight;
			for (int c = 0; c < scores.length; c++) {
				// For example, weights 2 and 1 with slice scores 0.5 and 1 give (2*0.5 + 1*1) / 3
				// = 0.667 after the division below.
				scores[c] += weight * sliceScores[s][c];
			}
		}
		for (int c = 0; c < scores.length; c++) {
			scores[c] /= totalWeight;
		}
		return scores;
	}

	/**
	 * @return per chemical, 1 + the number of chemicals with a strictly higher score
	 */
	private static int[] ranks(double[] scores) {
		// Sorting a copy keeps scores in chemical order for the lookups below.
		final double[] sorted = scores.clone();
		Arrays.sort(sorted);
		final int[] ranks = new int[scores.length];
		for (int c = 0; c < scores.length; c++) {
			// lo ends at the first sorted score above this one
			int lo = 0;
			int hi = sorted.length;
			while (lo < hi) {
				final int mid = (lo + hi) >>> 1;
				if (sorted[mid] > scores[c]) {
					hi = mid;
				} else {
					lo = mid + 1;
				}
			}
			// Every sorted entry from lo on is strictly higher. So scores {0.2, 0.5, 0.5} rank {3,
			// 1, 1}: for 0.5, lo reaches 3, giving 1 + 3 - 3 = 1.
			ranks[c] = 1 + sorted.length - lo;
		}
		return ranks;
	}
}
