/*
 * Lets the user choose a date range, a ranking mode and a promotional-only filter, then shows the
 * matching bundle rows in a table. Every control change funnels into refresh, which checks the
 * range, asks BusinessIntelligenceService for the top 50 bundles by sales or by profit, optionally
 * filters them, and replaces the table items. The preset buttons go through setRange, which uses
 * the suppressRangeEvents flag so that setting both pickers triggers one query rather than two.
 * The constructor builds the header and the table before choosing the current month, so the first
 * query fills a table that already exists.
 */
package com.ixrelio.intelligence.ui;

import com.ixrelio.bundle.ProductBundle;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.intelligence.BusinessIntelligenceService;
import com.ixrelio.intelligence.BusinessIntelligenceService.BundlePerformance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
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
 * Shows bundle sales performance: best-selling and most-profitable bundles over
 * a date range, optionally filtered to promotional bundles.
 */
public class BundlePerformanceView extends BorderPane {

    /**
     * The service is looked up from the Spring context when the view is created, so that context
     * must be ready before this view is built.
     */
    private final BusinessIntelligenceService biService = SpringContextHolder.getBean(BusinessIntelligenceService.class);
    private final DatePicker fromPicker = new DatePicker();
    private final DatePicker toPicker = new DatePicker();
    private final ToggleGroup rankingGroup = new ToggleGroup();
    private final RadioButton bestSellingRadio = new RadioButton("Best Selling");
    private final RadioButton profitableRadio = new RadioButton("Most Profitable");
    private final CheckBox promotionalOnlyCheck = new CheckBox("Promotional bundles only");
    private final TableView<BundlePerformance> tableView = new TableView<>();
    /**
     * True only while setRange writes both pickers; refresh returns at once while it is set, so a
     * half-updated pair (new start, old end) is never queried.
     */
    private boolean suppressRangeEvents;

    public BundlePerformanceView() {
        setPadding(new Insets(24));
        setTop(buildHeader());

        buildTable();
        setCenter(tableView);
        BorderPane.setMargin(tableView, new Insets(16, 0, 0, 0));

        // Runs last so that the listeners and the table already exist; it yields the initial query
        // from day 1 of the current month through today.
        setThisMonth();
    }

    private VBox buildHeader() {
        Label title = new Label("Bundle Performance");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        bestSellingRadio.setToggleGroup(rankingGroup);
        profitableRadio.setToggleGroup(rankingGroup);
        // refresh checks only bestSellingRadio, so whenever it is not selected the profit ranking
        // is used.
        bestSellingRadio.setSelected(true);
        bestSellingRadio.setOnAction(e -> refresh());
        profitableRadio.setOnAction(e -> refresh());
        HBox rankingRow = new HBox(16, bestSellingRadio, profitableRadio);

        promotionalOnlyCheck.setOnAction(e -> refresh());

        fromPicker.setPrefWidth(150);
        toPicker.setPrefWidth(150);
        // These are value listeners rather than actions, so typed dates and programmatic setValue
        // calls also trigger refresh; this is why setRange needs the suppress flag.
        fromPicker.valueProperty().addListener((obs, old, val) -> refresh());
        toPicker.valueProperty().addListener((obs, old, val) -> refresh());

        Button monthButton = presetButton("This Month", this::setThisMonth);
        Button yearButton = presetButton("This Year", this::setThisYear);

        Button refreshButton = new Button();
        FontIcon refreshIcon = new FontIcon(Feather.REFRESH_CW);
        refreshIcon.setIconSize(18);
        refreshButton.setGraphic(refreshIcon);
        refreshButton.setTooltip(new Tooltip("Refresh bundle performance"));
        refreshButton.setStyle("-fx-background-color: transparent; -fx-text-fill: " + UiTheme.COLOR_ACCENT
                + "; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refresh());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox rangeRow = new HBox(10, mutedLabel("From"), fromPicker, mutedLabel("To"), toPicker,
                monthButton, yearButton, spacer, promotionalOnlyCheck, refreshButton);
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

    private void setThisMonth() {
        setRange(LocalDate.now().withDayOfMonth(1), LocalDate.now());
    }

    private void setThisYear() {
        setRange(LocalDate.now().withDayOfYear(1), LocalDate.now());
    }

    private void setRange(LocalDate from, LocalDate to) {
        // Setting the flag around both writes turns two listener firings into no-ops, and the
        // explicit refresh below then queries the finished range once.
        suppressRangeEvents = true;
        fromPicker.setValue(from);
        toPicker.setValue(to);
        suppressRangeEvents = false;
        refresh();
    }

    @SuppressWarnings("unchecked")
    private void buildTable() {
        TableColumn<BundlePerformance, String> nameCol = new TableColumn<>("Bundle");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().bundle().getName()));
        nameCol.setPrefWidth(220);

        TableColumn<BundlePerformance, String> codeCol = new TableColumn<>("Code");
        codeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().bundle().getCode()));

        TableColumn<BundlePerformance, String> typeCol = new TableColumn<>("Type");
        typeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().bundle().getBundleType().toString()));

        TableColumn<BundlePerformance, String> soldCol = new TableColumn<>("Bundles Sold");
        soldCol.setCellValueFactory(c -> new SimpleStringProperty(
                String.valueOf(c.getValue().bundlesSold())));

        TableColumn<BundlePerformance, String> revenueCol = new TableColumn<>("Revenue");
        revenueCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().revenue())));

        TableColumn<BundlePerformance, String> profitCol = new TableColumn<>("Profit");
        profitCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().profit())));

        TableColumn<BundlePerformance, String> marginCol = new TableColumn<>("Margin");
        marginCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().marginPercent() + "%"));

        // With the constrained policy the columns share the table width, so the 220 set on the
        // name column only seeds its share.
        tableView.getColumns().addAll(List.of(nameCol, codeCol, typeCol, soldCol, revenueCol, profitCol, marginCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No bundle sales in this date range."));
    }

    private void refresh() {
        // A picker is empty when the user clears it; nothing is queried then and the table keeps
        // its previous rows.
        if (suppressRangeEvents || fromPicker.getValue() == null || toPicker.getValue() == null) return;

        LocalDate from = fromPicker.getValue();
        LocalDate to = toPicker.getValue();
        if (from.isAfter(to)) {
            // Auto-correct an inverted range.
            fromPicker.setValue(to);
            toPicker.setValue(from);
            return; // the swap re-fires this listener
        }

        // Both service calls are capped at 50 rows, and the table keeps the order in which the
        // service returns them.
        List<BundlePerformance> results = bestSellingRadio.isSelected()
                ? biService.bestSellingBundles(from, to, 50)
                : biService.mostProfitableBundles(from, to, 50);

        // The filter runs after the 50-row cap, so it shows only promotional bundles that made the
        // top 50. This can leave fewer rows, or none.
        if (promotionalOnlyCheck.isSelected()) {
            results = results.stream()
                    .filter(p -> p.bundle().getBundleType() == ProductBundle.BundleType.PROMOTIONAL)
                    .toList();
        }

        // The items are replaced rather than appended to, so each refresh shows only the latest
        // query.
        tableView.setItems(FXCollections.observableArrayList(results));
    }

    private static String formatMoney(BigDecimal amount) {
        // A null amount shows as zero. Otherwise %,.0f rounds to whole units with the default
        // locale's grouping separators, so 1234567.5 becomes UGX 1,234,568 in an English locale.
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
