/*
 * Modal dialog for paying a supplier. It shows what is owed, takes an amount and a source account,
 * and calls SupplierService.recordPayment. An event filter on OK validates and saves before the
 * dialog closes, consuming the event to keep it open on bad input or a failed save. The result
 * converter then yields true only after a successful save.
 */
package com.ixrelio.supplier.ui;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierService;

import java.math.BigDecimal;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

public class PaySupplierDialog extends Dialog<Boolean> {

    /**
     * Fetched from the Spring context when the dialog is constructed.
     */
    private final SupplierService supplierService = SpringContextHolder.getBean(SupplierService.class);
    private final Supplier supplier;
    private final TextField amountField = new TextField();
    private final ComboBox<CashBankTransaction.AccountType> accountBox = new ComboBox<>();
    private final Label errorLabel = new Label();
    /**
     * Written by the OK filter and null until a save is attempted.
     */
    private Boolean savedResult;

    public PaySupplierDialog(Supplier supplier) {
        this.supplier = supplier;
        setTitle("Pay Supplier — " + supplier.getName());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(360);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Any button other than OK gives false. OK gives savedResult, which is true by then,
        // because the filter consumes OK otherwise.
        setResultConverter(btn -> btn == ButtonType.OK ? savedResult : false);

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // The filter runs before the dialog's default OK handling, so consuming the event keeps
        // the dialog open with the error shown.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            savedResult = trySave();
            if (savedResult == null || !savedResult) {
                event.consume();
            }
        });
    }

    private GridPane buildForm() {
        // %,.0f groups thousands and drops decimals, so 1234567.8 shows as 1,234,568.
        Label balanceLabel = new Label("Currently owed: UGX " +
                String.format("%,.0f", supplier.getCurrentBalance()));
        balanceLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");

        amountField.setPromptText("Amount paid");

        accountBox.setItems(FXCollections.observableArrayList(CashBankTransaction.AccountType.values()));
        // Matches the account used by recordPayment's two-argument form.
        accountBox.setValue(CashBankTransaction.AccountType.CASH);
        accountBox.setMaxWidth(Double.MAX_VALUE);

        GridPane grid = new GridPane();
        grid.setHgap(12); grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));
        grid.add(balanceLabel, 0, 0, 2, 1);
        grid.addRow(1, new Label("Amount"), amountField);
        grid.addRow(2, new Label("Paid from"), accountBox);
        grid.add(errorLabel, 0, 3, 2, 1);
        GridPane.setHgrow(amountField, Priority.ALWAYS);
        GridPane.setHgrow(accountBox, Priority.ALWAYS);
        return grid;
    }

    private boolean validate() {
        errorLabel.setText("");
        try {
            // An empty field or unparsable text lands in the catch, so "1,000" is rejected for its
            // comma, while "1e3" passes as 1000.
            BigDecimal amt = new BigDecimal(amountField.getText().trim());
            if (amt.compareTo(BigDecimal.ZERO) <= 0) {
                errorLabel.setText("Amount must be greater than zero.");
                return false;
            }
            return true;
        } catch (Exception e) {
            errorLabel.setText("Enter a valid amount.");
            return false;
        }
    }

    /**
     * Reparses the text validate already checked. Service errors such as a missing supplier or a
     * non-positive amount are shown in errorLabel, and false keeps the dialog open.
     */
    private Boolean trySave() {
        try {
            supplierService.recordPayment(supplier.getId(),
                    new BigDecimal(amountField.getText().trim()),
                    accountBox.getValue());
            return true;
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return false;
        }
    }
}
