/*
 * Shows a ranked product table and a bar chart for one date range and one of three ranking modes.
 * Every trigger (a ranking radio, either date picker, a preset button, the refresh button) ends in
 * refresh(). refresh() picks one BusinessIntelligenceService query, fills the table with up to 50
 * rows and passes the same list to renderChart(), which plots the first ten. The preset buttons go
 * through setRange(), which uses the shared suppressRangeEvents flag so that setting both pickers
 * leads to a single query instead of one per picker change.
 */
package com.ixrelio.intelligence.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.intelligence.BusinessIntelligenceService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Product performance analytics: most profitable products, best-selling
 * products, and slowest-moving items. Uses {@link BusinessIntelligenceService}
 * for the underlying calculations.
 */
public class ProductPerformanceView extends BorderPane {

    /**
     * Resolved through SpringContextHolder when the field initialisers run, before the constructor
     * body. Every query in refresh() goes through this one instance.
     */
    private final BusinessIntelligenceService biService =
            SpringContextHolder.getBean(BusinessIntelligenceService.class);

    private final DatePicker fromPicker = new DatePicker();
    private final DatePicker toPicker = new DatePicker();
    private final ToggleGroup rankingGroup = new ToggleGroup();
    private final RadioButton profitableRadio = new RadioButton("Most Profitable");
    private final RadioButton bestSellingRadio = new RadioButton("Best Selling");
    private final RadioButton slowMovingRadio = new RadioButton("Slowest Moving");
    /**
     * Rows are the service's ProductPerformance records. refresh() replaces the whole item list
     * each time rather than editing it.
     */
    private final TableView<BusinessIntelligenceService.ProductPerformance> tableView = new TableView<>();
    private final BarChart<String, Number> chart;
    /**
     * True only inside setRange() while both pickers are being set. refresh() returns at once
     * while it is true, so the picker listeners don't query on each intermediate value.
     */
    private boolean suppressRangeEvents;

    public ProductPerformanceView() {
        setPadding(new Insets(24));

        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        // Matches the default ranking (Most Profitable). renderChart() relabels the axis on every
        // refresh to follow the selected mode.
        yAxis.setLabel("Profit (UGX)");
        chart = new BarChart<>(xAxis, yAxis);
        chart.setLegendVisible(false);
        // With animation off, each series that renderChart() rebuilds is drawn at once.
        chart.setAnimated(false);
        chart.setPrefHeight(260);

        setTop(buildHeader());
        buildTable();
        VBox center = new VBox(20, chart, tableView);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        setCenter(center);
        BorderPane.setMargin(center, new Insets(16, 0, 0, 0));

        // Must run last: it triggers the first refresh(), which writes into the table and chart
        // built above. The view therefore opens on month-to-date figures.
        setThisMonth();
    }

    private VBox buildHeader() {
        Label title = new Label("Product Performance");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        profitableRadio.setToggleGroup(rankingGroup);
        bestSellingRadio.setToggleGroup(rankingGroup);
        slowMovingRadio.setToggleGroup(rankingGroup);
        // Selected by default, so refresh() starts in its most-profitable branch and renderChart()
        // starts by plotting profit.
        profitableRadio.setSelected(true);
        for (RadioButton r : java.util.List.of(profitableRadio, bestSellingRadio, slowMovingRadio)) {
            // All three radios share one handler. refresh() reads which radio is selected, not
            // which one fired.
            r.setOnAction(e -> refresh());
        }
        HBox rankingRow = new HBox(16, profitableRadio, bestSellingRadio, slowMovingRadio);

        fromPicker.setPrefWidth(150);
        toPicker.setPrefWidth(150);
        // These listeners fire on every value change, including those made by setRange() and by
        // the swap in refresh(). refresh() itself decides whether to query.
        fromPicker.valueProperty().addListener((obs, old, val) -> refresh());
        toPicker.valueProperty().addListener((obs, old, val) -> refresh());

        Button monthButton = presetButton("This Month", this::setThisMonth);
        Button weekButton = presetButton("This Week", this::setThisWeek);
        Button yearButton = presetButton("This Year", this::setThisYear);

        Button refreshButton = new Button();
        var refreshIcon = new FontIcon(Feather.REFRESH_CW);
        refreshIcon.setIconSize(18);
        refreshButton.setGraphic(refreshIcon);
        refreshButton.setTooltip(new Tooltip("Refresh product performance"));
        refreshButton.setStyle("-fx-background-color: transparent; -fx-text-fill: "
                + UiTheme.COLOR_ACCENT + "; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refresh());

        // A growing spacer pushes the refresh button to the right edge of the row.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox rangeRow = new HBox(10,
                mutedLabel("From"), fromPicker,
                mutedLabel("To"), toPicker,
                weekButton, monthButton, yearButton,
                spacer, refreshButton);
        rangeRow.setAlignment(Pos.CENTER_LEFT);

        return new VBox(14, title, rankingRow, rangeRow);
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

    private void setThisWeek() {
        // with(MONDAY) moves to the Monday of the current Monday-to-Sunday week. On a Sunday the
        // range covers seven days; on a Monday it covers just that day.
        setRange(LocalDate.now().with(java.time.DayOfWeek.MONDAY), LocalDate.now());
    }

    private void setThisMonth() {
        // Month to date: on the 17th, from is the 1st of the same month and to is today.
        setRange(LocalDate.now().withDayOfMonth(1), LocalDate.now());
    }

    private void setThisYear() {
        setRange(LocalDate.now().withDayOfYear(1), LocalDate.now());
    }

    private void setRange(LocalDate from, LocalDate to) {
        // Without the flag, switching from the month preset to the year preset would query after
        // the from change, again after the to change, and once more below.
        suppressRangeEvents = true;
        fromPicker.setValue(from);
        toPicker.setValue(to);
        suppressRangeEvents = false;
        // This explicit call is needed because the listener calls above returned early. It also
        // runs when the pickers already held these dates and no change event fired.
        refresh();
    }

    private void buildTable() {
        TableColumn<BusinessIntelligenceService.ProductPerformance, String> nameCol = new TableColumn<>("Product");
        // Cells are built per row from the record's product. Every column is typed String, so
        // numbers and money appear as preformatted text.
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().product().getName()));
        nameCol.setPrefWidth(220);

