/*
 * A modal form that moves an amount from one account type to another through a single service
 * transfer call. As in the manual dialog, an event filter on OK validates the form, calls the
 * service, and consumes the event on failure, so the dialog stays open and shows the reason. On
 * success the filter sets the dialog result to true. The result converter then passes that stored
 * result back for OK, and yields false for any other button.
 */
package com.ixrelio.cashbank.ui;

import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;

import java.math.BigDecimal;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

public class TransferDialog extends Dialog<Boolean> {

    private final CashBankService cashBankService = SpringContextHolder.getBean(CashBankService.class);

    private final ComboBox<CashBankTransaction.AccountType> fromBox = new ComboBox<>();
    private final ComboBox<CashBankTransaction.AccountType> toBox = new ComboBox<>();
    private final TextField amountField = new TextField();
    private final TextField descriptionField = new TextField();
    private final Label errorLabel = new Label();

    public TransferDialog() {
        setTitle("Transfer Between Accounts");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(400);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // For OK this returns the result already stored by the filter, which is true after a
        // successful transfer.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? getResult() : false);

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // The filter runs before the dialog's OK handling, so consuming the event here leaves the
        // dialog open.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            try {
                BigDecimal amount = new BigDecimal(amountField.getText().trim());
                // A blank or missing description becomes "Transfer", so the service never receives
                // an empty one.
                String desc = descriptionField.getText() == null ? "" : descriptionField.getText().trim();
                if (desc.isEmpty()) {
                    desc = "Transfer";
                }
                cashBankService.transfer(fromBox.getValue(), toBox.getValue(), amount, desc);
                setResult(true);
            } catch (Exception e) {
                // The service's message is shown with a "Transfer failed: " prefix, and the user
                // can correct the form and press OK again.
                errorLabel.setText("Transfer failed: " + e.getMessage());
                event.consume();
            }
        });
    }

    private GridPane buildForm() {
        fromBox.setItems(FXCollections.observableArrayList(CashBankTransaction.AccountType.values()));
        // The form starts from CASH to BANK, so the two accounts already pass the check in
        // validate.
        fromBox.setValue(CashBankTransaction.AccountType.CASH);
        fromBox.setMaxWidth(Double.MAX_VALUE);

        toBox.setItems(FXCollections.observableArrayList(CashBankTransaction.AccountType.values()));
        toBox.setValue(CashBankTransaction.AccountType.BANK);
        toBox.setMaxWidth(Double.MAX_VALUE);

        amountField.setPromptText("Amount");
        descriptionField.setPromptText("e.g. Deposit to bank, Withdraw cash...");

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        int row = 0;
        grid.addRow(row++, mutedLabel("From Account"), fromBox);
        grid.addRow(row++, mutedLabel("To Account"), toBox);
        grid.addRow(row++, mutedLabel("Amount*"), amountField);
        grid.addRow(row++, mutedLabel("Description"), descriptionField);
        grid.add(errorLabel, 0, row, 2, 1);

        for (Control c : List.of(fromBox, toBox, amountField, descriptionField)) {
            GridPane.setHgrow(c, Priority.ALWAYS);
        }
        return grid;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        return l;
    }

    private boolean validate() {
        errorLabel.setText("");
        // The account check runs before the amount is parsed. A same-account transfer shows only
        // this message, even when the amount is also invalid.
        if (fromBox.getValue() == toBox.getValue()) {
            errorLabel.setText("Source and destination accounts must be different.");
            return false;
        }
        try {
            // The same parsing rules as in the manual dialog apply: text that does not parse,
            // including grouped input such as "1,000", shows "Enter a valid amount.", and zero or
            // a negative value shows the greater-than-zero message.
            BigDecimal amount = new BigDecimal(amountField.getText().trim());
            if (amount.compareTo(BigDecimal.ZERO) > 0) {
                return true;
            }
            errorLabel.setText("Amount must be greater than zero.");
            return false;
        } catch (Exception e) {
            errorLabel.setText("Enter a valid amount.");
            return false;
        }
    }
}
