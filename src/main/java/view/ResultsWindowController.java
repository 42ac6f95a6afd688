/*
 * Runs the results window: a sortable table of chemicals with pie images, scores, slice scores and
 * cluster groups; a chart of each chemical's score against its rank, beside a histogram of score
 * frequencies; closable tabs with detailed pies; and background jobs that compute bootstrap
 * intervals and save files. init must run after initialize, with the two cluster controllers and
 * the data, because the charts and the table are built from that data. The table selection is the
 * shared state. A user's selection highlights chart points and is passed to the cluster
 * controllers. Those controllers call addSelected and removeSelected, which set ignoreUpdate so
 * the change is not sent back to them.
 */
package view;

import data.Chemical;
import data.PieSlice;
import data.ToxData;

import graphics.FormatAlert;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;

import processors.ToxCalculator;
import processors.ToxFileIO;

import utils.BrisaLixConfig;

/**
 * FXML Controller class
 */
public class ResultsWindowController implements Initializable {

    /**
     * Holds the results table and also the pie tab pane, but the tab pane is there only while at
     * least one chemical is open.
     */
    @FXML private HBox hBox;
    /**
     * Cells show the row's pie image; the showSliceCI listener switches this column between the
     * plain pie and the interval pie.
     */
    @FXML private TableColumn<ResultsTableModel, Pane> paneCol;
    @FXML private TableColumn<ResultsTableModel, String> nameCol;
    @FXML private TableColumn<ResultsTableModel, String> sourceCol;
    @FXML private TableColumn<ResultsTableModel, Double> valueCol;
    @FXML private TableColumn<ResultsTableModel, Integer> hclustGroupCol;
    @FXML private TableColumn<ResultsTableModel, Integer> kmeansGroupCol;
    @FXML private TableView<ResultsTableModel> resultsTableView;
    @FXML private TabPane pieTabPane;

    /**
     * Backing list of table rows, filled in toxData's chemical order. The table's default sort
     * reorders this list in place, so a row's position here is not its toxData index; getIdx on
     * the row gives that index.
     */
    private final ObservableList<ResultsTableModel> resultsTable
            = FXCollections.observableArrayList();
    /**
     * Chemicals that have an open detail tab, in the order they were opened. updateTabs rebuilds
     * the tabs from this list, and its listener adds or removes the tab pane.
     */
    private final ObservableList<Chemical> pieTabChemicals
            = FXCollections.observableArrayList();

    /**
     * Largest hierarchical-cluster group number. It is 1 until a clustering is reported, and the
     * hcluster cell colours depend on it.
     */
    private int hclustGroupMax;
    /**
     * Colours are cycled by group number in the hcluster cells: group g uses entry (g - 1) mod 8.
     */
    private Color[] colorPalette;
    /**
     * Group number of each chemical, in toxData order. init sets every entry to 1, the update
     * methods replace the lists, and the results export writes them.
     */
    private List<Integer> hclustGroup;
    private List<Integer> kmeansGroup;

    @FXML private AnchorPane lowerSplitPane;
    @FXML private LineChart<Number, Number> toxScoreChart;
    @FXML private NumberAxis toxScoreXAxis;
    @FXML private NumberAxis toxScoreYAxis;
    @FXML private AreaChart<Number, Number> toxScoreAreaChart;
    @FXML private NumberAxis toxScoreAreaChartYAxis;
    @FXML private NumberAxis toxScoreAreaChartXAxis;
    @FXML private StackPane toxScoreStackPane;

    /**
     * Chemicals split into groups; each inner list is plotted as one series on the rank chart.
     * init starts with a single group that holds every chemical.
     */
    private List<List<Chemical>> chemGroupLocation;
    private double toxScoreAreaChartMax;

    /**
     * Pixel point where the pointer was pressed on the rank chart; the drag handler sizes the zoom
     * rectangle from this point.
     */
    ObjectProperty<Point2D> mouseAnchor = new SimpleObjectProperty<>();

    @FXML private Button saveButton;
    @FXML private CheckBox showBackground;
    @FXML private CheckBox showSliceCI;
    @FXML private CheckBox showRankCI;
    @FXML private CheckBox showScoreCI;
    @FXML private CheckBox saveDataCheckBox;
    @FXML private CheckBox saveResultsTableCheckBox;
    @FXML private CheckBox saveRankPlotCheckBox;
    @FXML private CheckBox includeNameCheckBox;
    @FXML private CheckBox includeScoresCheckBox;
    @FXML private Label nColLabel;
    @FXML private Label nRowLabel;
    @FXML private RadioButton saveImagesNoneRB;
    @FXML private RadioButton saveImagesSelectedRB;
    @FXML private RadioButton saveImagesAllRB;
    @FXML private Slider nColSlider;
    @FXML private Slider nRowSlider;
    @FXML private ToggleGroup saveImagesToggleGroup;

    @FXML private Button cancelProcessButton;
    @FXML private Label statusLabel;
    @FXML private ProgressBar progressBar;
    /**
     * The background job started most recently, either the interval computation or the save;
     * cancelProcess cancels this job.
     */
    private Service service;
    /**
     * Disabled states of the clear and compute buttons, saved by getButtonsDisable before a job
     * starts and restored by setButtonsDisable(false) when it ends.
     */
    private Boolean[] buttonState;

    private ToxFileIO toxFileIO;

    @FXML private AnchorPane mainPane;

    @FXML private Button computeCIButton;
    @FXML private Button clearSelectionButton;

    private ToxCalculator toxCalculator;
    private ToxData toxData;
    /**
     * Floating label, shown while the pointer is over a point on the rank chart and placed using
     * scene coordinates.
     */
    private final Label tooltipLabel = new Label();
    private WritableImage writableImage;
    /**
     * Pixels taken off the frequency chart's width and offset while the rank chart shows a legend:
     * 28 with more than one group, otherwise 0.
     */
    private final IntegerProperty legendPadding = new SimpleIntegerProperty();

    // Need references to these so when selected chemicals change they can be
    // updated
    private HClustWindowController hClustController;
    private KMeansWindowController kMeansController;

    /**
     * Set while addSelected or removeSelected change the table selection, so the selection
     * listener does not send that change back to the cluster controllers.
     */
    private boolean ignoreUpdate = false;

    @FXML private StackPane backgroundStackPane;
    @FXML private ColorPicker backgroundColorPicker;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // With no clustering yet every group is 1, and the hcluster cells draw group 1 in black
        // while this stays 1.
        hclustGroupMax = 1;

        // These controls stay disabled until rows are selected or intervals are computed.
        clearSelectionButton.setDisable(true);
        showRankCI.setDisable(true);
        showScoreCI.setDisable(true);
        showSliceCI.setDisable(true);