        TableColumn<BusinessIntelligenceService.ProductPerformance, String> codeCol = new TableColumn<>("Code");
        codeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().product().getCode()));

        TableColumn<BusinessIntelligenceService.ProductPerformance, String> unitsCol = new TableColumn<>("Units Sold");
        unitsCol.setCellValueFactory(c -> new SimpleStringProperty(
                String.valueOf(c.getValue().unitsSold())));

        TableColumn<BusinessIntelligenceService.ProductPerformance, String> revenueCol = new TableColumn<>("Revenue");
        revenueCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().revenue())));

        TableColumn<BusinessIntelligenceService.ProductPerformance, String> profitCol = new TableColumn<>("Profit");
        profitCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().profit())));

        TableColumn<BusinessIntelligenceService.ProductPerformance, String> marginCol = new TableColumn<>("Margin");
        // marginPercent is appended in its own string form; no rounding or scaling is applied
        // here.
        marginCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().marginPercent() + "%"));

        tableView.getColumns().addAll(java.util.List.of(
                nameCol, codeCol, unitsCol, revenueCol, profitCol, marginCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Shown whenever the service returns an empty list.
        tableView.setPlaceholder(new Label("No sales in this date range."));
        tableView.setPrefHeight(240);
    }

    private void refresh() {
        // A picker holds null when the user clears it. No query runs until both dates are set.
        if (suppressRangeEvents || fromPicker.getValue() == null || toPicker.getValue() == null) {
            return;
        }
        LocalDate from = fromPicker.getValue();
        LocalDate to = toPicker.getValue();
        // Swapping fires both listeners. Example: from 10 May and to 1 May sets from to 1 May,
        // which queries 1–1 May, then sets to to 10 May, which queries 1–10 May. The return stops
        // a further query with the stale dates.
        if (from.isAfter(to)) {
            fromPicker.setValue(to);
            toPicker.setValue(from);
            return;
        }
        // Each branch asks for at most 50 rows, in whatever order the service returns. Any mode
        // other than best-selling or slowest falls through to most-profitable.
        List<BusinessIntelligenceService.ProductPerformance> results;
        if (bestSellingRadio.isSelected()) {
            results = biService.bestSellingProducts(from, to, 50);
        } else if (slowMovingRadio.isSelected()) {
            results = biService.slowestMovingProducts(from, to, 50);
        } else {
            results = biService.mostProfitableProducts(from, to, 50);
        }
        tableView.setItems(FXCollections.observableArrayList(results));
        renderChart(results);
    }

    private void renderChart(List<BusinessIntelligenceService.ProductPerformance> results) {
        // Each call adds a fresh series, so without clearing, bars from earlier refreshes would
        // stay on the chart.
        chart.getData().clear();
        String axisLabel;
        java.util.function.Function<BusinessIntelligenceService.ProductPerformance, Number> valueExtractor;
        // Only the first ten of up to 50 table rows are plotted, in the same order as the table.
        int limit = 10;
        if (profitableRadio.isSelected()) {
            axisLabel = "Profit (UGX)";
            valueExtractor = BusinessIntelligenceService.ProductPerformance::profit;
        } else if (bestSellingRadio.isSelected()) {
            axisLabel = "Units Sold";
            valueExtractor = BusinessIntelligenceService.ProductPerformance::unitsSold;
        } else {
            // Slowest-moving plots the same units value as best-selling; only the axis label tells
            // the two apart.
            axisLabel = "Units Sold (lowest)";
            valueExtractor = BusinessIntelligenceService.ProductPerformance::unitsSold;
        }
        // The cast holds because the chart was built with a NumberAxis in the constructor.
        NumberAxis yAxis = (NumberAxis) chart.getYAxis();
        yAxis.setLabel(axisLabel);

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        List<BusinessIntelligenceService.ProductPerformance> top = results.stream().limit(limit).toList();
        for (BusinessIntelligenceService.ProductPerformance p : top) {
            // Use a shortened product name as the x-axis category.
            String name = p.product().getName();
            // Names over 25 characters keep their first 22 plus "...", so the result is exactly
            // 25. A 30-character name becomes 25; a 25-character name is left as it is.
            if (name.length() > 25) name = name.substring(0, 22) + "...";
            series.getData().add(new XYChart.Data<>(name, valueExtractor.apply(p)));
        }
        chart.getData().add(series);
    }

    private static String formatMoney(BigDecimal amount) {
        // A missing amount shows as "UGX 0" instead of failing inside String.format.
        if (amount == null) return "UGX 0";
        // %,.0f drops the decimals with grouping separators from the default locale. For example,
        // 1234567.5 becomes "UGX 1,234,568", since Formatter rounds BigDecimal half-up.
        return "UGX " + String.format("%,.0f", amount);
    }
}
