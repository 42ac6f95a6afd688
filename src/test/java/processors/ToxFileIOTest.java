/*
 * Checks how ToxFileIO loads data files. The example's scores and ranks are checked against the
 * scoring formulas worked by hand, ties and a flat slice are checked in a tiny file, and malformed
 * files are checked for their line-numbered messages. Small files are written to a directory that
 * JUnit makes and removes for each test.
 */
package processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brisalix.Fx;

import data.Chemical;
import data.ToxData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToxFileIOTest {

	@TempDir
	Path dir;

	private static Chemical named(ToxData toxData, String name) {
		// get throws if no chemical has the name, which fails the test.
		return toxData.getChemicals().stream().filter(c -> c.getName().equals(name)).findFirst().get();
	}

	@Test
	void exampleScoresFollowTheFormulas() throws Exception {
		final ToxData toxData = new ToxFileIO().loadData(Fx.EXAMPLE);
		assertEquals(10, toxData.getChemicals().size());
		assertEquals("2,4-D", toxData.getChemicals().get(3).getName());
		// A blank cell loads as null, not as a number.
		assertNull(toxData.getValues().get(5)[2]);

		// Assay: -log10(x)+6 summed over two columns; lowest Sucrose, highest Triclosan
		final double assayMin = -Math.log10(500) + 6 - Math.log10(800) + 6;
		final double assayMax = -Math.log10(0.005) + 6 - Math.log10(0.01) + 6;
		// Bisphenol A's summed assay value, scaled between the lowest and the highest sum so that
		// it falls in 0 to 1.
		final double assay = (-Math.log10(0.01) + 6 - Math.log10(0.02) + 6 - assayMin) / (assayMax - assayMin);
		// ChemProp: sqrt(x), lowest Sucrose, highest Triclosan; Exposure and Pathway are at their top
		final double chemProp = (Math.sqrt(3.3) - Math.sqrt(0.05)) / (Math.sqrt(4.8) - Math.sqrt(0.05));
		final Chemical bisphenol = named(toxData, "Bisphenol A");
		// The expected score gives the assay twice the weight and counts Exposure and Pathway at 1
		// each, with ChemProp between them. The total is divided by the weight sum 5.
		assertEquals((2 * assay + 1 + chemProp + 1) / 5, toxData.getToxScore(bisphenol), 1e-12);
		assertEquals(1, toxData.getToxScoreRank(bisphenol));
		// Sucrose is lowest but for its exposure, 6 of 95 (the missing value counts as 0)
		final Chemical sucrose = named(toxData, "Sucrose");
		// Exposure is Sucrose's only nonzero slice at 6/95, so its score is that value divided by
		// the weight sum 5.
		assertEquals(6.0 / 95 / 5, toxData.getToxScore(sucrose), 1e-12);
		// 10 is the last of the 10 ranks.
		assertEquals(10, toxData.getToxScoreRank(sucrose));

		// Slice scores are min-max scaled over the chemicals, so in each slice the lowest is
		// exactly 0 and the highest exactly 1.
		for (int s = 0; s < toxData.getPieSlices().size(); s++) {
			final int slice = s;
			final List<Double> scores = toxData.getSliceScores().stream().map(c -> c.get(slice))
					.collect(Collectors.toList());
			assertEquals(0, scores.stream().mapToDouble(x -> x).min().getAsDouble());
			assertEquals(1, scores.stream().mapToDouble(x -> x).max().getAsDouble());
		}
	}

	@Test
	void tiedScoresShareTheirRankAndAFlatSliceScoresZero() throws Exception {
		// Two slices of weight 1 read columns x and y. x is 1, 1, 3, which scales to 0, 0, 1. y is
		// 5 for every chemical, so that slice scores 0. The scores are therefore 0, 0 and (1 + 0)
		// / 2 = 0.5.
		final File file = write("#A,1,linear(x),red,x\n#B,1,linear(x),blue,y\nName,Source,x,y\na,s,1,5\nb,s,1,5\nc,s,3,5\n");
		final ToxData toxData = new ToxFileIO().loadData(file);
		assertEquals(List.of(0.0, 0.0, 0.5), toxData.getToxScores());
		// a and b tie for places 2 and 3 and both get rank 2.
		assertEquals(2, toxData.getToxScoreRank(toxData.getChemicals().get(0)));
		assertEquals(2, toxData.getToxScoreRank(toxData.getChemicals().get(1)));
		assertEquals(1, toxData.getToxScoreRank(toxData.getChemicals().get(2)));
	}

	@Test
	void malformedFilesNameTheLineAndTheProblem() throws Exception {
		assertFails("Line 2: slice B names column z, which the header lacks",
				"#A,1,linear(x),red,x\n#B,1,linear(x),red,z\nName,Source,x\na,s,1\n");
		assertFails("Line 4: column x is not a number: many", "#A,1,linear(x),red,x\nName,Source,x\na,s,1\nb,s,many\n");
		assertFails("Line 1: the weight of slice A is not a number: heavy", "#A,heavy,linear(x),red,x\nName,Source,x\n");
		assertFails("Line 1: the file has no slice line", "Name,Source,x\na,s,1\n");
	}

	private void assertFails(String message, String content) throws IOException {
		final File file = write(content);
		final IOException ex = assertThrows(IOException.class, () -> new ToxFileIO().loadData(file));
		// Only the start of the message is compared, and the full message is shown if the check
		// fails.
		assertTrue(ex.getMessage().startsWith(message), ex.getMessage());
	}

	private File write(String content) throws IOException {
		final File file = Files.createTempFile(dir, "data", ".csv").toFile();
		Files.writeString(file.toPath(), content);
		return file;
	}
}