        // Background color for slice images
        backgroundColorPicker.setMinWidth(200);
        backgroundColorPicker.setPrefWidth(200);
        backgroundColorPicker.setMaxWidth(200);
        backgroundColorPicker.setMinHeight(30);
        backgroundColorPicker.setPrefHeight(30);
        backgroundColorPicker.setMaxHeight(30);
        // An opaque white pane sits under the colour pane, so a translucent colour shows over
        // white. Both panes ignore the mouse, so clicks pass through them.
        final Pane backgroundColorPaneWhite = new Pane();
        backgroundColorPaneWhite.setMouseTransparent(true);
        backgroundColorPaneWhite.setMaxWidth(200);
        backgroundColorPaneWhite.setPrefHeight(30);
        backgroundColorPaneWhite.setBackground(new Background(new BackgroundFill(
                Color.WHITE, new CornerRadii(3), Insets.EMPTY)));
        final Pane backgroundColorPane = new Pane();
        backgroundColorPane.setMouseTransparent(true);
        backgroundColorPane.setMaxWidth(200);
        backgroundColorPane.setPrefHeight(30);
        backgroundColorPane.setBackground(new Background(new BackgroundFill(
                backgroundColorPicker.getValue(), new CornerRadii(3),
                Insets.EMPTY)));
        // Update on color picker change
        backgroundColorPicker.valueProperty().addListener((obs, oldValue, newValue) -> {
            // Color.toString returns 0x followed by eight hex digits. substring(2) keeps the
            // rrggbbaa part for the CSS colour, so opaque white becomes #ffffffff.
            backgroundColorPane.setBackground(new Background(new BackgroundFill(
                newValue, new CornerRadii(3), Insets.EMPTY)));
            if (showBackground.isSelected()) {
                paneCol.setStyle("-fx-padding: 0 0 0 0;"
                    + (showBackground.isSelected() ? " -fx-background-color: #"
                    + backgroundColorPicker.getValue().toString().substring(2)
                    + ";" : ""));
                // Each tab holds a ScrollPane around the detailed pie. The casts need that pie to
                // be a VBox, and its first child takes the background style.
                pieTabPane.getTabs().forEach(tab -> {
                    ((VBox) ((ScrollPane) tab.getContent()).getContent()).getChildren().get(0)
                        .setStyle(showBackground.isSelected() ? "-fx-background-color: #"
                            + backgroundColorPicker.getValue().toString().substring(2) + ";" : "");
                });
                // refresh redraws the cells at once, so the new column background shows without
                // waiting for a scroll or sort.
                resultsTableView.refresh();
            }
        });
        // The colour is set after the listener is added, so the colour pane and any active styles
        // follow this starting value.
        backgroundColorPicker.setValue(Color.LIGHTSKYBLUE);
        backgroundColorPicker.getCustomColors().setAll(Color.LIGHTSKYBLUE);
        backgroundStackPane.getChildren().add(backgroundColorPaneWhite);
        backgroundStackPane.getChildren().add(backgroundColorPane);
        // Update on slice background checkbox change
        showBackground.selectedProperty().addListener((Observable change) -> {
            // Applies the same style as the picker listener. Unlike the picker listener it also
            // runs when the box is unchecked, and then it sets an empty colour that removes the
            // background.
            paneCol.setStyle("-fx-padding: 0 0 0 0;"
                + (showBackground.isSelected() ? " -fx-background-color: #"
                + backgroundColorPicker.getValue().toString().substring(2)
                + ";" : ""));
            pieTabPane.getTabs().forEach(tab -> {
                ((VBox) ((ScrollPane) tab.getContent()).getContent()).getChildren().get(0)
                    .setStyle(showBackground.isSelected() ? "-fx-background-color: #"
                        + backgroundColorPicker.getValue().toString().substring(2) + ";" : "");
            });
            resultsTableView.refresh();
        });

        // Update on slice image checkbox change
        showSliceCI.selectedProperty().addListener((Observable change) -> {
            // PropertyValueFactory calls paneCIProperty or paneProperty on each row, according to
            // this name. updateTabs then redraws the open tabs with or without intervals.
            paneCol.setCellValueFactory(new PropertyValueFactory<>(showSliceCI.isSelected() ? "paneCI" : "pane"));
            updateTabs();
            resultsTableView.refresh();
        });

        // Cluster group color palette
        colorPalette = new Color[8];
        colorPalette[0] = Color.YELLOW;
        colorPalette[1] = Color.DARKMAGENTA;
        colorPalette[2] = Color.LIMEGREEN;
        colorPalette[3] = Color.SKYBLUE;
        colorPalette[4] = Color.ORANGE;
        colorPalette[5] = Color.CRIMSON;
        colorPalette[6] = Color.PALETURQUOISE;
        colorPalette[7] = Color.DARKGREEN;

        // The labels show the whole-number limits that the save later passes as the column and row
        // counts for image files.
        nColSlider.valueProperty().addListener((Observable change) -> {
            nColLabel.setText("Max columns per file ("
                + (int) nColSlider.getValue() + ")");
        });
        nRowSlider.valueProperty().addListener((Observable change) -> {
            nRowLabel.setText("Max rows per file ("
                    + (int) nRowSlider.getValue() + ")");
        });

        // Save starts disabled; updateSaveButton enables it once any output is chosen. The
        // Selected option waits for a table selection.
        saveButton.setDisable(true);
        // The save code compares these user-data strings to decide which chemicals' images to
        // write.
        saveImagesNoneRB.setUserData("None");
        saveImagesSelectedRB.setUserData("Selected");
        saveImagesAllRB.setUserData("All");
        saveImagesSelectedRB.setDisable(true);
        saveImagesToggleGroup.selectedToggleProperty().addListener((Observable change) -> {
            updateSaveButton();
        });
        saveRankPlotCheckBox.selectedProperty().addListener((Observable change) -> {
            updateSaveButton();
        });
        saveResultsTableCheckBox.selectedProperty().addListener((Observable change) -> {
            updateSaveButton();
        });
        saveDataCheckBox.selectedProperty().addListener((Observable change) -> {
            updateSaveButton();
        });

        // Initialze BrisaLix Score chart
        toxScoreChart.setAnimated(false);

        toxScoreYAxis.setLabel("BrisaLix Score");
        toxScoreYAxis.setAutoRanging(false);
        toxScoreYAxis.setTickUnit(0.1);
        toxScoreYAxis.setMinorTickVisible(false);

