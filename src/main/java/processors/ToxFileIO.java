/*
 * Reads and writes data files as CSV, writes a results CSV, and writes pies as PNG pages. A data
 * file holds slice lines starting with '#', then a header whose first two cells stand for name and
 * source, then one line per chemical. loadData checks this layout and scores the result through
 * ToxCalculator. The save methods report progress and check the cancel flag between rows or cells.
 * Image saving runs on the caller's thread and passes each canvas, node and snapshot step to the
 * FX thread through onFxThread, waiting for each to finish.
 */
package processors;

import data.Chemical;
import data.PieSlice;
import data.ToxData;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Transform;

import javax.imageio.ImageIO;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

import utils.BrisaLixConfig;
import utils.Utility;

/**
 * Reads data files, and writes data files, results tables and images.
 *
 */
public class ToxFileIO extends ProgressReporter {

	// Size of a pie in the saved images, and the room for a name and for the scores below it
	private static final double IMAGE_PIE_SIZE = 2 * BrisaLixConfig.PIE_SIZE;
	/**
	 * Height of the band under each pie that holds the wrapped name; IMAGE_SCORE_HEIGHT is the
	 * band below it for the score line.
	 */
	private static final double IMAGE_NAME_HEIGHT = 40;
	private static final double IMAGE_SCORE_HEIGHT = 16;

