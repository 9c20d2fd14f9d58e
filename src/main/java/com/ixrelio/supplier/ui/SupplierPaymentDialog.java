/*
 * Records a payment against one unpaid purchase from a supplier and returns true once the purchase
 * service accepts it. The constructor loads that supplier's purchases with a positive balance a
 * single time and builds the form from that list. An event filter on OK runs validate and then
 * trySave, and it keeps the dialog open unless the save succeeds. Cancel, or a failed save, makes
 * the dialog result false.
 */
package com.ixrelio.supplier.ui;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.purchase.Purchase;
import com.ixrelio.purchase.PurchaseRepository;
import com.ixrelio.purchase.PurchaseService;
import com.ixrelio.supplier.Supplier;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.util.StringConverter;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Modal dialog for recording a payment against an outstanding supplier purchase.
 */
public class SupplierPaymentDialog extends Dialog<Boolean> {

    private final PurchaseService purchaseService =
            SpringContextHolder.getBean(PurchaseService.class);
    private final PurchaseRepository purchaseRepository =
            SpringContextHolder.getBean(PurchaseRepository.class);

    private final Supplier supplier;
    /**
     * Captured once in the constructor, so balances shown and checked here are those at the moment
     * the dialog opened.
     */
    private final List<Purchase> outstandingPurchases;

    private final ComboBox<Purchase> purchaseComboBox = new ComboBox<>();
    private final Label balanceLabel = new Label();
    private final TextField amountField = new TextField();
    private final ComboBox<CashBankTransaction.AccountType> accountBox = new ComboBox<>();
    private final Label errorLabel = new Label();
    private Boolean savedResult;

