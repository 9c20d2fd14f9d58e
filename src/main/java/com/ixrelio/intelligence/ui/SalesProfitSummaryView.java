/*
 * Shows sales, gross profit, expense and net profit totals for a chosen date range, with per-day
 * figures as a line chart or a table. The range comes from two date pickers or preset buttons, and
 * an optional product, brand, category or supplier filter can narrow it. Every input change ends
 * in refresh(), which reads the pickers and combos, asks BusinessIntelligenceService for a summary
 * and a daily list, and redraws the cards, chart and table. Two shared boolean flags mute
 * listeners while code sets several values in a row, so one user action gives one reload. The
 * constructor builds the widgets first and calls setThisMonth last, because refresh() needs the
 * chart to exist.
 */
package com.ixrelio.intelligence.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.intelligence.BusinessIntelligenceService;
import com.ixrelio.product.ProductService;
import com.ixrelio.supplier.SupplierService;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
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
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class SalesProfitSummaryView extends BorderPane {

    /**
     * The services are looked up in the Spring context when the view is constructed, so that
     * context must be ready before any instance is created.
     */
    private final BusinessIntelligenceService biService = SpringContextHolder.getBean(BusinessIntelligenceService.class);
    private final ProductService productService = SpringContextHolder.getBean(ProductService.class);
    private final SupplierService supplierService = SpringContextHolder.getBean(SupplierService.class);

    private final DatePicker fromPicker = new DatePicker();
    private final DatePicker toPicker = new DatePicker();
    private final ComboBox<String> filterTypeCombo = new ComboBox<>();
    private final ComboBox<FilterItem> filterValueCombo = new ComboBox<>();

    private final VBox summaryCards = new VBox(16);
    /**
     * Not final because buildContent() creates it. It stays null until then, and refresh(),
     * showGraph() and updateChart() all dereference it.
     */
    private LineChart<Number, Number> chart;
    private final TableView<DailyRow> dailyTable = new TableView<>();
    private final StackPane chartTableContainer = new StackPane();
    /**
     * Puts the Graph and Table radio buttons in one group so that only one can be selected.
     */
    private final ToggleGroup viewToggle = new ToggleGroup();

    // Track programmatic changes to prevent event loop
    private boolean suppressRangeEvents = false;
    /**
     * While this is true, the filter value listener ignores changes. updateFilterValueCombo() sets
     * it around its own setItems/setValue calls and then calls refresh() once itself.
     */
    private boolean suppressFilterEvents = false;

    public SalesProfitSummaryView() {
        setPadding(new Insets(24));
        setTop(buildHeader());
        setCenter(buildContent());
        buildDailyTable();

        // Filter value listener
        filterValueCombo.valueProperty().addListener((obs, oldV, newV) -> {
            // Clearing or replacing the items can leave the value null, and a null value is never
            // a reason to reload.
            if (!suppressFilterEvents && newV != null) {
                refresh();
            }
        });

        // Sets both pickers and runs the first refresh. This comes last so that the chart, table
        // and filter widgets already exist when data loads.
        setThisMonth();
    }

    private VBox buildHeader() {
        Label title = new Label("Sales & Profit Summary");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        fromPicker.setPrefWidth(150);
        toPicker.setPrefWidth(150);

        // Both date listeners just call refresh()
        fromPicker.valueProperty().addListener((obs, oldV, newV) -> refresh());
        toPicker.valueProperty().addListener((obs, oldV, newV) -> refresh());

        Button weekButton = presetButton("This Week", this::setThisWeek);
        Button monthButton = presetButton("This Month", this::setThisMonth);
        Button yearButton = presetButton("This Year", this::setThisYear);

        filterTypeCombo.setItems(FXCollections.observableArrayList(
                "All Products", "Product", "Brand", "Category", "Supplier"));
        // The default is set before the listener below is added, so it does not trigger
        // updateFilterValueCombo() and a refresh before the chart exists.
        filterTypeCombo.setValue("All Products");
        filterTypeCombo.valueProperty().addListener((obs, o, n) -> updateFilterValueCombo());

        filterValueCombo.setPrefWidth(200);
        // Stays disabled until a filter type other than "All Products" is chosen.
        filterValueCombo.setDisable(true);

        Button refreshButton = new Button();
        FontIcon refreshIcon = new FontIcon(Feather.REFRESH_CW);
        refreshIcon.setIconSize(18);
        refreshButton.setGraphic(refreshIcon);
        refreshButton.setTooltip(new Tooltip("Refresh summary"));
        refreshButton.setStyle("-fx-background-color: transparent; -fx-text-fill: " + UiTheme.COLOR_ACCENT + "; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refresh());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox rangeRow = new HBox(10,
                mutedLabel("From"), fromPicker,
                mutedLabel("To"), toPicker,
                weekButton, monthButton, yearButton,
                mutedLabel("Filter"), filterTypeCombo, filterValueCombo,
                spacer, refreshButton
        );
        rangeRow.setAlignment(Pos.CENTER_LEFT);

        return new VBox(14, title, rangeRow);
    }

    private VBox buildContent() {
        summaryCards.setPadding(new Insets(8, 0, 16, 0));

        RadioButton graphBtn = new RadioButton("Graph");
        graphBtn.setToggleGroup(viewToggle);
        graphBtn.setSelected(true);
        graphBtn.setOnAction(e -> showGraph());

        RadioButton tableBtn = new RadioButton("Table");
        tableBtn.setToggleGroup(viewToggle);
        tableBtn.setOnAction(e -> showTable());

        HBox toggleRow = new HBox(16, graphBtn, tableBtn);
        toggleRow.setAlignment(Pos.CENTER_LEFT);
        toggleRow.setPadding(new Insets(0, 0, 8, 0));

        NumberAxis xAxis = new NumberAxis();
        xAxis.setLabel("Date");
        xAxis.setTickLabelRotation(-45);
        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel("Amount (UGX)");

        chart = new LineChart<>(xAxis, yAxis);
        chart.setLegendVisible(true);
        chart.setAnimated(false);
        chart.setPrefHeight(300);
        chart.setCreateSymbols(true);

        dailyTable.setPrefHeight(300);
        dailyTable.setPlaceholder(new Label("No data in this range."));

        // Chart and table share one StackPane. Only one is shown at a time, and managed=false
        // keeps the hidden one from taking layout space.
        chartTableContainer.getChildren().addAll(chart, dailyTable);
        dailyTable.setVisible(false);
        dailyTable.setManaged(false);
        chart.setVisible(true);
        chart.setManaged(true);

        VBox content = new VBox(20, summaryCards, toggleRow, chartTableContainer);
        VBox.setVgrow(chartTableContainer, Priority.ALWAYS);
        return content;
    }

    /**
     * Every column reads a string that updateDailyTable() has already formatted, so the cells do
     * no formatting of their own.
     */
    private void buildDailyTable() {
        TableColumn<DailyRow, String> dateCol = new TableColumn<>("Date");
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getDate()));
        dateCol.setPrefWidth(120);

        TableColumn<DailyRow, String> salesCol = new TableColumn<>("Sales");
        salesCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSales()));
        salesCol.setPrefWidth(120);

        TableColumn<DailyRow, String> profitCol = new TableColumn<>("Profit");
        profitCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getProfit()));
        profitCol.setPrefWidth(120);

        TableColumn<DailyRow, String> expensesCol = new TableColumn<>("Expenses");
        expensesCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getExpenses()));
        expensesCol.setPrefWidth(120);

        dailyTable.getColumns().addAll(dateCol, salesCol, profitCol, expensesCol);
        // The constrained policy spreads the table's width across the four columns, so no
        // horizontal scrollbar appears.
        dailyTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    /**
     * Visibility and managed state change together. Changing only visibility would leave an empty
     * gap where the hidden node still takes space.
     */
    private void showGraph() {
        chart.setVisible(true);
        chart.setManaged(true);
        dailyTable.setVisible(false);
        dailyTable.setManaged(false);
    }
    private void showTable() {
        chart.setVisible(false);
        chart.setManaged(false);
        dailyTable.setVisible(true);
        dailyTable.setManaged(true);
    }

