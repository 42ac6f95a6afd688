package view;

import java.util.List;

/**
 * FXML Controller class of the hierarchical clustering window: agglomerative clustering with
 * average linkage, cut into the chosen number of groups.
 *
 */
public class HClustWindowController extends ClusterWindowController {

	/**
	 * Labels returned are the smallest point index of each group, not 0..k-1. With k >= n nothing
	 * merges.
	 */
	@Override
	protected int[] cluster(double[][] x, int k) {
		final int n = x.length;
		final double[][] d = new double[n][n];
		final int[] cluster = new int[n];
		final int[] size = new int[n];
		for (int i = 0; i < n; i++) {
			cluster[i] = i;
			size[i] = 1;
			for (int j = 0; j < n; j++) {
				double sum = 0;
				for (int s = 0; s < x[i].length; s++) {
					sum += (x[i][s] - x[j][s]) * (x[i][s] - x[j][s]);
				}
				d[i][j] = Math.sqrt(sum);
			}
		}
		// Merges the closest two clusters until k remain; a merged cluster's size drops to 0.
		for (int m = n; m > k; m--) {
			int a = -1;
			int b = -1;
			for (int i = 0; i < n; i++) {
				for (int j = i + 1; j < n; j++) {
					// Strict < keeps the first pair in scan order on ties, so equal distances
					// merge the lowest indices first.
					if (size[i] > 0 && size[j] > 0 && (a < 0 || d[i][j] < d[a][b])) {
						a = i;
						b = j;
					}
				}
			}
			// Average linkage: the distance to the merged cluster is the size-weighted mean.
			for (int i = 0; i < n; i++) {
				// Runs before size[a] changes, so the weights are the old sizes. For example,
				// sizes 1 and 2 at distances 10 and 4 give (10+8)/3 = 6.
				d[a][i] = (size[a] * d[a][i] + size[b] * d[b][i]) / (size[a] + size[b]);
				d[i][a] = d[a][i];
			}
			size[a] += size[b];
			size[b] = 0;
			for (int i = 0; i < n; i++) {
				if (cluster[i] == b) {
					cluster[i] = a;
				}
			}
		}
		return cluster;
	}

	@Override
	protected void updateGroups(List<Integer> groups) {
		results.updateHclustGroup(groups);
	}
}