	/**
	 * Reads a data file: its slice lines, its header and a line per chemical, and scores it.
	 *
	 * @throws IOException naming the line and the problem where the file does not follow the format
	 */
	public ToxData loadData(File file) throws IOException {
		final List<PieSlice> slices = new ArrayList<>();
		// The line of each slice line is kept so that a column error can name the line of the
		// slice that lists that column.
		final List<Long> sliceLines = new ArrayList<>();
		List<String> header = null;
		final List<Chemical> chemicals = new ArrayList<>();
		final List<Double[]> values = new ArrayList<>();
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
				CSVParser parser = CSVParser.parse(reader, CSVFormat.DEFAULT)) {
			for (CSVRecord record : parser) {
				final long line = parser.getCurrentLineNumber();
				// Only lines before the header can be slice lines; after the header, a name
				// starting with '#' is read as a chemical.
				if (header == null && record.get(0).startsWith("#")) {
					// A slice line needs five cells, e.g. "#Assays,2,<scaling>,#ff0000,colA;colB"
					// gives slice Assays of weight 2 over colA and colB. A bad colour raises
					// Color.web's IllegalArgumentException rather than an IOException.
					if (record.size() < 5) {
						throw new IOException("Line " + line + ": a slice line needs a name, weight, scaling, colour and columns");
					}
					slices.add(new PieSlice(record.get(0).substring(1),
							number(record.get(1), line, "the weight of slice " + record.get(0).substring(1)),
							BrisaLixConfig.SCALING.getType(record.get(2)), Color.web(record.get(3)),
							Arrays.asList(record.get(4).split(";"))));
					sliceLines.add(line);
				} else if (header == null) {
					if (slices.isEmpty()) {
						throw new IOException("Line " + line + ": the file has no slice line (#<slice name>,<weight>,<scaling>,<colour>,<columns>) before its header");
					}
					// Drops the first two header cells, so header column k is cell k+2 of each
					// chemical line.
					header = record.toList().subList(2, record.size());
					for (int s = 0; s < slices.size(); s++) {
						for (String column : slices.get(s).getColumns()) {
							if (!header.contains(column)) {
								throw new IOException("Line " + sliceLines.get(s) + ": slice " + slices.get(s).getName()
										+ " names column " + column + ", which the header lacks");
							}
						}
					}
				} else {
					// A missing source cell becomes an empty string.
					chemicals.add(new Chemical(record.get(0), record.size() > 1 ? record.get(1) : ""));
					final Double[] row = new Double[header.size()];
					for (int k = 0; k < row.length; k++) {
						// Cells past the end of a short record count as empty; empty and "NA"
						// cells become null.
						final String cell = k + 2 < record.size() ? record.get(k + 2).trim() : "";
						row[k] = cell.isEmpty() || cell.equals("NA") ? null : number(cell, line, "column " + header.get(k));
					}
					values.add(row);
				}
			}
		}
		// This is reached for an empty file or one with only slice lines, because the header is
		// still unset.
		if (header == null) {
			throw new IOException("Line 1: the file has no " + (slices.isEmpty() ? "slice line" : "header"));
		}
		final ToxData toxData = new ToxData(slices, header, chemicals, values);
		// The returned data is already scored, but its intervals stay empty until
		// computeBootstrapCI runs.
		new ToxCalculator().computeToxScores(toxData);
		return toxData;
	}

	/**
	 * Turns a parse failure into an IOException naming the line, the field and its text, so
	 * callers handle one exception type.
	 */
	private static double number(String text, long line, String what) throws IOException {
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException ex) {
			throw new IOException("Line " + line + ": " + what + " is not a number: " + text);
		}
	}

	/**
	 * Writes the data file that toxData was read from, so that reading it again gives the same
	 * scores.
	 */
	public void saveData(File file, ToxData toxData) throws IOException {
		statusMessage.accept("Saving " + file.getName());
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
				CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT)) {
			for (PieSlice slice : toxData.getPieSlices()) {
				printer.printRecord("#" + slice.getName(), slice.getWeight(), slice.getScaling(),
						"#" + slice.getColor().toString().substring(2), String.join(";", slice.getColumns()));
			}
			final List<Object> header = new ArrayList<>(Arrays.asList("Name", "Source"));
			header.addAll(toxData.getColumns());
			printer.printRecord(header);
			// A cancel stops before the next row, leaving the rows already written in the file.
			for (int c = 0; c < toxData.getChemicals().size() && !canceled; c++) {
				final Chemical chemical = toxData.getChemicals().get(c);
				final List<Object> row = new ArrayList<>(Arrays.asList(chemical.getName(), chemical.getSource_name_sid()));
				for (Double value : toxData.getValues().get(c)) {
					// Missing values are written as empty cells, which loadData reads back as
					// null.
					row.add(value == null ? "" : value);
				}
				printer.printRecord(row);
				progressUpdate.accept(c + 1, toxData.getChemicals().size());
			}
		}
	}

	/**
	 * Writes a row per chemical, in the given order, with its score, rank, groups, slice scores
	 * and, once computed, its intervals. The group lists are in toxData's chemical order.
	 */
	public void saveResults(File file, ToxData toxData, List<Chemical> chemicals, List<Integer> hclustGroup,
			List<Integer> kmeansGroup) throws IOException {
		statusMessage.accept("Saving " + file.getName());
		// Interval columns appear only when toxData holds intervals, i.e. once setCI has stored
		// them.
		final boolean withCI = !toxData.getToxScoresCI().isEmpty();
		try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
				CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT)) {
			final List<Object> header = new ArrayList<>(Arrays.asList("Name", "Source", "Score", "Rank", "HClust group",
					"KMeans group"));
			toxData.getPieSlices().forEach(slice -> header.add(slice.getName()));
			if (withCI) {
				header.addAll(Arrays.asList("Score CI low", "Score CI high", "Rank CI low", "Rank CI high"));
			}
			printer.printRecord(header);
			for (int i = 0; i < chemicals.size() && !canceled; i++) {
				final Chemical chemical = chemicals.get(i);
				// Rows follow the given order, but the group lists and slice scores are indexed in
				// toxData's order, hence this lookup.
				final int c = toxData.getChemicals().indexOf(chemical);
				final List<Object> row = new ArrayList<>(Arrays.asList(chemical.getName(), chemical.getSource_name_sid(),
						toxData.getToxScore(chemical), toxData.getToxScoreRank(chemical), hclustGroup.get(c),
						kmeansGroup.get(c)));
				row.addAll(toxData.getSliceScores().get(c));
				if (withCI) {
					final double[] scoreCI = toxData.getToxScoreCI(chemical);
					final double[] rankCI = toxData.getToxScoreRankCI(chemical);
					row.addAll(Arrays.asList(scoreCI[0], scoreCI[1], rankCI[0], rankCI[1]));
				}
				printer.printRecord(row);
				progressUpdate.accept(i + 1, chemicals.size());
			}
		}
	}

	public void saveRankPlot(File file, Image image) throws IOException {
		statusMessage.accept("Saving " + file.getName());
		ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
		progressUpdate.accept(1, 1);
	}

	/**
	 * Writes the chemicals' pies in a grid of at most nCol columns and nRow rows per image, the
	 * first to file and the next to file_2, file_3 and so on.
	 */
	public void saveImages(File file, ToxData toxData, List<Chemical> chemicals, boolean showCI, Color background,
			boolean includeName, boolean includeScores, int nCol, int nRow) throws IOException {
		final double cellHeight = IMAGE_PIE_SIZE + (includeName ? IMAGE_NAME_HEIGHT : 0)
				+ (includeScores ? IMAGE_SCORE_HEIGHT : 0);
		final int perPage = nCol * nRow;
		final String path = file.getAbsolutePath();
		for (int first = 0, page = 1; first < chemicals.size(); first += perPage, page++) {
			// The name must end in ".png", since four characters are cut off: "pies.png" gives
			// "pies_2.png" for page 2.
			final File pageFile = page == 1 ? file
					: new File(path.substring(0, path.length() - ".png".length()) + "_" + page + ".png");
			statusMessage.accept("Saving " + pageFile.getName());
			// The last page may be partial. For example, 23 chemicals at 3 columns by 4 rows make
			// pages of 12 and 11.
			final int count = Math.min(perPage, chemicals.size() - first);
			final Canvas canvas = onFxThread(() -> {
				// The canvas is sized to the cells used, so 11 pies in 3 columns need 3 columns by
				// ceil(11/3) = 4 rows.
				final Canvas pageCanvas = new Canvas(Math.min(nCol, count) * IMAGE_PIE_SIZE,
						Math.ceil((double) count / nCol) * cellHeight);
				final GraphicsContext gc = pageCanvas.getGraphicsContext2D();
				gc.setFill(background);
				gc.fillRect(0, 0, pageCanvas.getWidth(), pageCanvas.getHeight());
				return pageCanvas;
			});
			for (int i = 0; i < count; i++) {
				// A cancel returns before the current page is written; pages already written stay
				// on disk.
				if (canceled) {
					return;
				}
				final Chemical chemical = chemicals.get(first + i);
				// Cells fill row by row. For example, cell 4 with 3 columns lands at column 1, row
				// 1, counting from 0.
				final double x = (i % nCol) * IMAGE_PIE_SIZE;
				final double y = (i / nCol) * cellHeight;
				// Building the pie nodes and taking their snapshot both happen here on the FX
				// thread.
				onFxThread(() -> {
					drawCell(canvas.getGraphicsContext2D(), toxData, chemical, showCI, includeName, includeScores, x, y);
					return null;
				});
				progressUpdate.accept(first + i + 1, chemicals.size());
			}
			final SnapshotParameters parameters = new SnapshotParameters();
			parameters.setFill(Color.TRANSPARENT);
			// Only the snapshot runs on the FX thread; the PNG encoding and write below run on the
			// caller's thread.
			final Image image = onFxThread(() -> canvas.snapshot(parameters, null));
			ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", pageFile);
		}
	}

	private static void drawCell(GraphicsContext gc, ToxData toxData, Chemical chemical, boolean showCI,
			boolean includeName, boolean includeScores, double x, double y) {
		// Pies are laid out at PIE_SIZE, so scaling by IMAGE_PIE_SIZE / PIE_SIZE renders them at
		// image size, and the viewport crops the result to an IMAGE_PIE_SIZE square.
		final SnapshotParameters parameters = new SnapshotParameters();
		parameters.setFill(Color.TRANSPARENT);
		final double scale = IMAGE_PIE_SIZE / BrisaLixConfig.PIE_SIZE;
		parameters.setTransform(Transform.scale(scale, scale));
		parameters.setViewport(new Rectangle2D(0, 0, IMAGE_PIE_SIZE, IMAGE_PIE_SIZE));
		gc.drawImage((showCI ? toxData.getPieCI(chemical) : toxData.getPie(chemical)).snapshot(parameters, null), x, y);

		gc.setFill(Color.BLACK);
		gc.setFont(new Font(10));
		gc.setTextAlign(TextAlignment.CENTER);
		gc.setTextBaseline(VPos.CENTER);
		// The text bands start below the pie, and each band's text is centred vertically within
		// it.
		double textY = y + IMAGE_PIE_SIZE;
		if (includeName) {
			final Utility.WordWrapper wrapper = new Utility.WordWrapper(chemical.getName());
			wrapper.setSize(IMAGE_PIE_SIZE, IMAGE_NAME_HEIGHT);
			wrapper.draw(gc, x + IMAGE_PIE_SIZE / 2, textY + IMAGE_NAME_HEIGHT / 2);
			textY += IMAGE_NAME_HEIGHT;
		}
		if (includeScores) {
			// The maxWidth argument shrinks a long score line to the cell width instead of letting
			// it spill into the next cell.
			gc.fillText(String.format("%.4f (rank %d)", toxData.getToxScore(chemical), toxData.getToxScoreRank(chemical)),
					x + IMAGE_PIE_SIZE / 2, textY + IMAGE_SCORE_HEIGHT / 2, IMAGE_PIE_SIZE);
		}
	}

	/**
	 * Runs work on the FX thread, where nodes are drawn, and waits for its result.
	 */
	private static <T> T onFxThread(Callable<T> work) throws IOException {
		// This must not be called on the FX thread itself, because task.get would block the very
		// thread that has to run the task.
		final FutureTask<T> task = new FutureTask<>(work);
		Platform.runLater(task);
		try {
			return task.get();
		} catch (InterruptedException | ExecutionException ex) {
			// Failures inside work arrive as ExecutionException and are rewrapped with their cause
			// kept, so the save methods surface only IOException.
			throw new IOException("Drawing the images failed: " + ex.getMessage(), ex);
		}
	}
}
