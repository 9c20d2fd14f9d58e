/*
 * Shows a modal form pre-filled from an existing purchase and lets the user correct its lines,
 * invoice number, amount paid, payment account and notes. The cart list of EditableLine rows backs
 * the table: lines are added from the product picker, where a repeated product is merged, then
 * edited in place or removed. Pressing OK runs an event filter that first validates and then calls
 * trySave, which sends the lines to PurchaseService.updatePurchase. If either step fails, the
 * click is consumed so the dialog stays open with the error shown; otherwise the result converter
 * returns the saved purchase.
 */
package com.ixrelio.purchase.ui;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.util.ExpressionEvaluator;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.purchase.Purchase;
import com.ixrelio.purchase.PurchaseItem;
import com.ixrelio.purchase.PurchaseService;

import java.math.BigDecimal;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.StringConverter;

/**
 * Dialog for editing a past purchase's items, invoice number and payment details.
 *
 * <p>Saving hands the corrected lines to {@link PurchaseService#updatePurchase}.
 */
public class EditPurchaseDialog extends Dialog<Purchase> {

    /**
     * Both services are looked up from the Spring context when the dialog is constructed, so the
     * context must be ready before any instance is created.
     */
    private final PurchaseService purchaseService = SpringContextHolder.getBean(PurchaseService.class);
    private final ProductService productService = SpringContextHolder.getBean(ProductService.class);
    /**
     * Source of the initial form values; its id identifies which purchase updatePurchase replaces,
     * and this dialog never modifies it.
     */
    private final Purchase original;

    /**
     * Backs the table. Edits change EditableLine fields in place, which the observable list does
     * not notice, so every in-place change is followed by an explicit cartTable.refresh().
     */
    private final ObservableList<EditableLine> cart = FXCollections.observableArrayList();
    private final TableView<EditableLine> cartTable = new TableView<>();
    private final ComboBox<Product> addProductBox = new ComboBox<>();

    private final TextField invoiceField = new TextField();
    private final TextField amountPaidField = new TextField();
    private final ComboBox<CashBankTransaction.AccountType> paymentChannelBox = new ComboBox<>();
    private final CheckBox updatePricesCheck =
            new CheckBox("Update product buying prices to match these corrected costs");
    private final TextArea notesArea = new TextArea();
    private final Label errorLabel = new Label();

    /**
     * Set by the OK filter and read by the result converter; it stays null unless updatePurchase
     * returned successfully.
     */
    private Purchase savedResult;

