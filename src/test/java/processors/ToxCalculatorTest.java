/*
 * Checks that cancelling a bootstrap run from inside its progress callback stops the run and
 * stores no intervals. The callback records each workDone and sets the cancel flag at 10, so
 * exactly ten recorded calls show that no later step reported.
 */
package processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brisalix.Fx;

import data.ToxData;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ToxCalculatorTest {

	@Test
	void cancelingStopsTheRunAndLeavesNoIntervals() throws Exception {
		final ToxData toxData = new ToxFileIO().loadData(Fx.EXAMPLE);
		final ToxCalculator calculator = new ToxCalculator();
		final List<Integer> done = new ArrayList<>();
		calculator.setProgressUpdate((workDone, total) -> {
			done.add(workDone);
			if (workDone == 10) {
				calculator.setCanceled(true);
			}
		});
		calculator.computeBootstrapCI(toxData);
		assertEquals(10, done.size());
		assertTrue(toxData.getToxScoresCI().isEmpty());
		assertTrue(toxData.getToxScoreRanksCI().isEmpty());
	}
}