// ── Filter value combo (programmatic changes suppress the value listener) ──

    private void updateFilterValueCombo() {
        String type = filterTypeCombo.getValue();
        // A null or "All Products" type empties and disables the value combo, then reloads the
        // data without a filter.
        if (type == null || "All Products".equals(type)) {
            suppressFilterEvents = true;
            filterValueCombo.setDisable(true);
            filterValueCombo.setItems(FXCollections.observableArrayList());
            suppressFilterEvents = false;
            refresh(); // show unfiltered summary
            return;
        }

        filterValueCombo.setDisable(false);
        // Product and supplier items carry the entity id as a string. Brand and category items use
        // the name as both id and display text, because the service returns only names for them.
        List<FilterItem> items = switch (type) {
            case "Product" -> productService.findAll().stream()
                    .map(p -> new FilterItem(p.getId().toString(), p.getName()))
                    .toList();
            case "Brand" -> biService.getDistinctBrands().stream()
                    .map(b -> new FilterItem(b, b)).toList();
            case "Category" -> biService.getDistinctCategories().stream()
                    .map(c -> new FilterItem(c, c)).toList();
            case "Supplier" -> supplierService.findAll().stream()
                    .map(s -> new FilterItem(s.getId().toString(), s.getName()))
                    .toList();
            // An unknown type gives an empty list, which leaves the value combo enabled but empty.
            default -> List.<FilterItem>of();
        };

        suppressFilterEvents = true;
        filterValueCombo.setItems(FXCollections.observableArrayList(items));
        // The first item is selected automatically so the filtered figures show at once. With an
        // empty list no value is set, and refresh() then passes the type with a null value.
        if (!items.isEmpty()) filterValueCombo.setValue(items.get(0));
        suppressFilterEvents = false;
        // Called once, after the flag is cleared. The value change made above was deliberately
        // ignored by the listener.
        refresh();
    }

    // ── Main refresh (skipped while a date range is being set) ─────────────────

    private void refresh() {
        // Set only inside setRange, so the first picker change there does not load data for a
        // half-updated range.
        if (suppressRangeEvents) return;
        // The user can clear a picker, and then nothing loads until both dates are present.
        if (fromPicker.getValue() == null || toPicker.getValue() == null) return;

        LocalDate from = fromPicker.getValue();
        LocalDate to = toPicker.getValue();
        // For example, with from = 10 Mar and to = 1 Mar, setting the from picker to 1 Mar reloads
        // 1–1 Mar. Setting the to picker to 10 Mar then reloads 1–10 Mar, so the second, correct
        // load wins.
        if (from.isAfter(to)) {
            // swap; the picker listeners trigger the refresh
            fromPicker.setValue(to);
            toPicker.setValue(from);
            return;
        }

        String filterType = filterTypeCombo.getValue();
        String filterValue = null;
        // filterValue stays null for "All Products" or when nothing is selected, while filterType
        // is still passed through as chosen.
        if (!"All Products".equals(filterType) && filterValueCombo.getValue() != null) {
            filterValue = filterValueCombo.getValue().id();
        }

        // Summary
        var summary = biService.getSalesProfitSummary(from, to, filterType, filterValue);
        updateSummaryCards(summary);

        // Daily data
        List<BusinessIntelligenceService.DailySummary> daily = biService.getDailySummary(from, to, filterType, filterValue);
        updateChart(daily);
        updateDailyTable(daily);
    }

    // ── Summary cards ──

    private void updateSummaryCards(BusinessIntelligenceService.SalesProfitSummary summary) {
        // The cards are rebuilt from scratch on every refresh rather than updated in place.
        summaryCards.getChildren().clear();
        HBox cards = new HBox(24);
        cards.setAlignment(Pos.CENTER);

        cards.getChildren().addAll(
                statCard("Total Sales", formatMoney(summary.totalSales()), UiTheme.COLOR_ACCENT),
                statCard("Gross Profit", formatMoney(summary.totalProfit()), "#27AE60"),
                statCard("Total Expenses", formatMoney(summary.totalExpenses()), "#EB5757"),
                statCard("Net Profit", formatMoney(summary.netProfit()),
                        summary.netProfit().signum() >= 0 ? "#27AE60" : "#EB5757")
        );
        summaryCards.getChildren().add(cards);
    }

    private VBox statCard(String label, String value, String color) {
        Label lbl = new Label(label);
        lbl.setFont(Font.font("Segoe UI", 12));
        lbl.setTextFill(Color.web("#6B7688"));

        Label val = new Label(value);
        val.setFont(Font.font("Segoe UI", FontWeight.BOLD, 16));
        val.setTextFill(Color.web(color));
        val.setWrapText(false); // ensure single line
        // Let the label size itself based on text, no prefWidth

        VBox card = new VBox(4, lbl, val);
        card.setPadding(new Insets(16, 24, 16, 24));
        card.setStyle("-fx-background-color: #FFFFFF; -fx-background-radius: 8; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.1), 10, 0, 0, 2);");
        card.setAlignment(Pos.CENTER_LEFT);
        // Fixes the preferred width at 200 so the four cards line up evenly.
        card.setPrefWidth(200);
        return card;
    }

    // ── Chart (date-based X axis) ──

    private void updateChart(List<BusinessIntelligenceService.DailySummary> daily) {
        // The old series are removed first. With an empty list the chart stays blank, and the axis
        // keeps its previous bounds and formatter.
        chart.getData().clear();
        if (daily.isEmpty()) return;

        XYChart.Series<Number, Number> salesSeries = new XYChart.Series<>();
        salesSeries.setName("Sales");
        XYChart.Series<Number, Number> profitSeries = new XYChart.Series<>();
        profitSeries.setName("Profit");
        XYChart.Series<Number, Number> expenseSeries = new XYChart.Series<>();
        expenseSeries.setName("Expenses");

        // Map dates to numeric days (epoch day for uniform spacing)
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM");

        for (BusinessIntelligenceService.DailySummary d : daily) {
            // Epoch days give one unit per calendar day, so days missing from the list leave gaps
            // on the x axis instead of squeezing points together.
            double x = d.date().toEpochDay();
            addDataPoint(salesSeries, x, d.sales().doubleValue(), d.date(), "Sales");
            addDataPoint(profitSeries, x, d.profit().doubleValue(), d.date(), "Profit");
            addDataPoint(expenseSeries, x, d.expenses().doubleValue(), d.date(), "Expenses");
        }
        chart.getData().addAll(salesSeries, profitSeries, expenseSeries);

        // Custom tick formatter for the X axis
        NumberAxis xAxis = (NumberAxis) chart.getXAxis();
        // Turns the numeric epoch-day ticks back into "dd MMM" labels. fromString returns null
        // because the axis only needs to format, never parse.
        xAxis.setTickLabelFormatter(new javafx.util.StringConverter<>() {
            @Override
            public String toString(Number object) {
                return LocalDate.ofEpochDay(object.longValue()).format(formatter);
            }
            @Override public Number fromString(String string) { return null; }
        });
        // Add one day of padding on each side of the data
        double minX = daily.get(0).date().toEpochDay() - 1;
        double maxX = daily.get(daily.size() - 1).date().toEpochDay() + 1;
        xAxis.setAutoRanging(false);
        xAxis.setLowerBound(minX);
        xAxis.setUpperBound(maxX);
        // A tick unit of 1 puts one tick at each whole epoch day.
        xAxis.setTickUnit(1);
    }

    private void addDataPoint(XYChart.Series<Number, Number> series,
                              double x, double y, LocalDate date, String label) {
        XYChart.Data<Number, Number> data = new XYChart.Data<>(x, y);
        // The tooltip amount is rebuilt from the double y value, so it shows the plotted number
        // rounded by formatMoney.
        Tooltip tip = new Tooltip(date.format(java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy"))
                + "\n" + label + ": " + formatMoney(BigDecimal.valueOf(y)));
        // Point nodes are created only when the chart renders, so the tooltip is attached as soon
        // as the node appears rather than at the time the data is added.
        data.nodeProperty().addListener((obs, oldNode, node) -> {
            if (node != null) Tooltip.install(node, tip);
        });
        series.getData().add(data);
    }

    private void updateDailyTable(List<BusinessIntelligenceService.DailySummary> daily) {
        dailyTable.setItems(FXCollections.observableArrayList(
                daily.stream().map(d -> new DailyRow(
                        d.date().format(java.time.format.DateTimeFormatter.ofPattern("dd MMM yyyy")),
                        formatMoney(d.sales()),
                        formatMoney(d.profit()),
                        formatMoney(d.expenses())
                )).toList()
        ));
    }

    // ── Date presets ──

    private void setThisWeek() {
        // with(DayOfWeek.MONDAY) moves within the current Monday-to-Sunday week. On a Sunday it
        // goes back six days.
        setRange(LocalDate.now().with(DayOfWeek.MONDAY), LocalDate.now());
    }
    private void setThisMonth() {
        setRange(LocalDate.now().withDayOfMonth(1), LocalDate.now());
    }
    private void setThisYear() {
        setRange(LocalDate.now().withDayOfYear(1), LocalDate.now());
    }
    private void setRange(LocalDate from, LocalDate to) {
        // Mutes refresh() while both pickers change, so an old-from/new-to pair can never be
        // loaded or swapped by mistake.
        suppressRangeEvents = true;
        fromPicker.setValue(from);
        toPicker.setValue(to);
        suppressRangeEvents = false;
        // One refresh for the complete new range, after the flag is cleared.
        refresh();
    }

    // ── Helpers ──

    private Button presetButton(String label, Runnable action) {
        Button b = new Button(label);
        b.setStyle(UiTheme.secondaryButtonStyle());
        // The action passed in is run on each click, and none of the presets passes an event
        // along.
        b.setOnAction(e -> action.run());
        return b;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setTextFill(Color.web("#6B7688"));
        l.setFont(Font.font("Segoe UI", 12));
        return l;
    }

    private static String formatMoney(BigDecimal amount) {
        // A missing amount shows as zero instead of failing in String.format.
        if (amount == null) return "UGX 0"; // Guard for null
        // Rounds to whole units and adds grouping separators from the default locale. For example,
        // 1234567.5 becomes "UGX 1,234,568" in an English locale.
        return "UGX " + String.format("%,.0f", amount);
    }

    // ── Inner helper records/classes ──

    private record FilterItem(String id, String display) {
        /**
         * ComboBox shows each item through toString, so users see the display text while refresh()
         * uses id.
         */
        @Override public String toString() { return display; }
    }

    /**
     * Holds one table row of already formatted strings. The getters feed the column cell value
     * factories.
     */
    private static class DailyRow {
        private final String date;
        private final String sales;
        private final String profit;
        private final String expenses;

        DailyRow(String date, String sales, String profit, String expenses) {
            this.date = date;
            this.sales = sales;
            this.profit = profit;
            this.expenses = expenses;
        }

        public String getDate() { return date; }
        public String getSales() { return sales; }
        public String getProfit() { return profit; }
        public String getExpenses() { return expenses; }
    }
}
