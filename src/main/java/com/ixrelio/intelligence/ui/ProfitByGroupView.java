/*
 * Shows profit for a date range grouped either by product category or by brand, as a table of
 * every group plus a bar chart of the first ten. The category and brand radios, the two date
 * pickers, the month and year presets and the refresh button all end in refresh(). refresh() picks
 * profitByCategory or profitByBrand, fills the table and hands the same list to renderChart().
 * setRange() sets the shared suppressRangeEvents flag while it writes both pickers, so a preset
 * leads to a single query.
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
 * Profit analysis grouped either by product category or by brand.
 */
public class ProfitByGroupView extends BorderPane {

    /**
     * Resolved from the Spring context as the field initialisers run, before the constructor body;
     * every query in refresh() uses it.
     */
    private final BusinessIntelligenceService biService =
            SpringContextHolder.getBean(BusinessIntelligenceService.class);

    private final DatePicker fromPicker = new DatePicker();
    private final DatePicker toPicker = new DatePicker();
    private final ToggleGroup groupingGroup = new ToggleGroup();
    private final RadioButton categoryRadio = new RadioButton("By Category");
    private final RadioButton brandRadio = new RadioButton("By Brand");
    private final TableView<BusinessIntelligenceService.GroupProfit> tableView = new TableView<>();
    private final BarChart<String, Number> chart;
    /**
     * True only while setRange() writes both pickers. refresh() returns immediately while it is
     * set.
     */
    private boolean suppressRangeEvents;

    public ProfitByGroupView() {
        setPadding(new Insets(24));

        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        // The chart always plots profit in this view, so unlike the mode-dependent chart this
        // label is never changed.
        yAxis.setLabel("Profit (UGX)");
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

        // Called only after the header and table exist, because it triggers the first refresh(),
        // which fills both. The view opens on month to date.
        setThisMonth();
    }

    private VBox buildHeader() {
        Label title = new Label("Profit by Category / Brand");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        categoryRadio.setToggleGroup(groupingGroup);
        brandRadio.setToggleGroup(groupingGroup);
        // Category is the default, so the first refresh() calls profitByCategory.
        categoryRadio.setSelected(true);
        // Both radios call refresh(), which reads the selected radio rather than the one that
        // fired.
        categoryRadio.setOnAction(e -> refresh());
        brandRadio.setOnAction(e -> refresh());
        HBox groupingRow = new HBox(16, categoryRadio, brandRadio);

        fromPicker.setPrefWidth(150);
        toPicker.setPrefWidth(150);
        // Fires for every value change, including those from setRange() and from the swap in
        // refresh(); refresh() decides whether to query.
        fromPicker.valueProperty().addListener((obs, old, val) -> refresh());
        toPicker.valueProperty().addListener((obs, old, val) -> refresh());

        Button monthButton = presetButton("This Month", this::setThisMonth);
        Button yearButton = presetButton("This Year", this::setThisYear);

        Button refreshButton = new Button();
        var refreshIcon = new FontIcon(Feather.REFRESH_CW);
        refreshIcon.setIconSize(18);
        refreshButton.setGraphic(refreshIcon);
        refreshButton.setTooltip(new Tooltip("Refresh profit by group"));
        refreshButton.setStyle("-fx-background-color: transparent; -fx-text-fill: "
                + UiTheme.COLOR_ACCENT + "; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refresh());

        // Pushes the refresh button to the far right of the row.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox rangeRow = new HBox(10,
                mutedLabel("From"), fromPicker,
                mutedLabel("To"), toPicker,
                monthButton, yearButton,
                spacer, refreshButton);
        rangeRow.setAlignment(Pos.CENTER_LEFT);

        return new VBox(14, title, groupingRow, rangeRow);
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
        // Month to date: on the 17th the range runs from the 1st to today.
        setRange(LocalDate.now().withDayOfMonth(1), LocalDate.now());
    }

    private void setThisYear() {
        // Year to date, from 1 January to today.
        setRange(LocalDate.now().withDayOfYear(1), LocalDate.now());
    }

    private void setRange(LocalDate from, LocalDate to) {
        // Without the flag, each picker write would query on its own, and the explicit call below
        // would query again.
        suppressRangeEvents = true;
        fromPicker.setValue(from);
        toPicker.setValue(to);
        suppressRangeEvents = false;
        // Needed because the listeners returned early above, and because no change event fires
        // when the pickers already held these dates.
        refresh();
    }

    private void buildTable() {
        TableColumn<BusinessIntelligenceService.GroupProfit, String> nameCol = new TableColumn<>("Group");
        // All columns are String-typed, built per row from the GroupProfit record, so figures
        // appear as formatted text.
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().groupName()));
        nameCol.setPrefWidth(200);

        TableColumn<BusinessIntelligenceService.GroupProfit, String> unitsCol = new TableColumn<>("Units Sold");
        unitsCol.setCellValueFactory(c -> new SimpleStringProperty(
                String.valueOf(c.getValue().unitsSold())));

        TableColumn<BusinessIntelligenceService.GroupProfit, String> revenueCol = new TableColumn<>("Revenue");
        revenueCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().revenue())));

        TableColumn<BusinessIntelligenceService.GroupProfit, String> profitCol = new TableColumn<>("Profit");
        profitCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().profit())));

        TableColumn<BusinessIntelligenceService.GroupProfit, String> marginCol = new TableColumn<>("Margin");
        // marginPercent goes through its own string form; no rounding is applied here.
        marginCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().marginPercent() + "%"));

        tableView.getColumns().addAll(java.util.List.of(
                nameCol, unitsCol, revenueCol, profitCol, marginCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No sales in this date range."));
        tableView.setPrefHeight(240);
    }

    private void refresh() {
        // A cleared picker holds null; nothing is queried until both dates are present.
        if (suppressRangeEvents || fromPicker.getValue() == null || toPicker.getValue() == null) {
            return;
        }
        LocalDate from = fromPicker.getValue();
        LocalDate to = toPicker.getValue();
        // Each setValue below fires its listener. With from 10 May and to 1 May, the first write
        // queries 1–1 May and the second queries 1–10 May. The return avoids querying again with
        // the reversed dates.
        if (from.isAfter(to)) {
            fromPicker.setValue(to);
            toPicker.setValue(from);
            return;
        }

        // Unlike the product view, there is no row limit here; the table shows every group the
        // service returns.
        List<BusinessIntelligenceService.GroupProfit> results = categoryRadio.isSelected()
                ? biService.profitByCategory(from, to)
                : biService.profitByBrand(from, to);
        tableView.setItems(FXCollections.observableArrayList(results));
        renderChart(results);
    }

    private void renderChart(List<BusinessIntelligenceService.GroupProfit> results) {
        // Each call adds a new series, so the old one must be removed first or its bars would
        // remain.
        chart.getData().clear();
        XYChart.Series<String, Number> series = new XYChart.Series<>();
        // Only the first ten groups, in the service's order, are charted. Group names are used as
        // categories without shortening.
        for (BusinessIntelligenceService.GroupProfit g : results.stream().limit(10).toList()) {
            series.getData().add(new XYChart.Data<>(g.groupName(), g.profit()));
        }
        chart.getData().add(series);
    }

    private static String formatMoney(BigDecimal amount) {
        // A null amount shows as "UGX 0" instead of failing in String.format.
        if (amount == null) return "UGX 0";
        // Rounds to whole units with the default locale's grouping, e.g. 2500000.4 becomes "UGX
        // 2,500,000".
        return "UGX " + String.format("%,.0f", amount);
    }
}