    public SupplierPaymentDialog(Supplier supplier) {
        this.supplier = supplier;

        // Only purchases whose balance due is above zero are kept; fully paid ones never appear in
        // the picker.
        this.outstandingPurchases = purchaseRepository.findBySupplierId(supplier.getId())
                .stream()
                .filter(p -> p.getBalanceDue().compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.toList());

        setTitle("Pay Supplier – " + supplier.getName());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(560);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Cancel always yields false, and OK yields the value stored by the filter, which can only
        // be true because a false save blocks closing.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? savedResult : false);

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            savedResult = trySave();
            // A false result means the service threw; the dialog stays open with the error message
            // shown.
            if (savedResult == null || !savedResult) event.consume();
        });
    }

    // ------------------------------------------------------------------
    // Form
    // ------------------------------------------------------------------

    private GridPane buildForm() {
        // Purchase picker
        if (!outstandingPurchases.isEmpty()) {
            purchaseComboBox.setItems(FXCollections.observableArrayList(outstandingPurchases));
            purchaseComboBox.setConverter(new StringConverter<Purchase>() {
                @Override
                public String toString(Purchase p) {
                    if (p == null) return "";
                    // Uses the invoice number, or "Purchase #" and the id when there is none, and
                    // a grouped balance with no decimals, for example "INV-7 - Balance: UGX
                    // 1,500,000".
                    return (p.getInvoiceNumber() != null ? p.getInvoiceNumber() : "Purchase #" + p.getId())
                            + " - Balance: UGX " + String.format("%,.0f", p.getBalanceDue());
                }
                // The combo box is not made editable here, so this conversion back from text is
                // not needed.
                @Override
                public Purchase fromString(String string) { return null; }
            });
            purchaseComboBox.setMaxWidth(Double.MAX_VALUE);
            // The listener is added before selectFirst, so the first selection already fills the
            // balance label.
            purchaseComboBox.valueProperty().addListener((observable, oldValue, selected) -> {
                if (selected != null) {
                    balanceLabel.setText("Balance: UGX " + String.format("%,.0f", selected.getBalanceDue()));
                } else {
                    balanceLabel.setText("Select a purchase");
                }
            });
            purchaseComboBox.getSelectionModel().selectFirst();
        } else {
            purchaseComboBox.setPromptText("No outstanding purchases");
        }

        balanceLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        balanceLabel.setWrapText(true);
        balanceLabel.setMaxWidth(Double.MAX_VALUE);

        amountField.setPromptText("Amount to pay");

        Button fullButton = new Button("Full", new FontIcon(Feather.CHECK_CIRCLE));
        fullButton.setStyle(UiTheme.secondaryButtonStyle());
        fullButton.setOnAction(e -> {
            Purchase selected = purchaseComboBox.getValue();
            if (selected != null) {
                // toPlainString avoids exponent notation, for example 2.5E+5 becomes "250000", so
                // the amount parses back cleanly in validate.
                amountField.setText(selected.getBalanceDue().toPlainString());
            }
        });

        accountBox.setItems(FXCollections.observableArrayList(CashBankTransaction.AccountType.values()));
        // Cash is preselected, so a paying account is always chosen unless the user clears it.
        accountBox.setValue(CashBankTransaction.AccountType.CASH);
        accountBox.setMaxWidth(Double.MAX_VALUE);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        int row = 0;
        grid.addRow(row++, new Label("Purchase"), purchaseComboBox);
        grid.add(balanceLabel, 0, row++, 3, 1);
        grid.addRow(row++, new Label("Amount"), amountField);
        // row has already moved past the amount row, so row - 1 places the Full button beside the
        // amount field in the third column.
        grid.add(fullButton, 2, row - 1);
        grid.addRow(row++, new Label("Paid from"), accountBox);
        grid.add(errorLabel, 0, row, 3, 1);

        GridPane.setHgrow(balanceLabel, Priority.ALWAYS);
        GridPane.setHgrow(purchaseComboBox, Priority.ALWAYS);
        GridPane.setHgrow(amountField, Priority.ALWAYS);
        GridPane.setHgrow(accountBox, Priority.ALWAYS);

        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(15);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(60);
        ColumnConstraints col3 = new ColumnConstraints();
        col3.setPercentWidth(25);
        // The three columns share the width as 15%, 60% and 25%; the balance and error labels span
        // all three.
        grid.getColumnConstraints().setAll(col1, col2, col3);

        return grid;
    }

    // ------------------------------------------------------------------
    // Validation & save
    // ------------------------------------------------------------------

    private boolean validate() {
        errorLabel.setText("");
        // The checks run in this order, and the first failure sets the message and stops the rest.
        if (outstandingPurchases.isEmpty()) {
            errorLabel.setText("This supplier has no outstanding purchases.");
            return false;
        }
        Purchase selected = purchaseComboBox.getValue();
        if (selected == null) {
            errorLabel.setText("Please select a purchase.");
            return false;
        }
        String text = amountField.getText().trim();
        if (text.isEmpty()) {
            errorLabel.setText("Enter an amount.");
            return false;
        }
        try {
            BigDecimal amount = new BigDecimal(text);
            // For example, with a balance of 500, an amount of 0 or 600 is rejected, while 500 or
            // 250.50 passes.
            if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                errorLabel.setText("Amount must be greater than zero.");
                return false;
            }
            if (amount.compareTo(selected.getBalanceDue()) > 0) {
                errorLabel.setText("Amount cannot exceed the outstanding balance of "
                        + selected.getBalanceDue().toPlainString());
                return false;
            }
        } catch (NumberFormatException e) {
            errorLabel.setText("Invalid number format.");
            return false;
        }
        return true;
    }

    private Boolean trySave() {
        try {
            Purchase selected = purchaseComboBox.getValue();
            // validate has already parsed this same text without error, so the parse here repeats
            // its earlier result.
            BigDecimal amount = new BigDecimal(amountField.getText().trim());
            purchaseService.recordPaymentAgainstPurchase(selected.getId(), amount, accountBox.getValue());
            return true;
        } catch (Exception e) {
            // Any exception from the service shows its message, and returning false keeps the
            // dialog open.
            errorLabel.setText(e.getMessage());
            return false;
        }
    }
}
