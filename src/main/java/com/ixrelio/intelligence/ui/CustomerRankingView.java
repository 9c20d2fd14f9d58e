/*
 * Shows customers ranked over a date range as a bar chart of the top ten and a table of every
 * returned row. Date pickers, preset buttons, the sort box and the refresh button all lead into
 * refresh. It fetches rankings from the intelligence service, sorts them descending by the chosen
 * measure, and hands the same sorted list to both the table and renderChart. The
 * suppressRangeEvents flag is the shared state that lets setRange change both pickers while
 * triggering only one reload. The constructor must build the chart and table before setThisMonth,
 * because that first range triggers the initial load.
 */
package com.ixrelio.intelligence.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.intelligence.BusinessIntelligenceService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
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
 * Top customers by sales, profit or number of purchases over a chosen
 * date range. Displays both a chart (top 10 customers visually) and a full
 * table of all returned customers.
 */
public class CustomerRankingView extends BorderPane {

    /**
     * Looked up once from the Spring context when the view is created; every reload calls
     * customerRankings on it.
     */
    private final BusinessIntelligenceService biService =
            SpringContextHolder.getBean(BusinessIntelligenceService.class);

    private final DatePicker fromPicker = new DatePicker();
    private final DatePicker toPicker = new DatePicker();
    private final ComboBox<String> sortCombo = new ComboBox<>();
    private final BarChart<String, Number> chart;
    private final TableView<BusinessIntelligenceService.CustomerRanking> tableView = new TableView<>();
    /**
     * True only inside setRange, so the picker listeners' refresh calls return early while both
     * dates are being changed.
     */
    private boolean suppressRangeEvents;

    public CustomerRankingView() {
        setPadding(new Insets(24));

        CategoryAxis xAxis = new CategoryAxis();
        xAxis.setLabel("Customer");
        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel("Total Sales (UGX)");
        // The y-axis label set here is only the initial one; renderChart replaces it on each
        // reload to match the sort choice.
        chart = new BarChart<>(xAxis, yAxis);
        chart.setLegendVisible(false);
        chart.setAnimated(false);
        chart.setPrefHeight(260);

        setTop(buildHeader());
        buildTable();

        VBox center = new VBox(20, chart, tableView);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        setCenter(center);
        BorderPane.setMargin(center, new Insets(16, 0, 0, 0));

        // Runs last so the pickers, table and chart exist before the first load; this sets the
        // month-to-date range and performs the only initial fetch.
        setThisMonth();
    }

    private VBox buildHeader() {
        Label title = new Label("Customer Ranking");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        fromPicker.setPrefWidth(150);
        toPicker.setPrefWidth(150);

        // Any date change reloads; refresh itself ignores the call while a picker is empty or a
        // preset is being applied.
        fromPicker.valueProperty().addListener((o, a, b) -> refresh());
        toPicker.valueProperty().addListener((o, a, b) -> refresh());

        // Sort order: revenue vs profit vs number of purchases
        sortCombo.setItems(FXCollections.observableArrayList(
                "By Total Sales", "By Total Profit", "By Number of Purchases"
        ));
        // Set before the listener below is attached, so selecting the default doesn't trigger a
        // reload.
        sortCombo.setValue("By Total Sales");
        sortCombo.valueProperty().addListener((o, a, b) -> refresh());

        Button monthButton = presetButton("This Month", this::setThisMonth);
        Button yearButton = presetButton("This Year", this::setThisYear);

        Button refreshButton = new Button();
        FontIcon refreshIcon = new FontIcon(Feather.REFRESH_CW);
        refreshIcon.setIconSize(18);
        refreshButton.setGraphic(refreshIcon);
        refreshButton.setTooltip(new Tooltip("Refresh rankings"));
        refreshButton.setStyle("-fx-background-color: transparent; -fx-text-fill: "
                + UiTheme.COLOR_ACCENT + "; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refresh());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox rangeRow = new HBox(10, mutedLabel("From"), fromPicker, mutedLabel("To"), toPicker,
                monthButton, yearButton, mutedLabel("Sort"), sortCombo, spacer, refreshButton);
        rangeRow.setAlignment(Pos.CENTER_LEFT);

        return new VBox(14, title, rangeRow);
    }

    /**
     * Wraps a plain action so preset buttons can point at method references such as setThisMonth.
     */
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

    private void setThisMonth() {
        // Both ends come from today's system date; for example, on the 17th of a month this
        // selects the 1st through the 17th.
        setRange(LocalDate.now().withDayOfMonth(1), LocalDate.now());
    }

    private void setThisYear() {
        setRange(LocalDate.now().withDayOfYear(1), LocalDate.now());
    }

    /**
     * Without the flag, setting fromPicker alone would reload with the old end date, which may be
     * earlier than the new start and set off the swap in refresh. With it, both values land first
     * and one refresh runs with the final pair.
     */
    private void setRange(LocalDate from, LocalDate to) {
        suppressRangeEvents = true;
        fromPicker.setValue(from);
        toPicker.setValue(to);
        suppressRangeEvents = false;
        refresh();
    }