        toxScoreXAxis.setLabel("Rank");
        toxScoreXAxis.setAutoRanging(false);
        toxScoreXAxis.setTickUnit(1);
        toxScoreXAxis.setMinorTickCount(0);
        // Ranks are whole numbers, so only integer ticks get a label: 3.0 shows "3" and 2.5 shows
        // nothing.
        toxScoreXAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(toxScoreXAxis) {
            @Override
            public String toString(Number value) {
                if (value.intValue() == value.doubleValue()) {
                    return String.format("%d", value.intValue());
                }
                return "";
            }
        });

        // Any bound change, whether from a zoom or a reset, recomputes the tick spacing through
        // updateTickMarks.
        toxScoreXAxis.lowerBoundProperty().addListener(
                (obs, oldValue, newValue) -> {
                    updateTickMarks();
                });
        toxScoreXAxis.upperBoundProperty().addListener(
                (obs, oldValue, newValue) -> {
                    updateTickMarks();
                });

        // ToxScore Rank tooltip for chart points
        tooltipLabel.setStyle("-fx-background-color: -fx-selection-bar;");
        tooltipLabel.setPadding(new Insets(10));
        tooltipLabel.setTextFill(Color.WHITE);
        tooltipLabel.setWrapText(true);
        tooltipLabel.setMaxWidth(300);
        tooltipLabel.setVisible(false);

        // Added to the root pane so that the label can sit above the other content at the pointer
        // position.
        mainPane.getChildren().add(tooltipLabel);

        // Implementation of zooming for BrisaLix Score chart
        final Rectangle zoomRect = new Rectangle();
        // Unmanaged, so the layout leaves the rectangle's own position and size alone inside the
        // stack pane.
        zoomRect.setManaged(false);
        zoomRect.setStrokeWidth(2);
        zoomRect.setStroke(Color.BLACK);
        zoomRect.getStrokeDashArray().setAll(5d, 5d);
        zoomRect.setFill(Color.TRANSPARENT);
        toxScoreStackPane.getChildren().add(zoomRect);
        // Pressing records the anchor and shrinks the old rectangle to nothing before a new drag.
        toxScoreChart.setOnMousePressed((MouseEvent event) -> {
            mouseAnchor.set(new Point2D(event.getX(), event.getY()));
            zoomRect.setWidth(0);
            zoomRect.setHeight(0);
        });
        toxScoreChart.setOnMouseDragged((MouseEvent event) -> {
            final double x = event.getX();
            final double y = event.getY();
            // min and abs let the drag go in any direction. For example, anchor (200, 150) and
            // pointer (120, 180) give x 120, y 150, width 80 and height 30.
            zoomRect.setX(Math.min(x, mouseAnchor.get().getX()));
            zoomRect.setY(Math.min(y, mouseAnchor.get().getY()));
            zoomRect.setWidth(Math.abs(x - mouseAnchor.get().getX()));
            zoomRect.setHeight(Math.abs(y - mouseAnchor.get().getY()));
        });
        toxScoreChart.setOnMouseReleased((MouseEvent event) -> {
            // A double click restores the full view. Otherwise the chart zooms only when the
            // rectangle is wider and taller than 5 pixels, so a plain click does not zoom. The
            // rectangle is hidden again in both cases.
            if (event.getClickCount() == 2) {
                resetToxScoreChart();
            } else if (zoomRect.getWidth() > 5 & zoomRect.getHeight() > 5) {
                doZoom(zoomRect, toxScoreChart);
            }
            zoomRect.setWidth(0);
            zoomRect.setHeight(0);
        });

        legendPadding.set(0);

        // BrisaLix Score Frequency chart
        toxScoreAreaChart.prefWidthProperty().bind(
                lowerSplitPane.heightProperty().subtract(legendPadding));
        toxScoreAreaChart.translateYProperty().bind(lowerSplitPane
                .heightProperty()
                .divide(2)
                .subtract(150)
                .subtract(legendPadding.divide(2)));
        toxScoreAreaChart.translateXProperty().bind(lowerSplitPane
                .heightProperty()
                .divide(2)
                .subtract(150));

        toxScoreAreaChartXAxis.setAutoRanging(false);
        toxScoreAreaChartXAxis.setMinorTickVisible(false);
        // The x axis runs over negated scores and mirrors the rank chart's y bounds. If y spans
        // 0.2 to 0.8, this axis spans -0.8 to -0.2, so zooming the score axis also zooms the
        // histogram.
        toxScoreAreaChartXAxis.lowerBoundProperty().bind(
                toxScoreYAxis.upperBoundProperty().multiply(-1.0));
        toxScoreAreaChartXAxis.upperBoundProperty().bind(
                toxScoreYAxis.lowerBoundProperty().multiply(-1.0));
        // Labels undo the negation: -1 shows "1" and -0.25 shows "0.250".
        toxScoreAreaChartXAxis.setTickLabelFormatter(new NumberAxis.DefaultFormatter(
                toxScoreAreaChartXAxis) {
            @Override
            public String toString(Number value) {
                if (value.intValue() == value.doubleValue()) {
                    return String.format("%d", -value.intValue());
                }
                return String.format("%.3f", -value.doubleValue());
            }
        });

        toxScoreAreaChartYAxis.setLabel("Frequency");
        toxScoreAreaChartYAxis.setSide(Side.RIGHT);
        toxScoreAreaChartYAxis.setTickLabelRotation(-90);
        toxScoreAreaChartYAxis.setMinorTickVisible(false);

        // Initialize results table
        resultsTableView.getSelectionModel().setSelectionMode(
                SelectionMode.MULTIPLE);
        resultsTableView.setRowFactory((TableView<ResultsTableModel> tableView) -> {
            final TableRow<ResultsTableModel> row = new TableRow<>();
            // Click on PieChart then open tab
            row.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                if (!row.isEmpty()) {
                    ResultsTableModel model = row.getItem();
                    Chemical chemical = model.getChemical();
                    // The first 100 pixels of a row fall inside the 101-pixel pie column. A press
                    // there opens that chemical's tab, only once per chemical, and is consumed so
                    // the row selection is not changed.
                    if (event.getX() < 100) {
                        if (!pieTabChemicals.contains(chemical)) {
                            pieTabChemicals.add(chemical);
                            updateTabs();
                        }
                        event.consume();
                    }
                }
            });
            return row;
        });
        resultsTableView.getSelectionModel().getSelectedIndices()
                .addListener((Observable change) -> {

                    // Only a change the user made in the table is passed to the cluster
                    // controllers and redrawn here. The enabling steps after this block also run
                    // for changes that those controllers make.
                    if (!ignoreUpdate) {
                        // Enable button to clear selection
                        clearSelectionButton.setDisable(
                            resultsTableView.getSelectionModel().isEmpty());
                        saveImagesSelectedRB.setDisable(
                            resultsTableView.getSelectionModel().isEmpty());
                        // If Selected was the chosen image option and the selection is now empty,
                        // the choice falls back to None.
                        if (saveImagesToggleGroup.getSelectedToggle().getUserData()
                            == "Selected" & saveImagesSelectedRB.isDisabled()) {
                            saveImagesToggleGroup.selectToggle(saveImagesNoneRB);
                        }
                        // The label counts the selected rows, so three rows give "Selected (3)".
                        saveImagesSelectedRB.setText("Selected"
                                + (resultsTableView.getSelectionModel().isEmpty() ? ""
                                : " (" + resultsTableView.getSelectionModel()
                                        .getSelectedItems().size() + ")"));

                        // Highlight selected chemicals in the charts
                        final List<Integer> selected = new ArrayList<>();
                        // Indices come from toxData's chemical list and not from table rows,
                        // because sorting reorders the table.
                        resultsTableView.getSelectionModel().getSelectedItems()
                                .forEach(item -> {
                                    selected.add(toxData.getChemicals()
                                            .indexOf(item.getChemical()));
                                });
                        hClustController.setSelected(selected);
                        kMeansController.setSelected(selected);
                        updateCharts();
                    }
                    // Runs even while ignoreUpdate is set, so selections made by the cluster
                    // controllers still update the clear button and the Selected option.
                    clearSelectionButton.setDisable(
                        resultsTableView.getSelectionModel().isEmpty());
                    saveImagesSelectedRB.setDisable(
                        resultsTableView.getSelectionModel().isEmpty());
                    if (saveImagesToggleGroup.getSelectedToggle().getUserData()
                        == "Selected" & saveImagesSelectedRB.isDisabled()) {
                        saveImagesToggleGroup.selectToggle(saveImagesNoneRB);
                    }
                    saveImagesSelectedRB.setText("Selected"
                            + (resultsTableView.getSelectionModel().isEmpty() ? ""
                            : " (" + resultsTableView.getSelectionModel()
                                    .getSelectedItems().size() + ")"));
                });

        // BrisaLix Score tabs
        pieTabPane.setPrefWidth(620);
        pieTabPane.setMinWidth(620);
        pieTabPane.setMaxWidth(620);

        // Progress bar
        progressBar.setVisible(false);
        statusLabel.setVisible(false);
        cancelProcessButton.setVisible(false);

        // Button states
        buttonState = new Boolean[3];

        // The tab pane leaves hBox when its last tab closes and returns when a chemical is opened.
        pieTabChemicals.addListener((Observable change) -> {
            if (pieTabChemicals.isEmpty()) {
                hBox.getChildren().remove(pieTabPane);
            } else if (!hBox.getChildren().contains(pieTabPane)) {
                hBox.getChildren().add(pieTabPane);
            }
        });

        // Deferred until the first layout has run. No chemical is open yet, so the tab pane is
        // removed, and the tooltip is moved above its siblings.
        Platform.runLater(() -> {
            tooltipLabel.toFront();
            hBox.getChildren().remove(pieTabPane);
            paneCol.setResizable(false);
            valueCol.setResizable(false);
            hclustGroupCol.setResizable(false);
            kmeansGroupCol.setResizable(false);
        });

    }

    /**
     * Initialize the results window.
     */
    public void init(HClustWindowController hClustController,
            KMeansWindowController kMeansController, ToxData toxData) {

        // Save references
        this.hClustController = hClustController;
        this.kMeansController = kMeansController;
        this.toxData = toxData;

        // One entry per chemical, all group 1 until a clustering result arrives.
        hclustGroup = new ArrayList<>();
        kmeansGroup = new ArrayList<>();
        this.toxData.getChemicals().forEach(chem -> {
            hclustGroup.add(1);
            kmeansGroup.add(1);
        });

        saveImagesAllRB.setText("All (" + toxData.getChemicals().size() + ")");

        chemGroupLocation = new ArrayList<>();
        chemGroupLocation.add(toxData.getChemicals());

        // Bounds are reset first, so the axes cover every rank before the points are added.
        resetToxScoreChart();
        updateToxScoreChart(chemGroupLocation);

        // BrisaLix Score frequency chart
        final XYChart.Series<Number, Number> areaChartSeries = new XYChart.Series<>();
        final double[] scores = new double[toxData.getToxScores().size()];
        // The bin count is the rounded square root of the number of scores. For example, 100
        // scores give 10 bins of width 0.1 over [0, 1].
        final int nBins = (int) Math.rint(Math.sqrt(scores.length));
        final double dataMin = 0, dataMax = 1.0;
        final double[] breaks = new double[nBins + 1];
        final int[] count = new int[nBins];
        for (int i = 0; i < toxData.getToxScores().size(); i++) {
            scores[i] = toxData.getToxScores().get(i);
        }
        // Sorting lets the bin index j only move forward in the counting loop below.
        Arrays.sort(scores);
        breaks[0] = 0.0;
        breaks[nBins] = 1.0;
        final double delta = (dataMax - dataMin) / nBins;
        for (int i = 1; i < nBins; i++) {
            breaks[i] = breaks[i - 1] + delta;
        }
        // Each score goes into the first bin whose upper break it does not exceed, so a bin
        // includes its upper edge. With breaks 0, 0.1, 0.2 and 0.3, a score of 0.25 moves j past
        // 0.1 and 0.2 and lands in bin 2, while exactly 0.1 stays in bin 0.
        for (int i = 0, j = 0; i < scores.length; i++) {
            while (scores[i] > breaks[j + 1]) {
                j++;
            }
            count[j]++;
        }
        double max = 0.0;
        // The series runs from -1.0 to 0 on the negated axis. Each bin adds a point at both edges
        // with the same height, which draws flat steps, and the zero-height ends close the area.
        // Heights are fractions: 12 of 100 scores give 0.12.
        areaChartSeries.getData().add(new XYChart.Data<>(-breaks[nBins], 0));
        for (int i = nBins; i > 0; i--) {
            double value = (double) count[i - 1] / scores.length;
            max = Math.max(max, value);
            areaChartSeries.getData().add(new XYChart.Data<>(-breaks[i], value));
            areaChartSeries.getData().add(new XYChart.Data<>(-breaks[i - 1], value));
        }
        areaChartSeries.getData().add(new XYChart.Data<>(-breaks[0], 0));
        toxScoreAreaChartMax = max;
        toxScoreAreaChart.getData().add(areaChartSeries);
        toxScoreAreaChart.setCreateSymbols(false);
        toxScoreAreaChart.setLegendVisible(false);

        // Initialize results table model
        resultsTableView.setItems(resultsTable);
        resultsTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        paneCol.setCellValueFactory(
                new PropertyValueFactory<>("pane"));
        nameCol.setCellValueFactory(
                new PropertyValueFactory<>("name"));
        sourceCol.setCellValueFactory(
                new PropertyValueFactory<>("source"));
        valueCol.setCellValueFactory(
                new PropertyValueFactory<>("value"));
        hclustGroupCol.setCellValueFactory(
                new PropertyValueFactory<>("hclustGroup"));
        kmeansGroupCol.setCellValueFactory(
                new PropertyValueFactory<>("kmeansGroup"));

        // Setup results table column format
        paneCol.setPrefWidth(101);
        paneCol.setMinWidth(101);
        paneCol.setMaxWidth(101);
        paneCol.setStyle("-fx-padding: 0 0 0 0;");
        nameCol.setStyle("-fx-alignment: CENTER-LEFT; -fx-wrap-text: true;");
        sourceCol.setStyle("-fx-alignment: CENTER-LEFT; -fx-wrap-text: true;");

        valueCol.setStyle("-fx-alignment: CENTER;");
        // The comparator is reversed, so the first click on the header lists the highest scores
        // first.
        valueCol.setComparator(valueCol.getComparator().reversed());
        valueCol.setCellFactory(column -> {
            return new TableCell<ResultsTableModel, Double>() {
                @Override
                public void updateItem(Double value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value == null | empty) {
                        setText("");
                    } else {
                        setText(String.format("%.4f", value));
                    }
                }
            };
        });

        hclustGroupCol.setStyle("-fx-alignment: CENTER;");
        hclustGroupCol.setCellFactory(column -> {
            return new TableCell<ResultsTableModel, Integer>() {
                @Override
                public void updateItem(Integer value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value == null | empty) {
                        setText("");
                        setGraphic(null);
                    } else {
                        setText(value.toString());
                        final Pane pane = new Pane();
                        pane.setPrefSize(30, 4);
                        final Color color;
                        // Colour rule: black while no clustering exists. Otherwise group g takes
                        // entry (g - 1) mod 8, except that the top group switches to entry 1 when
                        // it would reuse group 1's yellow. With 9 groups, group 9 is dark magenta;
                        // with 20 groups, group 17 stays yellow.
                        if (hclustGroupMax == 1) {
                            color = Color.BLACK;
                        } else if ((value - 1) % colorPalette.length == 0
                                & value == hclustGroupMax) {
                            color = colorPalette[1];
                        } else {
                            color = colorPalette[(value - 1) % colorPalette.length];
                        }
                        pane.setBackground(new Background(
                                new BackgroundFill(color, CornerRadii.EMPTY, Insets.EMPTY)));
                        setGraphic(pane);
                    }
                }
            };
        });

        kmeansGroupCol.setStyle("-fx-alignment: CENTER;");
        kmeansGroupCol.setCellFactory((TableColumn<ResultsTableModel, Integer> t) -> {
            return new TableCell<ResultsTableModel, Integer>() {
                @Override
                public void updateItem(Integer value, boolean empty) {
                    super.updateItem(value, empty);
                    if (value == null | empty) {
                        setText("");
                        setGraphic(null);
                    } else {
                        setText(value.toString());
                        final Pane pane = new Pane();
                        // The chart-symbol and seriesN style classes give k-means markers the
                        // stylesheet's series colours; group 1 takes series0.
                        pane.getStyleClass().add("chart-symbol");
                        pane.getStyleClass().add("series" + (value - 1));
                        setGraphic(pane);
                    }
                }
            };
        });

        // Populate results table
        for (Chemical chemical : toxData.getChemicals()) {
            Pane pane;
            if (showSliceCI.isSelected()) {
                pane = new Pane(toxData.getPieCI(chemical));
            } else {
                pane = new Pane(toxData.getPie(chemical));
            }
            // Each row stores the chemical's toxData index, its score and its slice scores, with
            // the slice scores looked up at that same index.
            resultsTable.add(new ResultsTableModel(pane, chemical,
                    toxData.getChemicals().indexOf(chemical),
                    toxData.getToxScore(chemical),
                    toxData.getSliceScores().get(toxData.getChemicals().indexOf(chemical))));
        }

        // Add default sort columns, then clear the sort order
        resultsTableView.getSortOrder().add(valueCol);
        resultsTableView.getSortOrder().add(nameCol);
        resultsTableView.getSortOrder().clear();

        // Setup columns for slice scores
        for (int i = 0; i < toxData.getPieSlices().size(); i++) {
            final PieSlice pieSlice = toxData.getPieSlices().get(i);
            final int colIndex = i;
            TableColumn<ResultsTableModel, Double> tableColumn = new TableColumn<>();
            tableColumn.setMinWidth(100);
            tableColumn.setPrefWidth(100);
            tableColumn.setMaxWidth(100);
            tableColumn.setResizable(false);
            tableColumn.setText(pieSlice.getName());
            // A 60-degree wedge from -30 to +30 degrees with radius 15, closed to the centre like
            // a pie slice.
            final Arc arc = new Arc(0.0, 0.0, 15, 15, -30.0, 60.0);
            arc.setType(ArcType.ROUND);
            arc.setFill(pieSlice.getColor());
            arc.setStroke(Color.WHITE);
            tableColumn.setGraphic(arc);
            // Reads slice score colIndex from the row's list, which follows the order of toxData's
            // pie slices.
            tableColumn.setCellValueFactory(colData -> {
                final List<Double> rowValues = colData.getValue().getSliceScores();
                final Double cellValue = rowValues.get(colIndex);
                return new SimpleDoubleProperty(cellValue).asObject();
            });
            tableColumn.setStyle("-fx-alignment: CENTER;");
            // Reversed so that the first click sorts the highest slice score first.
            tableColumn.setComparator(tableColumn.getComparator().reversed());
            tableColumn.setCellFactory(column -> {
                return new TableCell<ResultsTableModel, Double>() {
                    @Override
                    public void updateItem(Double value, boolean empty) {
                        super.updateItem(value, empty);
                        if (value == null | empty) {
                            setText("");
                        } else {
                            setText(String.format("%.4f", value));
                        }
                    }
                };
            });
            resultsTableView.getColumns().add(tableColumn);
        }

    }

    /** Update cluster assignment for each chemical based on h-clustering. */
    public void updateHclustGroup(List<Integer> group) {
        // group is in toxData order. Its maximum decides the colours; for example, [1, 3, 2, 3]
        // gives 3. The second loop goes by table row and looks up each row's toxData index, so
        // sorted rows still get their own group.
        hclustGroup = new ArrayList<>(group);
        hclustGroupMax = 1;
        for (int i = 0; i < group.size(); i++) {
            hclustGroupMax = Math.max(hclustGroupMax, group.get(i));
        }
        for (int i = 0; i < group.size(); i++) {
            int idx = toxData.getChemicals().indexOf(
                    resultsTableView.getItems().get(i).getChemical());
            resultsTableView.getItems().get(i).setHclustGroup(group.get(idx));
        }
        // A refresh is needed because a cell's colour depends on hclustGroupMax, not only on its
        // own value.
        resultsTableView.refresh();
    }

    /** Update cluster assignment for each chemical based on k-means clustering. */
    public void updateKmeansGroup(List<Integer> group) {
        // Uses the same row-to-toxData mapping as updateHclustGroup. The cells follow each row's
        // group property, so the new numbers show without a refresh.
        kmeansGroup = new ArrayList<>(group);
        for (int i = 0; i < group.size(); i++) {
            int idx = toxData.getChemicals().indexOf(
                    resultsTableView.getItems().get(i).getChemical());
            resultsTableView.getItems().get(i).setKmeansGroup(group.get(idx));
        }
    }

    /** Add chemicals to selection (highlighted in output plots & table). */
    public void addSelected(List<Integer> x) {
        // x holds toxData indices. ignoreUpdate keeps the selection listener from sending this
        // change back to the cluster controllers.
        ignoreUpdate = true;
        int[] indices = new int[x.size()];
        int j = 0;
        // Scans the table rows for those indices and records each matching row's position. The
        // scan stops once x.size() rows are found.
        for (int i = 0; i < resultsTable.size(); i++) {
            if (x.contains(resultsTable.get(i).getIdx())) {
                indices[j] = i;
                j++;
            }
            if (j == indices.length) {
                break;
            }
        }
        if (j == 1) {
            resultsTableView.getSelectionModel().select(indices[0]);
        } else {
            resultsTableView.getSelectionModel().selectIndices(-1, indices);
        }
        // Scrolls to the last matching row found, which is the lowest of the matches in the
        // current order.
        resultsTableView.scrollTo(indices[indices.length - 1]);
        // The listener skipped the chart highlighting, so it is done here.
        updateCharts();
        ignoreUpdate = false;
    }

    /** Remove selected chemicals from selection. */
    public void removeSelected(List<Integer> x) {
        // Clears each table row whose toxData index is in x, with the listener quieted as in
        // addSelected.
        ignoreUpdate = true;
        for (int i = 0; i < resultsTable.size(); i++) {
            if (x.contains(resultsTable.get(i).getIdx())) {
                resultsTableView.getSelectionModel().clearSelection(i);
            }
        }
        updateCharts();
        ignoreUpdate = false;
    }

    /** Update BrisaLix Score plot. */
    @FXML
    private void refreshToxScoreChart(ActionEvent event) {
        updateToxScoreChart(chemGroupLocation);
    }

    /**
     * Rebuilds every series. The order is rank intervals (one per chemical, if shown), then score
     * intervals (one per chemical, if shown), then one series per group. Later steps find the
     * group series by adding these counts as offsets.
     */
    public void updateToxScoreChart(List<List<Chemical>> chemGroupLocation) {
        this.chemGroupLocation = chemGroupLocation;
        // The legend and its padding appear only when there is more than one group to tell apart.
        legendPadding.set(chemGroupLocation.size() > 1 ? 28 : 0);
        toxScoreChart.setData(FXCollections.observableArrayList());
        toxScoreChart.setLegendVisible(chemGroupLocation.size() > 1);
        final List<Chemical> selectedChemicals = new ArrayList<>();
        resultsTableView.getSelectionModel().getSelectedItems().forEach(model -> {
            selectedChemicals.add(model.getChemical());
        });

        final List<XYChart.Series<Number, Number>> seriesList = new ArrayList<>();

        // Rank intervals are drawn only when the box is checked and intervals have been computed.
        boolean addX = (showRankCI.isSelected()
                & !toxData.getToxScoreRanksCI().isEmpty());
        if (addX) {
            for (int i = 0; i < toxData.getChemicals().size(); i++) {
                Chemical chemical = toxData.getChemicals().get(i);
                XYChart.Series<Number, Number> series = new XYChart.Series<>();
                // Each rank interval is a horizontal segment at the chemical's score, from its
                // lower rank to its upper rank. Hidden zero-size rectangles replace the point
                // markers, so only the line shows.
                for (int k = 0; k <= 1; k++) {
                    XYChart.Data<Number, Number> point = new XYChart.Data<>(
                        toxData.getToxScoreRankCI(chemical)[k],
                        toxData.getToxScore(chemical));
                    final Rectangle rect = new Rectangle(0, 0);
                    rect.setVisible(false);
                    point.setNode(rect);
                    series.getData().add(point);
                }
                seriesList.add(series);
            }
        }

        boolean addY = (showScoreCI.isSelected()
                & !toxData.getToxScoresCI().isEmpty());
        if (addY) {
            for (int i = 0; i < toxData.getChemicals().size(); i++) {
                Chemical chemical = toxData.getChemicals().get(i);
                XYChart.Series<Number, Number> series = new XYChart.Series<>();
                for (int k = 0; k <= 1; k++) {
                    // Each score interval is a vertical segment at the chemical's rank, between
                    // its lower and upper score.
                    XYChart.Data<Number, Number> point = new XYChart.Data<>(
                    toxData.getToxScoreRank(chemical),
                    toxData.getToxScoreCI(chemical)[k]);
                    final Rectangle rect = new Rectangle(0, 0);
                    rect.setVisible(false);
                    point.setNode(rect);
                    series.getData().add(point);
                }
                seriesList.add(series);
            }
        }

        for (int i = 0; i < chemGroupLocation.size(); i++) {
            XYChart.Series<Number, Number> series = new XYChart.Series<>();
            for (int j = 0; j < chemGroupLocation.get(i).size(); j++) {
                Chemical chemical = chemGroupLocation.get(i).get(j);
                // The chemical is stored as the point's extra value; the highlighting and the
                // mouse handlers read it back.
                series.getData().add(new XYChart.Data<>(
                        toxData.getToxScoreRank(chemical),
                        toxData.getToxScore(chemical), chemical));
            }
            seriesList.add(series);
        }
        toxScoreChart.getData().addAll(seriesList);

        // Interval series come first in the chart's data, so with n chemicals the rank lines are
        // at 0 to n-1 and are drawn grey.
        if (addX) {
            for (int i = 0; i < toxData.getChemicals().size(); i++) {
                toxScoreChart.getData().get(i).getNode()
                        .setStyle("-fx-stroke: grey; -fx-stroke-width: 2px;");
            }
        }

        if (addY) {
            if (addX) {
                // With both interval kinds shown, score lines follow the rank lines at n to 2n-1;
                // otherwise they start at 0.
                for (int i = toxData.getChemicals().size();
                        i < 2 * toxData.getChemicals().size(); i++) {
                    toxScoreChart.getData().get(i).getNode()
                            .setStyle("-fx-stroke: grey; -fx-stroke-width: 2px;");
                }
            } else {
                for (int i = 0; i < toxData.getChemicals().size(); i++) {
                    toxScoreChart.getData().get(i).getNode()
                            .setStyle("-fx-stroke: grey; -fx-stroke-width: 2px;");
                }
            }
        }

        for (int i = 0; i < chemGroupLocation.size(); i++) {
            // Group series follow the interval series. For example, 50 chemicals with both
            // intervals and 3 groups place the groups at 100, 101 and 102.
            XYChart.Series<Number, Number> series = toxScoreChart.getData()
                    .get(i + (addX ? toxData.getChemicals().size() : 0)
                            + (addY ? toxData.getChemicals().size() : 0));
            final int seriesIdx = i;
            // The group line is made transparent, so only markers show. Their style classes are
            // rewritten to chart-symbol and seriesI, so the colour follows the group number rather
            // than the series' position after the interval series.
            series.getNode().setStyle("-fx-stroke: transparent;");
            series.getData().forEach(dataItem -> {
                ObservableList<String> nodeStyles = dataItem.getNode().getStyleClass();
                nodeStyles.forEach(styleName -> {
                    if (styleName.equals("chart-line-symbol")) {
                        nodeStyles.set(nodeStyles.indexOf(styleName), "chart-symbol");
                    } else if (styleName.contains("series")) {
                        nodeStyles.set(nodeStyles.indexOf(styleName), "series" + seriesIdx);
                    }
                });
            });

        }

        // Modify Legend
        ObservableList<Node> legendItems = ((Pane) toxScoreChart.lookup(".chart-legend"))
                .getChildren();
        // The legend has one entry per series; only the last entries, one per group, are kept.
        // With 50 chemicals, both intervals and 3 groups, the first 100 entries are removed.
        legendItems.remove(0, legendItems.size() - chemGroupLocation.size()); // remove non-data items

        for (int i = 0; i < chemGroupLocation.size(); i++) {
            final int seriesIdx = i;
            // Legend symbols get the same class rewrite as the points, so each legend colour
            // matches its group's markers.
            ObservableList<String> styleClass = ((Label) legendItems.get(i)).getGraphic()
                    .getStyleClass();
            styleClass.forEach(styleName -> {
                if (styleName.equals("chart-line-symbol")) {
                    styleClass.set(styleClass.indexOf(styleName), "chart-symbol");
                } else if (styleName.contains("series")) {
                    styleClass.set(styleClass.indexOf(styleName), "series" + seriesIdx);
                }
            });
        }

        // dataItem.getExtraValue() = Chemical
        for (int i = 0 + (addX ? toxData.getChemicals().size() : 0)
                + (addY ? toxData.getChemicals().size() : 0);
                i < toxScoreChart.getData().size(); i++) {
            for (int j = 0; j < toxScoreChart.getData().get(i).getData().size(); j++) {
                final XYChart.Data<Number, Number> point = toxScoreChart.getData()
                        .get(i).getData().get(j);
                final Chemical chem = (Chemical) point.getExtraValue();
                final Node node = point.getNode();
                // Marks points of chemicals that are selected now, and unmarks the rest, because
                // the series are rebuilt from scratch.
                if (selectedChemicals.contains(chem)) {
                    if (!node.getStyleClass().contains("selected-chart-node")) {
                        node.getStyleClass().add("selected-chart-node");
                    }
                } else {
                    node.getStyleClass().remove("selected-chart-node");
                }
                node.setOnMouseEntered(event -> {
                    // Shows the chemical, its rank and its score, for example "(12, 0.8731)". The
                    // label is placed 11 pixels right of and 80 pixels above the pointer.
                    tooltipLabel.setText(chem.toString() + "\n("
                            + toxData.getToxScoreRank(chem) + ", "
                            + String.format("%.4f", toxData.getToxScore(chem))
                            + ")");
                    tooltipLabel.setLayoutX(event.getSceneX() + 11);
                    tooltipLabel.setLayoutY(event.getSceneY() - 80);
                    tooltipLabel.setVisible(true);
                });
                node.setOnMouseExited(event -> {
                    tooltipLabel.setVisible(false);
                });
                // Clicking a point toggles its chemical's row in the table. The selection listener
                // then updates the cluster controllers and the highlighting. If no row matches,
                // idx stays 0.
                node.setOnMouseClicked(event -> {
                    int idx = 0;
                    for (int k = 0; k < resultsTable.size(); k++) {
                        if (chem.equals(resultsTable.get(k).getChemical())) {
                            idx = k;
                            break;
                        }
                    }
                    if (resultsTableView.getSelectionModel().getSelectedItems()
                            .contains(resultsTable.get(idx))) {
                        resultsTableView.getSelectionModel().clearSelection(idx);
                    } else {
                        resultsTableView.getSelectionModel().select(idx);
                        resultsTableView.scrollTo(idx);
                    }
                    // Consumed so the click goes no further up from the point.
                    event.consume();
                });
            }
        }
    }

    private void doZoom(Rectangle zoomRect, LineChart<Number, Number> chart) {
        final int n = toxData.getToxScores().size();
        Point2D zoomTopLeft = new Point2D(zoomRect.getX(), zoomRect.getY());
        Point2D zoomBottomRight = new Point2D(zoomRect.getX() + zoomRect.getWidth(),
                zoomRect.getY() + zoomRect.getHeight());
        final NumberAxis yAxis = (NumberAxis) chart.getYAxis();
        final NumberAxis xAxis = (NumberAxis) chart.getXAxis();
        // The x axis's origin in the chart gives the plot's left edge and bottom. xOffset measures
        // the rectangle's left side from that edge, and yOffset measures its bottom from the plot
        // bottom, which is usually negative.
        Point2D xAxisInParent = xAxis.localToParent(0, 0);
        double xOffset = zoomTopLeft.getX() - xAxisInParent.getX();
        double yOffset = zoomBottomRight.getY() - xAxisInParent.getY();
        double xAxisScale = xAxis.getScale();
        double yAxisScale = yAxis.getScale();

        // The new lower x bound is the old lower bound plus xOffset / scale, and the upper bound
        // is that new lower bound plus width / scale. With lower bound 0, a scale of 2 pixels per
        // rank, an offset of 40 and a width of 60, the ranks become 20 to 50, clamped to the full
        // range.
        xAxis.setLowerBound(Math.max(0.5 - n / 100.0,
                xAxis.getLowerBound() + xOffset / xAxisScale));
        xAxis.setUpperBound(Math.min(n + 0.5 + n / 100.0,
                xAxis.getLowerBound() + zoomRect.getWidth() / xAxisScale));
        // The y scale is negative because pixel y grows downward, so a negative offset raises the
        // lower bound. With scale -400, lower bound 0, offset -80 and height 120, the new bounds
        // are 0.2 and 0.5, clamped to [0, 1].
        yAxis.setLowerBound(Math.max(0.0,
                yAxis.getLowerBound() + yOffset / yAxisScale));
        yAxis.setUpperBound(Math.min(1.0,
                yAxis.getLowerBound() - zoomRect.getHeight() / yAxisScale));
    }

    private void resetToxScoreChart() {
        // The x range adds n/100 of margin beyond the half-rank padding on each side. For example,
        // n = 200 gives -1.5 to 202.5.
        final int n = toxData.getToxScores().size();
        toxScoreYAxis.setUpperBound(1);
        toxScoreYAxis.setLowerBound(0);
        toxScoreXAxis.setUpperBound(n + 0.5 + n / 100.0);
        toxScoreXAxis.setLowerBound(0.5 - n / 100.0);
    }

    /**
     * Wider ranges get coarser ticks. A full 200-rank view spans 204, which is over 100, so it
     * gets a tick every 10 ranks with 10 minor divisions.
     */
    private void updateTickMarks() {
        double range = toxScoreXAxis.getUpperBound()
                - toxScoreXAxis.getLowerBound();
        if (range > 1e3) {
            toxScoreXAxis.setTickUnit(100);
            toxScoreXAxis.setMinorTickCount(5);
        } else if (range > 500) {
            toxScoreXAxis.setTickUnit(50);
            toxScoreXAxis.setMinorTickCount(5);
        } else if (range > 100) {
            toxScoreXAxis.setTickUnit(10);
            toxScoreXAxis.setMinorTickCount(10);
        } else if (range > 50) {
            toxScoreXAxis.setTickUnit(5);
            toxScoreXAxis.setMinorTickCount(5);
        } else {
            toxScoreXAxis.setTickUnit(1);
            toxScoreXAxis.setMinorTickCount(0);
        }
    }

    /**
     * Restyles the existing points without rebuilding the series. Interval points carry no
     * chemical, so they never match the selection.
     */
    private void updateCharts() {
        final List<Chemical> chemicals = new ArrayList<>();
        final List<Node> areaChartNodes = new ArrayList<>();
        resultsTableView.getSelectionModel().getSelectedItems().forEach(model -> {
            chemicals.add(model.getChemical());
        });
        // Highlight selected chemicals in the charts
        for (int i = 0; i < toxScoreChart.getData().size(); i++) {
            for (int j = 0; j < toxScoreChart.getData().get(i).getData().size(); j++) {
                final XYChart.Data<Number, Number> point = toxScoreChart.getData()
                        .get(i).getData().get(j);
                final Node node = point.getNode();
                if (chemicals.contains(point.getExtraValue())) {
                    if (!node.getStyleClass().contains("selected-chart-node")) {
                        node.getStyleClass().add("selected-chart-node");
                    }
                } else {
                    node.getStyleClass().remove("selected-chart-node");
                }

            }
        }
    }

    @FXML
    private void computeCI(ActionEvent event) {

        toxCalculator = new ToxCalculator();

        // The current button states are saved before everything is disabled, so the end handlers
        // can restore them.
        getButtonsDisable();
        setButtonsDisable(true);
        progressBar.setProgress(0.0);
        statusLabel.setText("");
        progressBar.setVisible(true);
        statusLabel.setVisible(true);
        cancelProcessButton.setVisible(true);
        cancelProcessButton.setDisable(false);

        // The task runs off the FX thread. The calculator reports progress and messages through
        // the task's update methods, which are bound to the bar and label below.
        service = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        toxCalculator.setProgressUpdate((workDone, totalWork)
                            -> updateProgress(workDone.intValue(), totalWork.intValue()));
                        toxCalculator.setStatusMessage(change -> updateMessage(change));
                        toxCalculator.computeBootstrapCI(toxData);
                        return null;
                    }
                };
            }
        };
        service.setOnSucceeded(e -> {
            // Unbinding comes first, because a bound property cannot be set directly afterward.
            progressBar.progressProperty().unbind();
            statusLabel.textProperty().unbind();
            progressBar.setVisible(false);
            statusLabel.setVisible(false);
            cancelProcessButton.setVisible(false);
            // Builds each row's interval pie from the newly computed results.
            resultsTable.forEach(entry -> {
                entry.setPaneCI(new Pane(toxData.getPieCI(entry.getChemical())));
            });
            updateTabs();
            updateToxScoreChart(chemGroupLocation);
            showRankCI.setDisable(false);
            showScoreCI.setDisable(false);
            showSliceCI.setDisable(false);
            // Selecting this box fires its listener, which switches the pie column and the open
            // tabs to interval pies.
            showSliceCI.setSelected(true);
            setButtonsDisable(false);
            // After a successful run the compute button stays disabled, whatever its state was
            // before.
            computeCIButton.setDisable(true);
        });
        service.setOnCancelled(e -> {
            // Tells the calculator to stop, and keeps the last status message with a prefix so the
            // user sees where it stopped.
            toxCalculator.setCanceled(true);
            progressBar.progressProperty().unbind();
            statusLabel.textProperty().unbind();
            cancelProcessButton.setDisable(true);
            statusLabel.setText("CANCELLED: " + statusLabel.getText());
            setButtonsDisable(false);
        });
        service.setOnFailed(e -> {
            progressBar.progressProperty().unbind();
            statusLabel.textProperty().unbind();
            cancelProcessButton.setDisable(true);
            statusLabel.setText("FAILED: " + statusLabel.getText());
            // Shows the task's exception message in an error alert; the status line keeps the last
            // message with a FAILED prefix.
            FormatAlert alert = new FormatAlert(
                    service.getException().getMessage(),
                    false, Alert.AlertType.ERROR);
            alert.getAlert().show();
            setButtonsDisable(false);
        });
        // The bar and label are bound before start, so the first progress updates reach them.
        progressBar.progressProperty().bind(service.progressProperty());
        statusLabel.textProperty().bind(service.messageProperty());
        service.start();

    }

    @FXML
    private void cancelProcess(ActionEvent event) {
        service.cancel();
    }

    /**
     * Must run before setButtonsDisable(true); otherwise the restore would bring back disabled
     * states.
     */
    private void getButtonsDisable() {
        buttonState[0] = clearSelectionButton.isDisable();
        buttonState[1] = computeCIButton.isDisable();
    }

    /**
     * true disables both buttons for a job; false restores the states saved by getButtonsDisable.
     */
    private void setButtonsDisable(Boolean off) {
        if (off) {
            clearSelectionButton.setDisable(true);
            computeCIButton.setDisable(true);
        } else {
            clearSelectionButton.setDisable(buttonState[0]);
            computeCIButton.setDisable(buttonState[1]);
        }
    }

    /** Rebuild the tabs for all opened chemicals. */
    private void updateTabs() {
        // Clears the tabs and re-adds one per open chemical. Each addTab selects its new tab, so
        // the last opened chemical ends up selected. With no open chemicals nothing is changed.
        if (!pieTabChemicals.isEmpty()) {
            pieTabPane.getTabs().clear();
            for (int i = 0; i < pieTabChemicals.size(); i++) {
                addTab(pieTabChemicals.get(i));
            }
        }
    }

    /** Add a tab for the chemical and select it. */
    private void addTab(Chemical chemical) {
        final Tab tab = new Tab();
        // The tab title is the score to four places, so 0.123456 becomes "0.1235".
        tab.setText(String.format("%.4f", toxData.getToxScore(chemical)));
        // The detailed pie is drawn at width 600, with or without intervals, over the picked
        // colour or a transparent background.
        tab.setContent(new ScrollPane(toxData.getDetailedPie(600, chemical,
            showSliceCI.isSelected(), (showBackground.isSelected() ? backgroundColorPicker.getValue() : Color.TRANSPARENT),
            true, true)));
        // Closing a tab removes its chemical, and the list listener hides the pane after the last
        // one closes.
        tab.setOnClosed(t -> {
            pieTabChemicals.remove(chemical);
        });
        pieTabPane.getTabs().add(tab);
        pieTabPane.getSelectionModel().select(tab);
    }

    @FXML
    private void clearSelection(ActionEvent event) {
        // Clearing the selection fires the selection listener, which updates the cluster
        // controllers and the charts.
        resultsTableView.getSelectionModel().clearSelection();
    }

    @FXML
    private void handleSave(ActionEvent event) {
        // Each chosen output gets a file named by adding a suffix to the chosen path, so "out"
        // gives out_data.csv, out_results.csv, out_rank.png and out_images.png. All existing files
        // are listed in one prompt.
        final FileChooser fileChooser = new FileChooser();
        fileChooser.setInitialDirectory(BrisaLixConfig.BRISALIX_DIR);
        File file = fileChooser.showSaveDialog(mainPane.getScene().getWindow());
        String message = "Files Exist\nOverwrite existing files?";
        boolean processSave = true;
        if (file != null) {
            // The chosen folder becomes the starting folder for the next file dialog.
            BrisaLixConfig.BRISALIX_DIR = file.getParentFile();
            if (saveDataCheckBox.isSelected()) {
                File tempFile = new File(file.getAbsolutePath() + "_data.csv");
                if (tempFile.exists()) {
                    message += "\n" + tempFile.getAbsolutePath();
                    processSave = false;
                }
            }
            if (saveResultsTableCheckBox.isSelected()) {
                File tempFile = new File(file.getAbsolutePath() + "_results.csv");
                if (tempFile.exists()) {
                    message += "\n" + tempFile.getAbsolutePath();
                    processSave = false;
                }
            }
            if (saveRankPlotCheckBox.isSelected()) {
                File tempFile = new File(file.getAbsolutePath() + "_rank.png");
                if (tempFile.exists()) {
                    message += "\n" + tempFile.getAbsolutePath();
                    processSave = false;
                }
            }
            if (saveImagesToggleGroup.getSelectedToggle().getUserData() != "None") {
                File tempFile = new File(file.getAbsolutePath() + "_images.png");
                if (tempFile.exists()) {
                    message += "\n" + tempFile.getAbsolutePath();
                    processSave = false;
                }
            }
            // Only an OK answer goes ahead; cancelling or closing the prompt writes nothing.
            if (!processSave) {
                FormatAlert alert = new FormatAlert(message, true, Alert.AlertType.CONFIRMATION);
                Optional<ButtonType> result = alert.getAlert().showAndWait();
                if (result.isPresent()) {
                    if (result.get() == ButtonType.OK) {
                        processSave = true;
                    }
                }
            }
            if (processSave) {
                processSave(file);
            }
        }
    }

    private void updateSaveButton() {
        // Disabled only when no image option, no data, no results table and no rank plot is
        // chosen.
        saveButton.setDisable(saveImagesToggleGroup.getSelectedToggle().getUserData() == "None"
                & !saveDataCheckBox.isSelected()
                & !saveResultsTableCheckBox.isSelected()
                & !saveRankPlotCheckBox.isSelected());
    }

    private void processSave(File file) {

        // Uses the same button save and progress display as computeCI.
        getButtonsDisable();
        setButtonsDisable(true);
        progressBar.setProgress(0.0);
        statusLabel.setText("");
        progressBar.setVisible(true);
        statusLabel.setVisible(true);
        cancelProcessButton.setVisible(true);
        cancelProcessButton.setDisable(false);

        if (saveRankPlotCheckBox.isSelected()) {
            // The rank plot snapshot is taken here on the FX thread, before the background task
            // starts.
            writableImage = lowerSplitPane.snapshot(new SnapshotParameters(), null);
        }
        // The rows are copied here too, so that a sort or selection during the save does not
        // change them under the task.
        final List<ResultsTableModel> rows = new ArrayList<>(resultsTable);
        final List<ResultsTableModel> selectedRows = new ArrayList<>(
                resultsTableView.getSelectionModel().getSelectedItems());

        service = new Service<Void>() {
            @Override
            protected Task<Void> createTask() {
                return new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        // A new file writer is created for each save, and its progress and
                        // messages feed the bound bar and label.
                        toxFileIO = new ToxFileIO();
                        toxFileIO.setProgressUpdate((workDone, totalWork)
                            -> updateProgress(workDone.intValue(), totalWork.intValue()));
                        toxFileIO.setStatusMessage(change -> updateMessage(change));

                        if (saveDataCheckBox.isSelected()) {
                            File tempFile = new File(file.getAbsolutePath() + "_data.csv");
                            toxFileIO.saveData(tempFile, toxData);
                        }
                        if (saveResultsTableCheckBox.isSelected()) {
                            File tempFile = new File(file.getAbsolutePath() + "_results.csv");
                            List<Chemical> chemicals = new ArrayList<>();
                            rows.forEach(row -> {
                                chemicals.add(row.getChemical());
                            });
                            // Results are written in the table's current row order, with group
                            // lists in toxData order.
                            toxFileIO.saveResults(tempFile, toxData, chemicals, hclustGroup,
                                    kmeansGroup);
                        }
                        if (saveRankPlotCheckBox.isSelected()) {
                            File tempFile = new File(file.getAbsolutePath() + "_rank.png");
                            toxFileIO.saveRankPlot(tempFile, writableImage);
                        }
                        if (saveImagesToggleGroup.getSelectedToggle().getUserData()
                            != "None") {
                            File tempFile = new File(file.getAbsolutePath() + "_images.png");
                            List<Chemical> chemicals = new ArrayList<>();
                            // Selected writes the selected rows in selection order; All writes
                            // every row in table order.
                            if (saveImagesToggleGroup.getSelectedToggle().getUserData()
                                == "Selected") {
                                selectedRows.forEach(row -> {
                                    chemicals.add(row.getChemical());
                                });
                            } else {
                                rows.forEach(row -> {
                                    chemicals.add(row.getChemical());
                                });
                            }
                            // The image grid uses the pie style shown on screen and the two slider
                            // limits as the columns and rows per file.
                            toxFileIO.saveImages(tempFile, toxData, chemicals,
                                showSliceCI.isSelected(),
                                (showBackground.isSelected() ? backgroundColorPicker.getValue()
                                : Color.TRANSPARENT),
                                includeNameCheckBox.isSelected(),
                                includeScoresCheckBox.isSelected(),
                                (int) nColSlider.getValue(),
                                (int) nRowSlider.getValue());
                        }
                        return null;
                    }
                };
            }
        };

        service.setOnSucceeded(e -> {
            progressBar.progressProperty().unbind();
            statusLabel.textProperty().unbind();
            progressBar.setVisible(false);
            statusLabel.setVisible(false);
            cancelProcessButton.setVisible(false);
            setButtonsDisable(false);
        });
        service.setOnCancelled(e -> {
            // Tells the file writer to stop, and marks the status as cancelled.
            toxFileIO.setCanceled(true);
            progressBar.progressProperty().unbind();
            statusLabel.textProperty().unbind();
            cancelProcessButton.setDisable(true);
            statusLabel.setText("CANCELLED: " + statusLabel.getText());
            setButtonsDisable(false);
        });
        service.setOnFailed(e -> {
            progressBar.progressProperty().unbind();
            statusLabel.textProperty().unbind();
            cancelProcessButton.setDisable(true);
            statusLabel.setText("FAILED: " + statusLabel.getText());
            FormatAlert alert = new FormatAlert(
                    service.getException().getMessage(),
                    false, Alert.AlertType.ERROR);
            alert.getAlert().show();
            setButtonsDisable(false);
        });
        progressBar.progressProperty().bind(service.progressProperty());
        statusLabel.textProperty().bind(service.messageProperty());
        service.start();

    }

    /**
     * One table row per chemical. The xProperty method names match the strings given to
     * PropertyValueFactory, which finds each cell's value through them. The chemical and its
     * toxData index never change.
     */
    public static class ResultsTableModel {

        private final Chemical chemical;
        /**
         * Position of the chemical in toxData's list, used to map between table rows and cluster
         * or selection indices.
         */
        private final int idx;

        private final SimpleObjectProperty<Pane> pane;
        /**
         * Empty until computeCI succeeds and sets the interval pie.
         */
        private final SimpleObjectProperty<Pane> paneCI;
        private final SimpleStringProperty name;
        private final SimpleStringProperty source;
        private final SimpleDoubleProperty value;
        /**
         * Both groups start at 1, matching the lists made in init.
         */
        private final SimpleIntegerProperty hclustGroup;
        private final SimpleIntegerProperty kmeansGroup;

        /**
         * The slice scores are copied into a list whose positions match the slice columns.
         */
        private final ObservableList<Double> sliceScores;

        private ResultsTableModel(Pane pane, Chemical chemical,
                int idx, double value, List<Double> sliceScores) {
            this.chemical = chemical;
            this.idx = idx;
            this.pane = new SimpleObjectProperty<>(pane);
            this.paneCI = new SimpleObjectProperty<>();
            this.name = new SimpleStringProperty(chemical.getName());
            this.source = new SimpleStringProperty(chemical.getSource_name_sid());
            this.value = new SimpleDoubleProperty(value);
            this.hclustGroup = new SimpleIntegerProperty(1);
            this.kmeansGroup = new SimpleIntegerProperty(1);
            this.sliceScores = FXCollections.observableArrayList(sliceScores);
        }

        public SimpleObjectProperty<Pane> paneProperty() {
            return pane;
        }

        public SimpleObjectProperty<Pane> paneCIProperty() {
            return paneCI;
        }

        public SimpleStringProperty nameProperty() {
            return name;
        }

        public SimpleStringProperty sourceProperty() {
            return source;
        }

        public SimpleDoubleProperty valueProperty() {
            return value;
        }

        public SimpleIntegerProperty hclustGroupProperty() {
            return hclustGroup;
        }

        public SimpleIntegerProperty kmeansGroupProperty() {
            return kmeansGroup;
        }

        public Chemical getChemical() {
            return chemical;
        }

        public int getIdx() {
            return idx;
        }

        public Pane getPane() {
            return pane.get();
        }

        public Pane getPaneCI() {
            return paneCI.get();
        }

        public String getName() {
            return name.get();
        }

        public String getSource() {
            return source.get();
        }

        public double getValue() {
            return value.get();
        }

        public int getHclustGroup() {
            return hclustGroup.get();
        }

        public int getKmeansGroup() {
            return kmeansGroup.get();
        }

        public List<Double> getSliceScores() {
            return sliceScores;
        }

        public void setPane(Pane x) {
            this.pane.set(x);
        }

        public void setPaneCI(Pane x) {
            this.paneCI.set(x);
        }

        public void setName(String x) {
            this.name.set(x);
        }

        public void setSource(String x) {
            this.source.set(x);
        }

        public void setValue(double x) {
            this.value.set(x);
        }

        public void setHclustGroup(int x) {
            this.hclustGroup.set(x);
        }

        public void setKmeansGroup(int x) {
            this.kmeansGroup.set(x);
        }

    }

}
