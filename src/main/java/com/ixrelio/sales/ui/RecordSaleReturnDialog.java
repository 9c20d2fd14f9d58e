/*
 * Modal dialog for returning items from one sale. It loads the sale's returnable lines from
 * SaleReturnService, shows those with something left to return in an editable table, and collects
 * a return quantity for each row along with a reason, notes and a refund account. The OK button,
 * relabelled Process Return, runs validate and then trySave inside an action filter; any failure
 * writes to errorLabel and consumes the event so the dialog stays open. Only a successful
 * createReturn lets OK close it with true; other buttons yield false.
 */
package com.ixrelio.sales.ui;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.util.ExpressionEvaluator;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleReturnService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

/**
 * Dialog for recording a sale return: the cashier enters how much of each sold item the
 * customer is bringing back, and the dialog's result indicates whether the return was
 * successfully processed.
 */
public class RecordSaleReturnDialog extends Dialog<Boolean> {

    /**
     * Resolved from the Spring context at construction; used both to load returnable lines and to
     * create the return.
     */
    private final SaleReturnService saleReturnService = SpringContextHolder.getBean(SaleReturnService.class);

    private final Sale sale;
    /**
     * The table is given an observable copy of this list, but both hold the same ReturnRow
     * objects, so quantities edited in the table are seen here by validate and trySave.
     */
    private final List<ReturnRow> rows = new ArrayList<>();

    private final TableView<ReturnRow> table = new TableView<>();
    private final TextField reasonField = new TextField();
    private final TextArea notesArea = new TextArea();
    private final ComboBox<CashBankTransaction.AccountType> refundAccountBox = new ComboBox<>();
    private final Label errorLabel = new Label();
    /**
     * Null until an OK attempt reaches trySave; after that it is true only if createReturn
     * succeeded.
     */
    private Boolean savedResult;

