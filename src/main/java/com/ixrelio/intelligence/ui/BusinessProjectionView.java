/*
 * Shows past daily sales and profit next to a forward projection as a line chart, with totals and
 * daily averages in a summary card below it. Changes to either date picker, the projection-length
 * combo, a preset button or the refresh button all lead to refresh. It checks the range and asks
 * the business intelligence service for a projection. On success it redraws the chart and the
 * summary; on failure it shows an error label. The suppressRangeEvents flag is shared between
 * setRange and refresh, so a preset that sets both pickers produces a single projection rather
 * than one per picker.
 */
package com.ixrelio.intelligence.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.intelligence.BusinessIntelligenceService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.StringConverter;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Historical sales and profit plus a projection for a chosen number of days.
 *
 * <p>The date range selector is a From/To date range with "This Month" and
 * "This Year" presets. The projection window length sits next to those controls.
 */
public class BusinessProjectionView extends BorderPane {

    /**
     * Looked up once from the Spring context while the view is being constructed, so that context
     * must already be running when this view is created.
     */
    private final BusinessIntelligenceService biService = SpringContextHolder.getBean(BusinessIntelligenceService.class);

    private final DatePicker fromPicker = new DatePicker();
    private final DatePicker toPicker = new DatePicker();
    private final ComboBox<Integer> projectionDaysCombo = new ComboBox<>();

    /**
     * Both axes are numeric: x values are day counts from LocalDate.toEpochDay, which renderChart
     * turns back into date labels.
     */
    private final LineChart<Number, Number> chart;
    /**
     * Rebuilt on every refresh, holding either the summary grid or a single error label.
     */
    private final VBox summaryBox = new VBox(12);
    /** Guards pickers against triggering redundant refreshes while being programmatically set. */
    private boolean suppressRangeEvents;

    /**
     * The chart has to exist before buildContent runs, because buildContent places it in the
     * layout; the month preset then produces the first projection.
     */
    public BusinessProjectionView() {
        setPadding(new Insets(24));

        NumberAxis xAxis = new NumberAxis();
        xAxis.setLabel("Date");
        xAxis.setTickLabelRotation(-45);
        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel("Amount (UGX)");
        chart = new LineChart<>(xAxis, yAxis);
        chart.setLegendVisible(true);
        chart.setAnimated(false);
        chart.setPrefHeight(320);

        setTop(buildHeader());
        setCenter(buildContent());

        // Default to the current month.
        setThisMonth();
    }

    private VBox buildHeader() {
        Label title = new Label("Business Projection");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        fromPicker.setPrefWidth(150);
        toPicker.setPrefWidth(150);
        // Every value change lands in refresh, whether the user or code made it; refresh ignores
        // changes made while setRange has suppressRangeEvents set.
        fromPicker.valueProperty().addListener((obs, old, val) -> refresh());
        toPicker.valueProperty().addListener((obs, old, val) -> refresh());

        // Number of days to project forward.
        projectionDaysCombo.setItems(FXCollections.observableArrayList(7, 30, 60, 90, 180));
        // The default is set before the listener is attached, so it does not trigger a refresh
        // during construction.
        projectionDaysCombo.setValue(30);
        projectionDaysCombo.valueProperty().addListener((obs, old, val) -> refresh());

        Button monthButton = presetButton("This Month", this::setThisMonth);
        Button yearButton = presetButton("This Year", this::setThisYear);

        Button refreshButton = new Button();
        FontIcon refreshIcon = new FontIcon(Feather.REFRESH_CW);
        refreshIcon.setIconSize(18);
        refreshButton.setGraphic(refreshIcon);
        refreshButton.setTooltip(new Tooltip("Refresh projection"));
        refreshButton.setStyle("-fx-background-color: transparent; -fx-text-fill: " + UiTheme.COLOR_ACCENT + "; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refresh());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox rangeRow = new HBox(10,
                mutedLabel("From"), fromPicker,
                mutedLabel("To"), toPicker,
                monthButton, yearButton,
                mutedLabel("Project"), projectionDaysCombo, spacer, refreshButton);
        rangeRow.setAlignment(Pos.CENTER_LEFT);

        return new VBox(14, title, rangeRow);
    }

