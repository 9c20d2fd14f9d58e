/*
 * Lists recent stock movements from InventoryService in a read-only table. The constructor builds
 * a title row with a refresh button, defines the columns, then loads data once. After that,
 * refresh replaces the table items with whatever recentMovements returns; it is called by the
 * refresh button and by InventoryView. There is no search or filtering, and each cell's text is
 * derived from its row's StockMovement as it renders.
 */
package com.ixrelio.inventory.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.inventory.InventoryService;
import com.ixrelio.inventory.StockMovement;

import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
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

public class MovementHistoryView extends BorderPane {

    /**
     * Renders the day, the month abbreviation in the default locale, the year and 24-hour time,
     * matching the adjustment history view.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");

    /**
     * Fetched once per instance during field initialisation, before the constructor body runs.
     */
    private final InventoryService inventoryService =
            SpringContextHolder.getBean(InventoryService.class);

    private final TableView<StockMovement> tableView = new TableView<>();

    public MovementHistoryView() {
        setPadding(new Insets(24));
        setTop(buildHeader());
        buildTable();
        setCenter(tableView);
        BorderPane.setMargin(tableView, new Insets(16, 0, 0, 0));
        // Loads immediately, so the table already has rows before InventoryView's tab-selection
        // refreshes run.
        refresh();
    }

    private VBox buildHeader() {
        Label title = new Label("Stock Movement History");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        Button refreshButton = new Button();
        FontIcon refreshIcon = new FontIcon(Feather.REFRESH_CW);
        refreshIcon.setIconSize(18);
        refreshButton.setGraphic(refreshIcon);
        refreshButton.setTooltip(new Tooltip("Refresh movement history"));
        refreshButton.setStyle("-fx-background-color: transparent; -fx-text-fill: "
                + UiTheme.COLOR_ACCENT + "; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refresh());

        // Grows between the title and the button, which pushes the refresh button to the right
        // edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox headerRow = new HBox(title, spacer, refreshButton);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        return new VBox(16, headerRow);
    }

    private void buildTable() {
        TableColumn<StockMovement, String> dateCol = new TableColumn<>("Date");
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getMovementDate().format(DATE_FORMAT)));
        dateCol.setPrefWidth(160);

        TableColumn<StockMovement, String> productCol = new TableColumn<>("Product");
        productCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getProduct().getName()));
        productCol.setPrefWidth(200);

        TableColumn<StockMovement, String> typeCol = new TableColumn<>("Type");
        // Displays the movement type's toString value.
        typeCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getMovementType().toString()));

        TableColumn<StockMovement, String> qtyCol = new TableColumn<>("Quantity");
        // Positive quantities get a leading plus, and trailing zeros are stripped. For example,
        // 3.000 shows as +3 and -1.50 as -1.5.
        qtyCol.setCellValueFactory(c -> new SimpleStringProperty(
                (c.getValue().getQuantity().signum() > 0 ? "+" : "")
                        + c.getValue().getQuantity().stripTrailingZeros().toPlainString()));
        // Text starting with a plus is green; anything else, including zero, is red.
        qtyCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Reused cells that back empty rows must have their text cleared.
                if (empty || value == null) {
                    setText(null);
                } else {
                    setText(value);
                    setTextFill(value.startsWith("+") ? Color.web("#27AE60") : Color.web("#EB5757"));
                }
            }
        });

        TableColumn<StockMovement, String> referenceCol = new TableColumn<>("Reference");
        // A null reference type is shown as Manual.
        referenceCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getReferenceType() != null ? c.getValue().getReferenceType() : "Manual"));

        TableColumn<StockMovement, String> notesCol = new TableColumn<>("Notes");
        // Null notes show as an empty cell.
        notesCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getNotes() != null ? c.getValue().getNotes() : ""));
        notesCol.setPrefWidth(220);

        tableView.getColumns().addAll(List.of(dateCol, productCol, typeCol, qtyCol, referenceCol, notesCol));
        // Columns are fitted to the table width, so the preferred widths above act as starting
        // sizes rather than fixed ones.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No stock movements recorded yet."));
    }

    /**
     * Makes a new service call each time and installs a new observable list rather than updating
     * the old one.
     */
    public void refresh() {
        tableView.setItems(FXCollections.observableArrayList(inventoryService.recentMovements()));
    }
}
