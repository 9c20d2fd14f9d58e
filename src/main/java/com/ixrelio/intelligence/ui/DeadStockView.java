/*
 * Lists products the intelligence service reports as unsold for at least a chosen number of days,
 * along with the total stock value they hold. The threshold box drives refresh, which fetches the
 * matching items, fills the table and sums their stock values into the header label. The
 * constructor builds the header and table before calling refresh once. The box's default is set
 * before its listener is attached, so that first load isn't repeated.
 */
package com.ixrelio.intelligence.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.intelligence.BusinessIntelligenceService;

import java.math.BigDecimal;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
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
import javafx.util.StringConverter;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Products with no sales in the last N days. Surfaces
 * dead/slow-moving inventory with its total value tied up in stock.
 */
public class DeadStockView extends BorderPane {

    private final BusinessIntelligenceService biService =
            SpringContextHolder.getBean(BusinessIntelligenceService.class);

    /**
     * Offers fixed day counts; the chosen value is passed straight to deadStock as the threshold.
     */
    private final ComboBox<Integer> thresholdBox = new ComboBox<>();
    private final TableView<BusinessIntelligenceService.DeadStockItem> tableView = new TableView<>();
    /**
     * Lives in the header row, not under the table, and is rewritten on every refresh.
     */
    private final Label totalValueLabel = new Label();

    public DeadStockView() {
        setPadding(new Insets(24));

        setTop(buildHeader());
        buildTable();
        setCenter(tableView);
        BorderPane.setMargin(tableView, new Insets(16, 0, 0, 0));

        // This is the only initial load. The default of 90 is set before the listener is attached,
        // so choosing it doesn't reload on its own.
        refresh();
    }

    private VBox buildHeader() {
        Label title = new Label("Dead & Slow-Moving Stock");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        thresholdBox.setItems(FXCollections.observableArrayList(30, 60, 90, 180, 365));
        thresholdBox.setValue(90);
        // The box isn't made editable here, so only toString matters for display; for example, 90
        // shows as "No sale in 90 days", and null shows as an empty string.
        thresholdBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(Integer days) {
                return days == null ? "" : "No sale in " + days + " days";
            }
            @Override
            public Integer fromString(String s) { return null; }
        });
        thresholdBox.valueProperty().addListener((o, a, b) -> refresh());

        totalValueLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 16));
        totalValueLabel.setTextFill(Color.web("#EB5757"));

        Button refreshButton = new Button();
        FontIcon refreshIcon = new FontIcon(Feather.REFRESH_CW);
        refreshIcon.setIconSize(18);
        refreshButton.setGraphic(refreshIcon);
        refreshButton.setTooltip(new Tooltip("Refresh dead stock list"));
        refreshButton.setStyle("-fx-background-color: transparent; -fx-text-fill: "
                + UiTheme.COLOR_ACCENT + "; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refresh());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox row = new HBox(16, mutedLabel("Show products with:"), thresholdBox, spacer,
                totalValueLabel, refreshButton);
        row.setAlignment(Pos.CENTER_LEFT);

        return new VBox(14, title, row);
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setTextFill(Color.web("#6B7688"));
        l.setFont(Font.font("Segoe UI", 12));
        return l;
    }

    private void buildTable() {
        TableColumn<BusinessIntelligenceService.DeadStockItem, String> nameCol = new TableColumn<>("Product");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().product().getName()));
        nameCol.setPrefWidth(220);

        TableColumn<BusinessIntelligenceService.DeadStockItem, String> codeCol = new TableColumn<>("Code");
        codeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().product().getCode()));

        TableColumn<BusinessIntelligenceService.DeadStockItem, String> qtyCol = new TableColumn<>("Qty on Hand");
        // Formatted through plain, so a null quantity shows as "0" and trailing zeros are dropped.
        qtyCol.setCellValueFactory(c -> new SimpleStringProperty(
                plain(c.getValue().product().getQuantityOnHand())));

        TableColumn<BusinessIntelligenceService.DeadStockItem, String> lastSaleCol = new TableColumn<>("Last Sale");
        // Items flagged neverSold show "Never sold" instead of a day count; others read like "45
        // days ago".
        lastSaleCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().neverSold()
                        ? "Never sold"
                        : c.getValue().daysSinceLastSale() + " days ago"));

        TableColumn<BusinessIntelligenceService.DeadStockItem, String> valueCol = new TableColumn<>("Stock Value Tied Up");
        valueCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().stockValue())));

        tableView.getColumns().addAll(List.of(nameCol, codeCol, qtyCol, lastSaleCol, valueCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("Nothing looks dead or slow-moving at this threshold."));
    }

    private void refresh() {
        // Unboxes the selected day count, relying on buildHeader having given the box a value
        // before the first call.
        int threshold = thresholdBox.getValue();
        List<BusinessIntelligenceService.DeadStockItem> results = biService.deadStock(threshold);
        tableView.setItems(FXCollections.observableArrayList(results));

        // The sum starts from zero, so an empty result gives "UGX 0 tied up in dead stock".
        BigDecimal total = results.stream()
                .map(BusinessIntelligenceService.DeadStockItem::stockValue)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        totalValueLabel.setText(formatMoney(total) + " tied up in dead stock");
    }

    /**
     * Uses the same rounding as the ranking view; for example, 80500.49 shows as "UGX 80,500".
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }

    /**
     * For example, 12.500 shows as "12.5" and 100.00 as "100". toPlainString keeps the stripped
     * value from printing as "1E+2", and null shows as "0".
     */
    private static String plain(BigDecimal value) {
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }
}