    public RecordSaleReturnDialog(Sale sale) {
        this.sale = sale;
        setTitle("Record Return — " + sale.getSaleNumber());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) getDialogPane().lookupButton(ButtonType.OK)).setText("Process Return");
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(620);
        getDialogPane().setPrefHeight(480);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Any button other than OK maps to false, and OK only closes after a successful save, so
        // callers always get a non-null Boolean.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? savedResult : false);

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            savedResult = trySave();
            // A failed save keeps the dialog open with the service's message shown, so the user
            // can adjust the quantities and retry.
            if (savedResult == null || !savedResult) {
                event.consume();
            }
        });
    }

    private VBox buildForm() {
        Label info = new Label("Enter the quantity being returned for each item. Leave at 0 for anything not returned.");
        info.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        info.setWrapText(true);

        buildTable();
        loadRows();

        reasonField.setPromptText("Reason (e.g. wrong item, faulty, customer changed mind)");
        notesArea.setPromptText("Additional notes (optional)");
        notesArea.setPrefRowCount(2);

        refundAccountBox.setItems(FXCollections.observableArrayList(CashBankTransaction.AccountType.values()));
        // Defaults to CASH so an account is always preselected; any other AccountType value can be
        // chosen.
        refundAccountBox.setValue(CashBankTransaction.AccountType.CASH);
        refundAccountBox.setMaxWidth(Double.MAX_VALUE);

        GridPane form = new GridPane();
        form.setHgap(12);
        form.setVgap(8);
        form.addRow(0, mutedLabel("Reason"), reasonField);
        form.addRow(1, mutedLabel("Refund via"), refundAccountBox);
        form.addRow(2, mutedLabel("Notes"), notesArea);
        GridPane.setHgrow(reasonField, Priority.ALWAYS);
        GridPane.setHgrow(refundAccountBox, Priority.ALWAYS);
        GridPane.setHgrow(notesArea, Priority.ALWAYS);

        HBox refundHint = new HBox(mutedLabel("If this customer still owes a balance on this sale, the refund is applied to that balance first; any remainder is paid out from the account chosen above."));
        // The HBox holds only the hint label, so this cast reaches that label to let the long hint
        // wrap.
        refundHint.getChildren().forEach(l -> ((Label) l).setWrapText(true));

        VBox box = new VBox(12, info, table, form, refundHint, errorLabel);
        box.setPadding(new Insets(16, 8, 8, 8));
        VBox.setVgrow(table, Priority.ALWAYS);
        return box;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        return l;
    }

    private void buildTable() {
        TableColumn<ReturnRow, String> nameCol = new TableColumn<>("Product");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().line.saleItem().getProduct().getName()));
        nameCol.setPrefWidth(180);

        TableColumn<ReturnRow, String> soldCol = new TableColumn<>("Sold Qty");
        soldCol.setCellValueFactory(c -> new SimpleStringProperty(plain(c.getValue().line.saleItem().getQuantity())));

        TableColumn<ReturnRow, String> returnableCol = new TableColumn<>("Returnable");
        returnableCol.setCellValueFactory(c -> new SimpleStringProperty(plain(c.getValue().line.returnable())));

        TableColumn<ReturnRow, String> returnQtyCol = new TableColumn<>("Return Qty");
        // The cell text is rebuilt from returnQuantity each time, which is why the commit handler
        // refreshes the table after changing it.
        returnQtyCol.setCellValueFactory(c -> new SimpleStringProperty(plain(c.getValue().returnQuantity)));
        returnQtyCol.setCellFactory(TextFieldTableCell.forTableColumn());
        returnQtyCol.setOnEditCommit(event -> {
            try {
                // The evaluated value is stored without range checks; negative or excessive
                // quantities are caught later by validate.
                BigDecimal qty = ExpressionEvaluator.evaluate(event.getNewValue().trim());
                event.getRowValue().returnQuantity = qty;
            } catch (Exception ignored) {
                // Edits that don't parse as a number are simply ignored; the row keeps its prior value.
            }
            // Refreshes even when parsing failed, so the cell goes back to showing the row's
            // stored quantity instead of the rejected text.
            table.refresh();
        });
        returnQtyCol.setPrefWidth(110);

        table.getColumns().addAll(List.of(nameCol, soldCol, returnableCol, returnQtyCol));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setEditable(true);
        table.setPrefHeight(220);
        table.setPlaceholder(new Label("Nothing left to return on this sale."));
    }

    private void loadRows() {
        rows.clear();
        for (SaleReturnService.ReturnableLine line : saleReturnService.returnableLines(sale.getId())) {
            // Lines with nothing left to return, for example ones already fully returned, are left
            // out of the table and so can never be part of a request.
            if (line.returnable().compareTo(BigDecimal.ZERO) > 0) {
                rows.add(new ReturnRow(line));
            }
        }
        table.setItems(FXCollections.observableArrayList(rows));
    }

    /** Returns false (and sets errorLabel) if no quantity is entered, any quantity is negative, or any exceeds what's returnable. */
    private boolean validate() {
        errorLabel.setText("");
        boolean anySelected = false;
        for (ReturnRow row : rows) {
            // Rows are checked in table order and the first problem stops the check, so only one
            // message shows at a time.
            if (row.returnQuantity.compareTo(BigDecimal.ZERO) < 0) {
                errorLabel.setText("Return quantity cannot be negative.");
                return false;
            }
            // With 3 returnable, entering 4 fails here with a message naming the product, while
            // exactly 3 is allowed.
            if (row.returnQuantity.compareTo(row.line.returnable()) > 0) {
                errorLabel.setText("Cannot return more than " + plain(row.line.returnable())
                        + " of " + row.line.saleItem().getProduct().getName() + ".");
                return false;
            }
            if (row.returnQuantity.compareTo(BigDecimal.ZERO) > 0) {
                anySelected = true;
            }
        }
        // Rows that are all zero are rejected even though each one is valid on its own.
        if (!anySelected) {
            errorLabel.setText("Enter a return quantity for at least one item.");
            return false;
        }
        return true;
    }

    private Boolean trySave() {
        // Only rows with a positive quantity become requests, keyed by sale item id; rows holding
        // 0, 2 and 0 send a single request for 2.
        List<SaleReturnService.ReturnLineRequest> lines = rows.stream()
                .filter(r -> r.returnQuantity.compareTo(BigDecimal.ZERO) > 0)
                .map(r -> new SaleReturnService.ReturnLineRequest(r.line.saleItem().getId(), r.returnQuantity))
                .toList();
        try {
            saleReturnService.createReturn(
                    sale.getId(),
                    lines,
                    reasonField.getText() == null || reasonField.getText().isBlank() ? null : reasonField.getText().trim(),
                    notesArea.getText() == null || notesArea.getText().isBlank() ? null : notesArea.getText().trim(),
                    refundAccountBox.getValue()
            );
            return true;
        } catch (Exception ex) {
            errorLabel.setText(ex.getMessage());
            return false;
        }
    }

    private String plain(BigDecimal value) {
        // Null shows as 0, and toPlainString avoids exponent form after stripping, so 10.00 shows
        // as 10 and 2.500 as 2.5.
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /** Mutable row state for the editable table; separate from the {@link SaleReturnService.ReturnableLine}. */
    private static class ReturnRow {
        final SaleReturnService.ReturnableLine line;
        /**
         * Starts at zero, so an untouched row passes validation and is left out of the save
         * request.
         */
        BigDecimal returnQuantity = BigDecimal.ZERO;

        ReturnRow(SaleReturnService.ReturnableLine line) {
            this.line = line;
        }
    }
}