    public EditPurchaseDialog(Purchase purchase) {
        this.original = purchase;

        // With no invoice number, the title falls back to the purchase id.
        setTitle("Edit Purchase \u2014 " + (purchase.getInvoiceNumber() != null
                ? purchase.getInvoiceNumber() : "Purchase #" + purchase.getId()));
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        ((Button) getDialogPane().lookupButton(ButtonType.OK)).setText("Save Corrections");
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(640);
        getDialogPane().setPrefHeight(580);

        populateFromExisting();

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Cancel or closing the window gives null; OK gives whatever the filter stored, which is
        // non-null because a failed save consumes the click.
        setResultConverter(btn -> btn == ButtonType.OK ? savedResult : null);

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // A filter runs before the dialog's own OK handling, so consuming the event here is what
        // keeps the dialog open on failure; savedResult must be assigned here, before the
        // converter reads it.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            savedResult = trySave();
            if (savedResult == null) {
                event.consume();
            }
        });
    }

    private VBox buildForm() {
        Label warning = new Label("Saving reverses this purchase's original stock and ledger effects and records a corrected purchase in its place. "
                + "This is only possible while none of this stock has been sold or adjusted yet.");
        warning.setWrapText(true);
        warning.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");

        buildCartTable();

        addProductBox.setPromptText("Add a product to this purchase...");
        // The product list is loaded once, when the form is built, so products created while the
        // dialog is open do not appear.
        addProductBox.setItems(FXCollections.observableArrayList(productService.findAll()));
        addProductBox.setMaxWidth(Double.MAX_VALUE);
        addProductBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(Product p) {
                return p == null ? "" : p.getName() + "  (" + p.getCode() + ")";
            }

            @Override
            public Product fromString(String s) {
                // The box is never made editable, so it is never asked to turn typed text back
                // into a Product.
                return null;
            }
        });
        // Clearing the selection right after adding lets the same product be picked again: picking
        // it twice fires the listener twice and gives that line quantity 2.
        addProductBox.valueProperty().addListener((obs, old, val) -> {
            if (val != null) {
                addLine(val);
                addProductBox.setValue(null);
            }
        });

        invoiceField.setPromptText("Supplier invoice # (optional)");
        amountPaidField.setPromptText("Amount paid");
        paymentChannelBox.setItems(javafx.collections.FXCollections.observableArrayList(
                com.ixrelio.cashbank.CashBankTransaction.AccountType.values()));
        paymentChannelBox.setMaxWidth(Double.MAX_VALUE);
        notesArea.setPromptText("Notes (optional)");
        notesArea.setPrefRowCount(2);

        GridPane form = new GridPane();
        form.setHgap(12);
        form.setVgap(8);
        form.addRow(0, mutedLabel("Invoice #"), invoiceField);
        form.addRow(1, mutedLabel("Amount paid"), amountPaidField);
        form.addRow(2, mutedLabel("Paid from"), paymentChannelBox);
        form.addRow(3, mutedLabel("Notes"), notesArea);
        form.add(updatePricesCheck, 0, 4, 2, 1);
        GridPane.setHgrow(invoiceField, Priority.ALWAYS);
        GridPane.setHgrow(amountPaidField, Priority.ALWAYS);
        GridPane.setHgrow(paymentChannelBox, Priority.ALWAYS);
        GridPane.setHgrow(notesArea, Priority.ALWAYS);

        VBox box = new VBox(10, warning, addProductBox, cartTable, form, errorLabel);
        VBox.setVgrow(cartTable, Priority.ALWAYS);
        box.setPadding(new Insets(8));
        return box;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        return l;
    }

    @SuppressWarnings("unchecked")
    private void buildCartTable() {
        TableColumn<EditableLine, String> nameCol = new TableColumn<>("Product");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().product.getName()));
        nameCol.setPrefWidth(200);

        TableColumn<EditableLine, String> qtyCol = new TableColumn<>("Qty (base unit)");
        // Trailing zeros are stripped for display, so a stored 2.500 shows as "2.5".
        qtyCol.setCellValueFactory(c -> new SimpleStringProperty(plain(c.getValue().quantity)));
        qtyCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // The typed text goes through ExpressionEvaluator; only a positive result is kept. Zero,
        // negatives and unparsable text leave the old quantity, and the refresh puts the old value
        // back in the cell and recomputes the line total.
        qtyCol.setOnEditCommit(e -> {
            try {
                BigDecimal qty = ExpressionEvaluator.evaluate(e.getNewValue().trim());
                if (qty.compareTo(BigDecimal.ZERO) > 0) e.getRowValue().quantity = qty;
            } catch (Exception ignored) {}
            cartTable.refresh();
        });

        TableColumn<EditableLine, String> costCol = new TableColumn<>("Unit Cost");
        costCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().unitCost.toPlainString()));
        costCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // Unlike quantity, a unit cost of zero is accepted; only negative or unparsable input is
        // ignored.
        costCol.setOnEditCommit(e -> {
            try {
                BigDecimal cost = ExpressionEvaluator.evaluate(e.getNewValue().trim());
                if (cost.compareTo(BigDecimal.ZERO) >= 0) e.getRowValue().unitCost = cost;
            } catch (Exception ignored) {}
            cartTable.refresh();
        });
        costCol.setPrefWidth(140);

        TableColumn<EditableLine, String> totalCol = new TableColumn<>("Line Total");
        // The line total is recomputed from the current quantity and cost each time the cell is
        // rendered.
        totalCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().lineTotal())));

        TableColumn<EditableLine, Void> removeCol = new TableColumn<>("");
        // Each row gets a remove button; empty filler rows show no button.
        removeCol.setCellFactory(col -> new TableCell<>() {
            private final Button removeButton = new Button("✕");
            {
                removeButton.setStyle("-fx-background-color: transparent; -fx-cursor: hand;");
                removeButton.setOnAction(e -> {
                    // The row's item is read at click time because cells are reused for different
                    // rows as the table scrolls.
                    EditableLine line = getTableRow().getItem();
                    cart.remove(line);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : removeButton);
            }
        });
        removeCol.setPrefWidth(36);

        cartTable.getColumns().addAll(List.of(nameCol, qtyCol, costCol, totalCol, removeCol));
        cartTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        cartTable.setEditable(true);
        cartTable.setItems(cart);
        cartTable.setPrefHeight(240);
        cartTable.setPlaceholder(new Label("No items - add at least one product above."));
    }

    /**
     * Lines are matched by product id. A match gets one more unit and keeps its edited cost;
     * otherwise a new line is added at quantity 1 priced at the product's current buying price.
     */
    private void addLine(Product product) {
        for (EditableLine line : cart) {
            if (line.product.getId().equals(product.getId())) {
                line.quantity = line.quantity.add(BigDecimal.ONE);
                cartTable.refresh();
                return;
            }
        }
        cart.add(new EditableLine(product, BigDecimal.ONE, product.getBuyingPrice()));
    }

    /**
     * A null amount paid shows as "0" and a null payment account defaults to CASH. Items are
     * copied with their stored quantity and unit cost, not the product's current price.
     */
    private void populateFromExisting() {
        invoiceField.setText(original.getInvoiceNumber());
        amountPaidField.setText(original.getAmountPaid() != null ? original.getAmountPaid().toPlainString() : "0");
        paymentChannelBox.setValue(original.getPaymentAccount() != null ? original.getPaymentAccount()
                : com.ixrelio.cashbank.CashBankTransaction.AccountType.CASH);
        notesArea.setText(original.getNotes());

        for (PurchaseItem item : original.getItems()) {
            cart.add(new EditableLine(item.getProduct(), item.getQuantity(), item.getUnitCost()));
        }
    }

    /**
     * Stops at the first problem and shows only that message; the label is cleared first so an
     * earlier error does not linger. Line quantities and costs are not checked here because their
     * edit handlers already reject bad input.
     */
    private boolean validate() {
        errorLabel.setText("");
        if (cart.isEmpty()) {
            errorLabel.setText("Add at least one item.");
            return false;
        }
        try {
            BigDecimal paid = com.ixrelio.core.util.ExpressionEvaluator.evaluate(amountPaidField.getText().trim());
            if (paid.compareTo(BigDecimal.ZERO) < 0) {
                errorLabel.setText("Amount paid cannot be negative.");
                return false;
            }
        } catch (Exception e) {
            errorLabel.setText("Invalid amount paid: " + e.getMessage());
            return false;
        }
        if (paymentChannelBox.getValue() == null) {
            errorLabel.setText("Select which account the payment was made from.");
            return false;
        }
        return true;
    }

    /**
     * Each line becomes a request keyed by product id. Amount paid is parsed again here because
     * validate keeps only a pass or fail. A blank invoice number is sent as null, otherwise
     * trimmed. Any exception from the service is shown in the error label and null is returned,
     * which keeps the dialog open.
     */
    private Purchase trySave() {
        List<PurchaseService.PurchaseLineRequest> lines = cart.stream()
                .map(l -> new PurchaseService.PurchaseLineRequest(l.product.getId(), l.quantity, l.unitCost))
                .toList();
        try {
            BigDecimal paid = com.ixrelio.core.util.ExpressionEvaluator.evaluate(amountPaidField.getText().trim());
            return purchaseService.updatePurchase(
                    original.getId(),
                    invoiceField.getText() != null && !invoiceField.getText().isBlank() ? invoiceField.getText().trim() : null,
                    lines,
                    paid,
                    paymentChannelBox.getValue(),
                    updatePricesCheck.isSelected(),
                    notesArea.getText());
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return null;
        }
    }

    /**
     * A mutable table row: the product is fixed, while quantity and unit cost change in place
     * through the edit handlers and addLine.
     */
    private static class EditableLine {
        final Product product;
        BigDecimal quantity;
        BigDecimal unitCost;

        EditableLine(Product product, BigDecimal quantity, BigDecimal unitCost) {
            this.product = product;
            this.quantity = quantity;
            this.unitCost = unitCost;
        }

        BigDecimal lineTotal() {
            return unitCost.multiply(quantity);
        }
    }

    /**
     * Null shows as "0".
     */
    private String plain(BigDecimal value) {
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * "%,.0f" rounds to whole units and adds grouping separators from the default locale, so
     * 1234567.6 shows as "UGX 1,234,568" in an English locale.
     */
    private String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