    private void buildTable() {
        TableColumn<BusinessIntelligenceService.CustomerRanking, String> nameCol = new TableColumn<>("Customer");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name()));
        nameCol.setPrefWidth(180);

        TableColumn<BusinessIntelligenceService.CustomerRanking, String> phoneCol = new TableColumn<>("Phone");
        // A missing phone or email shows as a dash rather than an empty cell.
        phoneCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().phone() != null ? c.getValue().phone() : "-"));

        TableColumn<BusinessIntelligenceService.CustomerRanking, String> emailCol = new TableColumn<>("Email");
        emailCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().email() != null ? c.getValue().email() : "-"));
        emailCol.setPrefWidth(180);

        TableColumn<BusinessIntelligenceService.CustomerRanking, String> salesCol = new TableColumn<>("Total Sales");
        salesCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().totalSales())));

        TableColumn<BusinessIntelligenceService.CustomerRanking, String> profitCol = new TableColumn<>("Total Profit");
        profitCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().totalProfit())));

        TableColumn<BusinessIntelligenceService.CustomerRanking, String> countCol = new TableColumn<>("Purchases");
        countCol.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().saleCount())));

        tableView.getColumns().addAll(List.of(nameCol, phoneCol, emailCol, salesCol, profitCol, countCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No customer sales in this date range."));
        tableView.setPrefHeight(240);
    }

    private void refresh() {
        // Also returns when either date is empty, which happens while a picker is cleared.
        if (suppressRangeEvents || fromPicker.getValue() == null || toPicker.getValue() == null) return;

        LocalDate from = fromPicker.getValue();
        LocalDate to = toPicker.getValue();
        // A reversed range is swapped rather than queried, and each setValue fires the picker
        // listener, so the reloads happen there. For example, from the 20th to the 5th first sets
        // from to the 5th (loading the 5th only), then sets to to the 20th (loading the 5th
        // through the 20th), and this call returns without fetching.
        if (from.isAfter(to)) {
            fromPicker.setValue(to);
            toPicker.setValue(from);
            return;
        }

        List<BusinessIntelligenceService.CustomerRanking> results = biService.customerRankings(from, to);

        String sortBy = sortCombo.getValue();
        // Each choice sorts descending via reversed(); the stream sort is stable, so ties keep the
        // order the service returned.
        Comparator<BusinessIntelligenceService.CustomerRanking> comparator;
        if ("By Total Profit".equals(sortBy)) {
            comparator = Comparator.comparing(BusinessIntelligenceService.CustomerRanking::totalProfit).reversed();
        } else if ("By Number of Purchases".equals(sortBy)) {
            comparator = Comparator.comparing(BusinessIntelligenceService.CustomerRanking::saleCount).reversed();
        } else {
            comparator = Comparator.comparing(BusinessIntelligenceService.CustomerRanking::totalSales).reversed();
        }
        // The table and the chart share this one sorted list, so the chart's bars are always the
        // first ten table rows.
        results = results.stream().sorted(comparator).toList();

        tableView.setItems(FXCollections.observableArrayList(results));
        renderChart(results);
    }

    private void renderChart(List<BusinessIntelligenceService.CustomerRanking> results) {
        // Clears the previous series so each reload shows only the current ranking.
        chart.getData().clear();

        String sortBy = sortCombo.getValue();
        String axisLabel;
        Function<BusinessIntelligenceService.CustomerRanking, Number> valueExtractor;
        if ("By Total Profit".equals(sortBy)) {
            axisLabel = "Total Profit (UGX)";
            valueExtractor = BusinessIntelligenceService.CustomerRanking::totalProfit;
        } else if ("By Number of Purchases".equals(sortBy)) {
            axisLabel = "Number of Purchases";
            valueExtractor = BusinessIntelligenceService.CustomerRanking::saleCount;
        } else {
            axisLabel = "Total Sales (UGX)";
            valueExtractor = BusinessIntelligenceService.CustomerRanking::totalSales;
        }
        ((NumberAxis) chart.getYAxis()).setLabel(axisLabel);

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        // Caps the chart at ten bars; fewer results give fewer bars, and an empty list leaves the
        // chart blank.
        int limit = Math.min(10, results.size());
        for (int i = 0; i < limit; i++) {
            BusinessIntelligenceService.CustomerRanking r = results.get(i);
            // Truncate long names so the category axis stays readable
            String name = r.name();
            // For example, a 25-character name becomes its first 18 characters plus "...", which
            // is 21 characters in all.
            if (name.length() > 20) name = name.substring(0, 18) + "...";
            series.getData().add(new XYChart.Data<>(name, valueExtractor.apply(r)));
        }
        chart.getData().add(series);
    }

    /**
     * Null becomes "UGX 0". Otherwise the amount is rounded half-up to a whole number with the
     * default locale's grouping separators; for example, 1234567.5 gives "UGX 1,234,568".
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
