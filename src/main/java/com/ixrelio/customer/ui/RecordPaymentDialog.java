/*
 * Collects a repayment amount and receiving account for one customer and saves it through the
 * customer service before the dialog may close. The OK button's event filter runs validation and
 * then the save, and either failure consumes the event so the dialog stays open with the reason
 * shown in the error label. The result converter then reports true only after a successful save,
 * and false on cancel.
 */
package com.ixrelio.customer.ui;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerService;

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

/**
 * Modal dialog for recording a customer repayment: an amount and the
 * account it is received into.
 */
public class RecordPaymentDialog extends Dialog<Boolean> {

    /**
     * Looked up from the Spring context when the dialog is constructed, so the context must
     * already be running.
     */
    private final CustomerService customerService = SpringContextHolder.getBean(CustomerService.class);

    private final Customer customer;
    private final TextField amountField = new TextField();
    private final ComboBox<CashBankTransaction.AccountType> accountBox = new ComboBox<>();
    private final Label errorLabel = new Label();

    /**
     * Set only by the OK filter and stays null until a save is attempted.
     */
    private Boolean savedResult;

    public RecordPaymentDialog(Customer customer) {
        this.customer = customer;

        setTitle("Record Payment — " + customer.getName());
        initModality(Modality.APPLICATION_MODAL);

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(360);
        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Cancel or closing the window yields false; OK only gets this far once the filter let it
        // through, when savedResult is true.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? savedResult : false);

        // Keep the dialog open unless the input is valid and the payment was saved.
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        okButton.addEventFilter(ActionEvent.ACTION, (ActionEvent event) -> {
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
        Label balanceLabel = new Label("Current balance owed: UGX "
                + String.format("%,.0f", customer.getCurrentBalance()));
        balanceLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");

        amountField.setPromptText("Amount received");
        accountBox.setItems(FXCollections.observableArrayList(CashBankTransaction.AccountType.values()));
        // Preselecting CASH means the save receives an account even if the user never touches the
        // box.
        accountBox.setValue(CashBankTransaction.AccountType.CASH);
        accountBox.setMaxWidth(Double.MAX_VALUE);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        grid.add(balanceLabel, 0, 0, 2, 1);
        grid.addRow(1, new Label("Amount"), amountField);
        grid.addRow(2, new Label("Received into"), accountBox);
        grid.add(errorLabel, 0, 3, 2, 1);

        GridPane.setHgrow(amountField, Priority.ALWAYS);
        GridPane.setHgrow(accountBox, Priority.ALWAYS);
        return grid;
    }

    private boolean validate() {
        // Clears any earlier message so a stale error is not left showing after a correction.
        errorLabel.setText("");
        try {
            // Blank or non-numeric text such as "1,000" throws, and the catch below reports it as
            // an invalid amount.
            BigDecimal amount = new BigDecimal(amountField.getText().trim());
            // compareTo ignores scale, so "0.00" is rejected just like "0".
            if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                errorLabel.setText("Amount must be greater than zero.");
                return false;
            }
            return true;
        } catch (Exception e) {
            errorLabel.setText("Enter a valid amount.");
            return false;
        }
    }

    private Boolean trySave() {
        try {
            // The amount is parsed again from the field; validate has already shown that it parses
            // and is positive.
            customerService.recordPayment(customer.getId(),
                    new BigDecimal(amountField.getText().trim()),
                    accountBox.getValue());
            return true;
        } catch (Exception e) {
            // The service's failure message is shown, and returning false keeps the dialog open
            // for a retry.
            errorLabel.setText(e.getMessage());
            return false;
        }
    }
}