    private VBox buildContent() {
        VBox content = new VBox(20, chart, summaryBox);
        VBox.setVgrow(chart, Priority.ALWAYS);
        VBox.setVgrow(summaryBox, Priority.NEVER);
        content.setPadding(new Insets(16, 0, 0, 0));
        return content;
    }

    private Button presetButton(String label, Runnable action) {
        Button b = new Button(label);
        b.setStyle(UiTheme.secondaryButtonStyle());
        b.setOnAction(e -> action.run());
        return b;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setTextFill(Color.web("#6B7688"));
        l.setFont(Font.font("Segoe UI", 12));
        return l;
    }

    /** Sets From/To to the current calendar month and refreshes. */
    private void setThisMonth() {
        // Runs from the first of the month through today; on the 17th, for example, the range
        // covers 17 days, counting both ends.
        setRange(LocalDate.now().withDayOfMonth(1), LocalDate.now());
    }

    /** Sets From/To to January 1 of the current year through today, and refreshes. */
    private void setThisYear() {
        setRange(LocalDate.now().withDayOfYear(1), LocalDate.now());
    }

    /**
     * Raising the flag around both setValue calls stops the picker listeners from projecting a
     * half-updated range; this method then refreshes once itself.
     */
    private void setRange(LocalDate from, LocalDate to) {
        suppressRangeEvents = true;
        fromPicker.setValue(from);
        toPicker.setValue(to);
        suppressRangeEvents = false;
        refresh();
    }

    private void refresh() {
        // A null picker, such as a cleared date field, leaves the current chart and summary
        // unchanged.
        if (suppressRangeEvents || fromPicker.getValue() == null || toPicker.getValue() == null) return;

        LocalDate from = fromPicker.getValue();
        LocalDate to = toPicker.getValue();
        // A reversed range is swapped instead of rejected, and setting the pickers fires their
        // listeners again, so the projection is built by those listener-driven refreshes; this
        // call returns without drawing.
        if (from.isAfter(to)) {
            fromPicker.setValue(to);
            toPicker.setValue(from);
            return;
        }

        // Falls back to 30 days, the combo's default, if the combo has no value.
        int projectionDays = projectionDaysCombo.getValue() != null
                ? projectionDaysCombo.getValue()
                : 30;

        BusinessIntelligenceService.BusinessProjection projection;
        // Any exception from the service clears both the chart and the summary and shows the
        // message, so stale figures are never left beside an error.
        try {
            projection = biService.projectBusiness(from, to, projectionDays);
        } catch (Exception e) {
            chart.getData().clear();
            summaryBox.getChildren().clear();
            Label errorLabel = new Label("Unable to project: " + e.getMessage());
            errorLabel.setTextFill(Color.web("#EB5757"));
            summaryBox.getChildren().add(errorLabel);
            return;
        }

        renderChart(projection);
        renderSummary(projection);
    }

