/*
 * A modal form that records one manual IN or OUT movement on a single account through the service,
 * and yields true only if the movement was saved. An event filter on the OK button runs before the
 * dialog's own OK handling. It validates the amount, tries the save, and consumes the event on any
 * failure, so the dialog stays open and shows the error. The result converter then reads
 * savedResult, which only that filter sets.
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

public class ManualTransactionDialog extends Dialog<Boolean> {

    private final CashBankService cashBankService = SpringContextHolder.getBean(CashBankService.class);

    private final ComboBox<CashBankTransaction.AccountType> accountBox = new ComboBox<>();
    private final ComboBox<CashBankTransaction.Direction> directionBox = new ComboBox<>();
    private final TextField amountField = new TextField();
    private final TextField descriptionField = new TextField();
    private final Label errorLabel = new Label();

    /**
     * Null until OK is first pressed. After that it holds the outcome of the latest trySave, and
     * the result converter reads it when the dialog closes.
     */
    private Boolean savedResult;

    public ManualTransactionDialog() {
        setTitle("Add Cash/Bank Transaction");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(400);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // OK can only get through the filter after a successful save, so OK yields true here.
        // Cancel or closing the window yields false.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? savedResult : false);

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // Consuming the event in this filter stops the dialog's OK handling, which is what keeps
        // the dialog open after a failed check or save.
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
        accountBox.setItems(FXCollections.observableArrayList(CashBankTransaction.AccountType.values()));
        // The form starts as a CASH account with direction OUT, so the user only has to enter an
        // amount.
        accountBox.setValue(CashBankTransaction.AccountType.CASH);
        accountBox.setMaxWidth(Double.MAX_VALUE);

        directionBox.setItems(FXCollections.observableArrayList(CashBankTransaction.Direction.values()));
        directionBox.setValue(CashBankTransaction.Direction.OUT);
        directionBox.setMaxWidth(Double.MAX_VALUE);

        amountField.setPromptText("Amount");
        descriptionField.setPromptText("e.g. Owner withdrawal, deposit to bank...");

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        int row = 0;
        grid.addRow(row++, mutedLabel("Account"), accountBox);
        grid.addRow(row++, mutedLabel("Direction"), directionBox);
        grid.addRow(row++, mutedLabel("Amount*"), amountField);
        grid.addRow(row++, mutedLabel("Description"), descriptionField);
        // The error label spans both columns under the last row and starts empty.
        grid.add(errorLabel, 0, row, 2, 1);

        for (Control col : List.of(accountBox, directionBox, amountField, descriptionField)) {
            GridPane.setHgrow(col, Priority.ALWAYS);
        }
        return grid;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        return l;
    }

    /**
     * Parses the trimmed amount as a BigDecimal. "0" fails with the greater-than-zero message, and
     * "12,000" fails to parse, which shows "Enter a valid amount.". Catching Exception also covers
     * null text.
     */
    private boolean validate() {
        errorLabel.setText("");
        try {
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

    /**
     * Parses the amount again; validate has already checked it. The source type is "MANUAL" with a
     * null source id. Any exception from the service puts its message in the error label and
     * returns false, so the filter keeps the dialog open.
     */
    private Boolean trySave() {
        try {
            BigDecimal amount = new BigDecimal(amountField.getText().trim());
            // A blank description is passed to the service as null, not as an empty string.
            String description = descriptionField.getText() == null || descriptionField.getText().isBlank()
                    ? null
                    : descriptionField.getText().trim();
            if (directionBox.getValue() == CashBankTransaction.Direction.IN) {
                cashBankService.recordIn(accountBox.getValue(), amount, "MANUAL", null, description);
            } else {
                cashBankService.recordOut(accountBox.getValue(), amount, "MANUAL", null, description);
            }
            return true;
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return false;
        }
    }
}
