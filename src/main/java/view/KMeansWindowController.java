/*
 * Puts each row of x into one of k groups with k-means++ and returns one group per row, numbered
 * from 0 in the order the clusterer lists its clusters. The groups reach the results through
 * updateGroups.
 */
package view;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.DoublePoint;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;
import org.apache.commons.math3.ml.distance.EuclideanDistance;
import org.apache.commons.math3.random.JDKRandomGenerator;

/**
 * FXML Controller class of the k-means clustering window: k-means++ with a fixed seed, so that a
 * run repeats.
 *
 */
public class KMeansWindowController extends ClusterWindowController {

	private static final int SEED = 1;

	@Override
	protected int[] cluster(double[][] x, int k) {
		final List<DoublePoint> points = new ArrayList<>();
		// The map is keyed by object identity, not by value: DoublePoint equality compares
		// coordinates, so a value-keyed map would give two equal rows the same index and leave one
		// row's group at 0.
		final Map<DoublePoint, Integer> index = new IdentityHashMap<>();
		for (int i = 0; i < x.length; i++) {
			points.add(new DoublePoint(x[i]));
			index.put(points.get(i), i);
		}
		// A maximum of -1 lets the clusterer iterate until the assignments stop changing. The
		// fixed seed makes the starting centres, and so the groups, the same on every run.
		final List<CentroidCluster<DoublePoint>> clusters = new KMeansPlusPlusClusterer<DoublePoint>(k, -1,
				new EuclideanDistance(), new JDKRandomGenerator(SEED)).cluster(points);
		final int[] cluster = new int[x.length];
		for (int g = 0; g < clusters.size(); g++) {
			for (DoublePoint point : clusters.get(g).getPoints()) {
				// The clusterer hands back the same point objects it was given, which is what lets
				// the identity lookup find each point's row.
				cluster[index.get(point)] = g;
			}
		}
		return cluster;
	}

	@Override
	protected void updateGroups(List<Integer> groups) {
		results.updateKmeansGroup(groups);
	}
}
