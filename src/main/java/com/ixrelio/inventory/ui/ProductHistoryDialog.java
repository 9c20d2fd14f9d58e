/*
 * Shows a read-only modal table of one product's stock movements, under a line giving its current
 * quantity and reorder level. The movements are fetched once from the inventory service while the
 * dialog is built and are not refreshed while it is open. Each column derives its text from a
 * StockMovement in its cell value factory. The quantity column then colours each cell by the sign
 * prefix that its own value factory added.
 */
package com.ixrelio.inventory.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.inventory.InventoryService;
import com.ixrelio.inventory.StockMovement;
import com.ixrelio.product.Product;

import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Modality;

/** Shows the stock movement history for a single product. */
public class ProductHistoryDialog extends Dialog<Void> {

    /**
     * Formats as a two-digit day, short month name and four-digit year, then 24-hour time.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");

    private final InventoryService inventoryService = SpringContextHolder.getBean(InventoryService.class);

    public ProductHistoryDialog(Product product) {
        setTitle("Stock History — " + product.getName());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        getDialogPane().setContent(buildContent(product));
        getDialogPane().setPrefWidth(640);
        getDialogPane().setPrefHeight(480);
    }

    private VBox buildContent(Product product) {
        // stripTrailingZeros followed by toPlainString turns 12.500 into 12.5 and keeps 100 as 100
        // instead of 1E+2; both quantities must be non-null.
        Label currentStock = new Label(product.getQuantityOnHand().stripTrailingZeros().toPlainString()
                + " currently in stock  ·  reorder level "
                + product.getReorderLevel().stripTrailingZeros().toPlainString());
        currentStock.setFont(Font.font("Segoe UI", 12));
        currentStock.setTextFill(Color.web("#6B7688"));

        TableView<StockMovement> table = buildTable();
        List<StockMovement> movements = inventoryService.movementsForProduct(product.getId());
        table.setItems(FXCollections.observableArrayList(movements));

        VBox box = new VBox(10, currentStock, table);
        box.setPadding(new Insets(8));
        return box;
    }

    private TableView<StockMovement> buildTable() {
        TableView<StockMovement> table = new TableView<>();

        TableColumn<StockMovement, String> dateCol = new TableColumn<>("Date");
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getMovementDate().format(DATE_FORMAT)));
        dateCol.setPrefWidth(160);

        TableColumn<StockMovement, String> typeCol = new TableColumn<>("Type");
        typeCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getMovementType().toString()));

        TableColumn<StockMovement, String> qtyCol = new TableColumn<>("Quantity");
        // Only positive quantities get a leading plus: 5.00 becomes +5, while -2.5 and 0 are shown
        // unchanged.
        qtyCol.setCellValueFactory(c -> new SimpleStringProperty(
                (c.getValue().getQuantity().signum() > 0 ? "+" : "") +
                c.getValue().getQuantity().stripTrailingZeros().toPlainString()));
        qtyCol.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String v, boolean empty) {
                super.updateItem(v, empty);
                if (empty || v == null) { setText(null); return; }
                setText(v);
                // The colour is read back from the text, so a plus shows green and anything else,
                // including zero, shows red.
                setTextFill(v.startsWith("+") ? Color.web("#27AE60") : Color.web("#EB5757"));
            }
        });

        TableColumn<StockMovement, String> referenceCol = new TableColumn<>("Reference");
        referenceCol.setCellValueFactory(c -> {
            StockMovement m = c.getValue();
            // A movement with no reference type is labelled Manual; an id of 42, when present,
            // adds " #42" after the label.
            String ref = m.getReferenceType() != null ? m.getReferenceType() : "Manual";
            if (m.getReferenceId() != null) ref += " #" + m.getReferenceId();
            return new SimpleStringProperty(ref);
        });

        TableColumn<StockMovement, String> notesCol = new TableColumn<>("Notes");
        notesCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getNotes() != null ? c.getValue().getNotes() : ""));
        notesCol.setPrefWidth(200);

        table.getColumns().addAll(List.of(dateCol, typeCol, qtyCol, referenceCol, notesCol));
        // Constrained resizing fits the columns to the table width, so the preferred widths only
        // guide the sizing.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label("No stock movements recorded for this product yet."));
        return table;
    }
}