    private void renderChart(BusinessIntelligenceService.BusinessProjection projection) {
        chart.getData().clear();

        XYChart.Series<Number, Number> histSales = new XYChart.Series<>();
        histSales.setName("Historical Sales");
        XYChart.Series<Number, Number> projSales = new XYChart.Series<>();
        projSales.setName("Projected Sales");
        XYChart.Series<Number, Number> histProfit = new XYChart.Series<>();
        histProfit.setName("Historical Profit");
        XYChart.Series<Number, Number> projProfit = new XYChart.Series<>();
        projProfit.setName("Projected Profit");

        // These track the earliest and latest day across both historical and projected points, so
        // the axis covers both lines.
        double minX = Double.MAX_VALUE;
        double maxX = Double.MIN_VALUE;

        for (BusinessIntelligenceService.DailyPerformance d : projection.historical()) {
            // Epoch days are whole numbers, so consecutive days sit exactly 1 apart on the x-axis.
            double x = d.date().toEpochDay();
            histSales.getData().add(new XYChart.Data<>(x, d.sales().doubleValue()));
            histProfit.getData().add(new XYChart.Data<>(x, d.profit().doubleValue()));
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
        }
        for (BusinessIntelligenceService.DailyPerformance d : projection.projected()) {
            double x = d.date().toEpochDay();
            projSales.getData().add(new XYChart.Data<>(x, d.sales().doubleValue()));
            projProfit.getData().add(new XYChart.Data<>(x, d.profit().doubleValue()));
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
        }

        // Adding in this order fixes the legend order: each sales series sits before its profit
        // counterpart.
        chart.getData().addAll(histSales, projSales, histProfit, projProfit);

        // Fit the x-axis to the data and format ticks as readable dates.
        NumberAxis xAxis = (NumberAxis) chart.getXAxis();
        // Pads each side by 10% of the span: a 60-day span gives 6 days each side; a single day
        // gives a span of 0, which is raised to 1 so the bounds differ.
        double padding = (maxX - minX) * 0.1;
        if (padding < 1) padding = 1;
        // Auto-ranging is turned off because it would replace the padded bounds set below.
        xAxis.setAutoRanging(false);
        xAxis.setLowerBound(minX - padding);
        xAxis.setUpperBound(maxX + padding);
        final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd MMM");
        // Turns each tick's day count back into a "dd MMM" label, such as a day and a short month
        // name.
        xAxis.setTickLabelFormatter(new StringConverter<>() {
            @Override
            public String toString(Number object) {
                long epochDay = object.longValue();
                LocalDate date = LocalDate.ofEpochDay(epochDay);
                return dateFormatter.format(date);
            }
            @Override
            public Number fromString(String string) {
                // The axis only uses this converter to turn numbers into labels, so parsing text
                // back is never needed.
                return null;
            }
        });

        // A series only has a line node once it has been added to the chart, which is why this
        // styling follows addAll; matching on "Projected" dashes the two projected lines.
        chart.getData().stream()
                .filter(s -> s.getName().contains("Projected"))
                .forEach(s -> s.getNode().setStyle("-fx-stroke-dash-array: 8 6; -fx-stroke-width: 2;"));
    }

    private void renderSummary(BusinessIntelligenceService.BusinessProjection projection) {
        summaryBox.getChildren().clear();
        summaryBox.setPadding(new Insets(16));
        summaryBox.setStyle(UiTheme.cardStyle());
        // -1 is the JavaFX USE_COMPUTED_SIZE constant, so the card sizes to its content.
        summaryBox.setPrefWidth(-1);

        Label title = new Label("Projection Summary");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 16));
        title.setTextFill(Color.web("#1E2B3C"));

        GridPane grid = new GridPane();
        grid.setHgap(30);
        grid.setVgap(12);
        grid.setPadding(new Insets(8, 0, 0, 0));

        // The two stats in a row share the row index, and the post-increment on the second moves
        // the next pair down: sales go in column 0 and profit in column 1.
        int row = 0;
        grid.add(createStat("Projected Sales (next " + projection.projectionDays() + " days)",
                formatMoney(projection.totalProjectedSales())), 0, row);
        grid.add(createStat("Projected Profit", formatMoney(projection.totalProjectedProfit())), 1, row++);
        grid.add(createStat("Avg Daily Sales (historical)", formatMoney(projection.avgDailySales())), 0, row);
        grid.add(createStat("Avg Daily Profit (historical)", formatMoney(projection.avgDailyProfit())), 1, row++);

        summaryBox.getChildren().addAll(title, grid);
    }

    private VBox createStat(String label, String value) {
        Label lbl = new Label(label);
        lbl.setFont(Font.font("Segoe UI", 12));
        lbl.setTextFill(Color.web("#6B7688"));
        Label val = new Label(value);
        val.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
        val.setTextFill(Color.web(UiTheme.COLOR_ACCENT));
        return new VBox(2, lbl, val);
    }

    /**
     * Shows whole shillings with grouping commas, so 1234567.4 becomes "UGX 1,234,567"; a null
     * amount shows as zero.
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
