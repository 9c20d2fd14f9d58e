/*
 * Shows suppliers ranked over a chosen date range as a bar chart of the top ten and a full table
 * below it. A change to either date picker or to the sort choice, or a click on the refresh
 * button, leads into refresh. refresh queries BusinessIntelligenceService, sorts the rows in
 * descending order by the chosen measure, fills the table and redraws the chart. The preset
 * buttons set both dates through setRange, which uses the suppressRangeEvents flag so that the
 * pair of picker changes yields a single refresh. The view opens on the current month.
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

public class SupplierRankingView extends BorderPane {

    /**
     * Fetched from SpringContextHolder once per view instance, since field initialisers run before
     * the constructor body; every refresh then uses this same service.
     */
    private final BusinessIntelligenceService biService = SpringContextHolder.getBean(BusinessIntelligenceService.class);

    private final DatePicker fromPicker = new DatePicker();
    private final DatePicker toPicker = new DatePicker();
    private final ComboBox<String> sortCombo = new ComboBox<>();

    private final BarChart<String, Number> chart;
    private final TableView<BusinessIntelligenceService.SupplierRanking> tableView = new TableView<>();

    /**
     * True only while setRange writes both pickers; refresh returns at once while it is set, so
     * the half-updated range after only the from date has changed is never queried.
     */
    private boolean suppressRangeEvents;

    public SupplierRankingView() {
        setPadding(new Insets(24));

        CategoryAxis xAxis = new CategoryAxis();
        xAxis.setLabel("Supplier");
        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel("Total Purchased (UGX)");
        // This y-axis label matches the default sort; renderChart relabels the axis whenever the
        // sort mode changes.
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

        // Runs last, after buildHeader has attached the picker listeners and buildTable has added
        // the columns, so this first load fills both the table and the chart.
        setThisMonth();
    }

    private VBox buildHeader() {
        Label title = new Label("Supplier Ranking");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        fromPicker.setPrefWidth(150);
        toPicker.setPrefWidth(150);
        fromPicker.valueProperty().addListener((obs, old, val) -> refresh());
        toPicker.valueProperty().addListener((obs, old, val) -> refresh());

        sortCombo.setItems(FXCollections.observableArrayList("By Total Purchased", "By Number of Purchases"));
        // The default is set before the listener below is attached, so it fires no refresh; any
        // value other than "By Number of Purchases" means sorting by total purchased.
        sortCombo.setValue("By Total Purchased");
        sortCombo.valueProperty().addListener((obs, old, val) -> refresh());

        Button monthButton = presetButton("This Month", this::setThisMonth);
        Button yearButton = presetButton("This Year", this::setThisYear);

        Button refreshButton = new Button();
        FontIcon refreshIcon = new FontIcon(Feather.REFRESH_CW);
        refreshIcon.setIconSize(18);
        refreshButton.setGraphic(refreshIcon);
        refreshButton.setTooltip(new Tooltip("Refresh rankings"));
        refreshButton.setStyle("-fx-background-color: transparent; -fx-text-fill: " + UiTheme.COLOR_ACCENT + "; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refresh());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox rangeRow = new HBox(10, mutedLabel("From"), fromPicker, mutedLabel("To"), toPicker,
                monthButton, yearButton,
                mutedLabel("Sort"), sortCombo,
                spacer, refreshButton);
        rangeRow.setAlignment(Pos.CENTER_LEFT);

        return new VBox(14, title, rangeRow);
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

    private void setThisMonth() {
        setRange(LocalDate.now().withDayOfMonth(1), LocalDate.now());
    }

    private void setThisYear() {
        setRange(LocalDate.now().withDayOfYear(1), LocalDate.now());
    }

    /**
     * Both picker writes happen with suppressRangeEvents set, so their listeners' refresh calls
     * return immediately. The one explicit refresh afterwards then loads the finished range, which
     * is why the flag must be cleared before it.
     */
    private void setRange(LocalDate from, LocalDate to) {
        suppressRangeEvents = true;
        fromPicker.setValue(from);
        toPicker.setValue(to);
        suppressRangeEvents = false;
        refresh();
    }

    private void buildTable() {
        TableColumn<BusinessIntelligenceService.SupplierRanking, String> nameCol = new TableColumn<>("Supplier");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name()));
        nameCol.setPrefWidth(180);

        TableColumn<BusinessIntelligenceService.SupplierRanking, String> phoneCol = new TableColumn<>("Phone");
        // A null phone or email shows as a dash rather than an empty cell.
        phoneCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().phone() != null ? c.getValue().phone() : "-"));

        TableColumn<BusinessIntelligenceService.SupplierRanking, String> emailCol = new TableColumn<>("Email");
        emailCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().email() != null ? c.getValue().email() : "-"));
        emailCol.setPrefWidth(180);

        TableColumn<BusinessIntelligenceService.SupplierRanking, String> purchasedCol = new TableColumn<>("Total Purchased");
        purchasedCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().totalPurchased())));

        TableColumn<BusinessIntelligenceService.SupplierRanking, String> countCol = new TableColumn<>("Orders");
        countCol.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().purchaseCount())));

        tableView.getColumns().addAll(List.of(nameCol, phoneCol, emailCol, purchasedCol, countCol));
        // Columns share the table's width instead of overflowing into a horizontal scroll bar; the
        // placeholder shows whenever the result list is empty.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No supplier purchases in this date range."));
        tableView.setPrefHeight(240);
    }

    private void refresh() {
        // Nothing is queried while setRange is mid-update or until both dates are chosen, so
        // clearing a picker leaves the previous results on screen.
        if (suppressRangeEvents || fromPicker.getValue() == null || toPicker.getValue() == null) {
            return;
        }
        LocalDate from = fromPicker.getValue();
        LocalDate to = toPicker.getValue();
        // A reversed range is swapped in the pickers rather than queried. Each setValue fires its
        // listener, and those nested refreshes load data for the corrected order, so this call
        // returns without loading. Example: from the 20th to the 5th becomes from the 5th to the
        // 20th.
        if (from.isAfter(to)) {
            fromPicker.setValue(to);
            toPicker.setValue(from);
            return;
        }

        List<BusinessIntelligenceService.SupplierRanking> results = biService.supplierRankings(from, to);
        String sortBy = sortCombo.getValue();
        Comparator<BusinessIntelligenceService.SupplierRanking> comparator;
        // Both orders are descending, so the largest supplier comes first.
        if ("By Number of Purchases".equals(sortBy)) {
            comparator = Comparator.comparing(BusinessIntelligenceService.SupplierRanking::purchaseCount).reversed();
        } else {
            comparator = Comparator.comparing(BusinessIntelligenceService.SupplierRanking::totalPurchased).reversed();
        }
        // This sorted copy feeds both the table and the chart, so the chart's bars are the table's
        // first ten rows.
        results = results.stream().sorted(comparator).toList();

        tableView.setItems(FXCollections.observableArrayList(results));
        renderChart(results);
    }

    private void renderChart(List<BusinessIntelligenceService.SupplierRanking> results) {
        chart.getData().clear();
        String sortBy = sortCombo.getValue();
        String axisLabel;
        Function<BusinessIntelligenceService.SupplierRanking, Number> valueExtractor;
        if ("By Number of Purchases".equals(sortBy)) {
            axisLabel = "Number of Orders";
            valueExtractor = BusinessIntelligenceService.SupplierRanking::purchaseCount;
        } else {
            axisLabel = "Total Purchased (UGX)";
            valueExtractor = BusinessIntelligenceService.SupplierRanking::totalPurchased;
        }
        // The cast holds because the constructor built the chart with a NumberAxis as its y-axis.
        NumberAxis yAxis = (NumberAxis) chart.getYAxis();
        yAxis.setLabel(axisLabel);

        XYChart.Series<String, Number> series = new XYChart.Series<>();
        // At most ten bars are drawn, and fewer when there are fewer results; an empty list leaves
        // the chart with one empty series.
        int limit = Math.min(10, results.size());
        for (int i = 0; i < limit; i++) {
            BusinessIntelligenceService.SupplierRanking r = results.get(i);
            String name = r.name();
            // Names over 20 characters are cut to their first 18 plus three dots; for example, a
            // 25-character name becomes a 21-character category label.
            if (name.length() > 20) {
                name = name.substring(0, 18) + "...";
            }
            series.getData().add(new XYChart.Data<>(name, valueExtractor.apply(r)));
        }
        chart.getData().add(series);
    }

    private static String formatMoney(BigDecimal amount) {
        // A null amount displays as UGX 0 instead of reaching String.format.
        if (amount == null) return "UGX 0";
        // The pattern groups thousands and drops decimals, rounding a BigDecimal half up;
        // 1234567.5 shows as UGX 1,234,568 under a comma-grouping locale.
        return "UGX " + String.format("%,.0f", amount);
    }
}
