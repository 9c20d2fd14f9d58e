/*
 * Shows a read-only modal table of a product's purchase cost batches, loaded from
 * BatchCostingService once when the dialog is built. A summary line compares the total quantity
 * held in batches with the product's stock on hand and adds a note when they differ. Each table
 * column converts a batch field to display text, using shared helpers for plain quantities and
 * currency amounts. The remaining-quantity column greys out exhausted batches.
 */
package com.ixrelio.inventory.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.inventory.BatchCostingService;
import com.ixrelio.inventory.PurchaseBatch;
import com.ixrelio.product.Product;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;

import org.hibernate.LazyInitializationException;

public class BatchHistoryDialog extends Dialog<Void> {

    /**
     * Shows day, abbreviated month, year and 24-hour time, with a comma before the time.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");

    private final BatchCostingService batchCostingService =
            SpringContextHolder.getBean(BatchCostingService.class);

    public BatchHistoryDialog(Product product) {
        setTitle("Cost Batches — " + product.getName());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        getDialogPane().setContent(buildContent(product));
        getDialogPane().setPrefWidth(780);
        getDialogPane().setPrefHeight(460);
    }

    private VBox buildContent(Product product) {
        // The batch list is read once here, so the table does not refresh while the dialog is
        // open.
        List<PurchaseBatch> batches = batchCostingService.batchesForProduct(product.getId());

        Label title = new Label("Where this product's stock came from, and what it cost");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));
        title.setTextFill(Color.web("#1E2B3C"));

        Label summary = new Label(summaryText(product, batches));
        summary.setFont(Font.font("Segoe UI", 12));
        summary.setTextFill(Color.web("#6B7688"));
        summary.setWrapText(true);

        TableView<PurchaseBatch> table = buildTable();
        table.setItems(FXCollections.observableArrayList(batches));

        VBox box = new VBox(10, title, summary, table);
        box.setPadding(new Insets(8));
        return box;
    }

    private String summaryText(Product product, List<PurchaseBatch> batches) {
        // The batch total comes from a separate service call, not from summing the loaded list. A
        // null on-hand value counts as zero.
        BigDecimal batchTotal = batchCostingService.totalBatchQuantity(product.getId());
        BigDecimal onHand = product.getQuantityOnHand() != null
                ? product.getQuantityOnHand() : BigDecimal.ZERO;
        String base = batches.size() + " batch(es)  ·  "
                + plain(batchTotal) + " base units tracked in batches  ·  "
                + plain(onHand) + " on hand";
        // compareTo ignores scale, so 5 and 5.00 count as equal and add no difference note.
        if (batchTotal.compareTo(onHand) != 0) {
            base += "  ·  difference is pre-existing stock with no batch history, costed at the product's buying price when it's eventually sold";
        }
        return base;
    }

    private TableView<PurchaseBatch> buildTable() {
        TableView<PurchaseBatch> table = new TableView<>();

        TableColumn<PurchaseBatch, String> dateCol = new TableColumn<>("Batch Date");
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getBatchDate().format(DATE_FORMAT)));
        dateCol.setPrefWidth(150);

        TableColumn<PurchaseBatch, String> sourceCol = new TableColumn<>("Source");
        sourceCol.setCellValueFactory(c -> new SimpleStringProperty(humanize(c.getValue().getSource())));
        sourceCol.setPrefWidth(110);

        TableColumn<PurchaseBatch, String> supplierCol = new TableColumn<>("Supplier");
        // When the supplier has not been loaded and its access throws LazyInitializationException,
        // the cell shows "..." instead; a batch with no supplier shows "-".
        supplierCol.setCellValueFactory(c -> {
            PurchaseBatch batch = c.getValue();
            try {
                if (batch.getSupplier() != null) {
                    return new SimpleStringProperty(batch.getSupplier().getName());
                }
            } catch (LazyInitializationException e) {
                return new SimpleStringProperty("...");
            }
            return new SimpleStringProperty("-");
        });
        supplierCol.setPrefWidth(150);

        TableColumn<PurchaseBatch, String> originalCol = new TableColumn<>("Original Qty");
        originalCol.setCellValueFactory(c -> new SimpleStringProperty(
                plain(c.getValue().getOriginalQuantity())));

        TableColumn<PurchaseBatch, String> remainingCol = new TableColumn<>("Remaining Qty");
        remainingCol.setCellValueFactory(c -> new SimpleStringProperty(
                plain(c.getValue().getRemainingQuantity())));
        // Cells are reused as rows scroll, so empty cells must clear their text. The colour comes
        // from the row's batch rather than the cell string: exhausted batches are muted grey, all
        // others dark.
        remainingCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                    return;
                }
                setText(value);
                PurchaseBatch batch = getTableRow().getItem();
                setTextFill(batch.isExhausted()
                        ? Color.web("#6B7688")
                        : Color.web("#1E2B3C"));
            }
        });

        TableColumn<PurchaseBatch, String> unitCostCol = new TableColumn<>("Unit Cost");
        unitCostCol.setCellValueFactory(c -> new SimpleStringProperty(
                formatMoney(c.getValue().getUnitCost())));

        TableColumn<PurchaseBatch, String> valueCol = new TableColumn<>("Remaining Value");
        // Remaining value is unit cost times remaining quantity, for example 2500 × 4 = 10000,
        // which shows as "UGX 10,000.00".
        valueCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(
                c.getValue().getUnitCost().multiply(c.getValue().getRemainingQuantity()))));

        TableColumn<PurchaseBatch, String> notesCol = new TableColumn<>("Notes");
        notesCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getNotes() != null ? c.getValue().getNotes() : ""));
        notesCol.setPrefWidth(200);

        table.getColumns().addAll(List.of(dateCol, sourceCol, supplierCol, originalCol,
                remainingCol, unitCostCol, valueCol, notesCol));
        // The constrained policy shares the table width among the columns, so the preferred widths
        // act as proportions rather than fixed sizes.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPrefHeight(320);
        table.setPlaceholder(new Label("No cost batches recorded for this product yet."));
        return table;
    }

    /**
     * As a switch expression with no default, it must cover every Source constant, so adding a
     * constant means adding a label here.
     */
    private String humanize(PurchaseBatch.Source source) {
        return switch (source) {
            case PURCHASE -> "Purchase";
            case OPENING_STOCK -> "Opening Stock";
            case ADJUSTMENT -> "Adjustment";
            case RETURN -> "Return";
        };
    }

    private String plain(BigDecimal value) {
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * Always shows two decimals with grouping separators, for example 1234.5 becomes "UGX
     * 1,234.50". The separators follow the default locale, and a null amount shows "UGX 0".
     */
    private String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.2f", amount);
    }
}
