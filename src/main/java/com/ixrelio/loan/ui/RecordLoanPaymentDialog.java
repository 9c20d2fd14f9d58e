/*
 * Collects an amount, an installment-or-extra choice, a source account and optional notes for one
 * loan, and passes them to LoanService.recordPayment. The OK button's event filter validates first
 * and then saves, and any failure writes a message to errorLabel. The result converter returns
 * savedResult for OK, which the filter sets to true only after a successful save, and false for
 * any other button. Callers can therefore refresh only when a payment was actually stored.
 */
package com.ixrelio.loan.ui;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.loan.Loan;
import com.ixrelio.loan.LoanService;

import java.math.BigDecimal;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

/**
 * Records a payment against a loan — either a regular installment (normal
 * flow) or an extra/lump-sum. The OK button's event filter validates and
 * saves, keeping the dialog open when either step fails.
 */
public class RecordLoanPaymentDialog extends Dialog<Boolean> {

    private final LoanService loanService = SpringContextHolder.getBean(LoanService.class);

    /**
     * Supplies the id sent to the service and the title and balance text; it is only read here.
     */
    private final Loan loan;

    private final TextField amountField = new TextField();
    private final ToggleGroup typeGroup = new ToggleGroup();
    private final RadioButton installmentRadio =
            new RadioButton("Regular installment");
    private final RadioButton extraRadio =
            new RadioButton("Extra / lump-sum payment");
    private final ComboBox<CashBankTransaction.AccountType> accountBox = new ComboBox<>();
    private final TextArea notesArea = new TextArea();
    private final Label errorLabel = new Label();
    /**
     * Holds the outcome of the last save attempt on OK; it is null until OK is first pressed.
     */
    private Boolean savedResult;

    public RecordLoanPaymentDialog(Loan loan) {
        this.loan = loan;
        setTitle("Record Payment — " + loan.getBankName() + " " + loan.getLoanNumber());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(400);
        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // By the time OK closes the dialog, savedResult is true, because the filter consumed every
        // failed attempt.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? savedResult : false);

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // An event filter runs before the dialog's own OK handling, so consuming the event is what
        // keeps the dialog open.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            savedResult = trySave();
            // A failed save leaves the dialog open with the service's message shown, so the user
            // can correct and retry.
            if (savedResult == null || !savedResult) {
                event.consume();
            }
        });
    }

    private GridPane buildForm() {
        // Null amounts are shown as 0 rather than failing.
        String outstanding = safeFormat(loan.getOutstandingBalance());
        String installment = safeFormat(loan.getInstallmentAmount());
        Label balanceLabel = new Label(
                "Outstanding balance: UGX " + outstanding
                        + "   ·   Scheduled installment: UGX " + installment);
        balanceLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        balanceLabel.setWrapText(true);

        amountField.setPromptText("Amount paid");
        // Default to the normal installment amount
        amountField.setText(loan.getInstallmentAmount() != null
                ? loan.getInstallmentAmount().toPlainString() : "");

        // The toggle group makes the two choices exclusive; only extraRadio.isSelected() is sent
        // to the service.
        installmentRadio.setToggleGroup(typeGroup);
        extraRadio.setToggleGroup(typeGroup);
        installmentRadio.setSelected(true);
        HBox typeRow = new HBox(16, installmentRadio, extraRadio);

        accountBox.setItems(FXCollections.observableArrayList(CashBankTransaction.AccountType.values()));
        // The source account defaults to CASH; every AccountType value is offered.
        accountBox.setValue(CashBankTransaction.AccountType.CASH);
        accountBox.setMaxWidth(Double.MAX_VALUE);

        notesArea.setPromptText("Notes (optional)");
        notesArea.setPrefRowCount(2);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setPercentWidth(30);
        labelCol.setHgrow(Priority.NEVER);
        ColumnConstraints inputCol = new ColumnConstraints();
        inputCol.setPercentWidth(70);
        inputCol.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(labelCol, inputCol);

        int row = 0;
        // The balance line and the error row each span both columns.
        grid.add(balanceLabel, 0, row++, 2, 1);
        grid.addRow(row++, mutedLabel("Amount*"), amountField);
        grid.addRow(row++, mutedLabel("Type"), typeRow);
        grid.addRow(row++, mutedLabel("Paid from"), accountBox);
        grid.addRow(row++, mutedLabel("Notes"), notesArea);
        grid.add(errorLabel, 0, row, 2, 1);

        // Inputs are stretched to fill the 70% column.
        for (Control col : List.of(amountField, accountBox, notesArea)) {
            GridPane.setHgrow(col, Priority.ALWAYS);
            col.setMaxWidth(Double.MAX_VALUE);
        }
        return grid;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        l.setAlignment(Pos.CENTER_RIGHT);
        l.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(l, Priority.ALWAYS);
        return l;
    }

    private boolean validate() {
        errorLabel.setText("");
        try {
            // Input is trimmed and then parsed. "abc", an empty field or "1,000" throw and show
            // "Enter a valid amount.", while "0" or "-5" parse but fail the positive check.
            BigDecimal amount = new BigDecimal(amountField.getText().trim());
            if (amount.compareTo(BigDecimal.ZERO) > 0) return true;
            errorLabel.setText("Amount must be greater than zero.");
        } catch (Exception e) {
            errorLabel.setText("Enter a valid amount.");
        }
        return false;
    }

    /**
     * Parses the amount again, after validate has already accepted it. Blank notes are sent as
     * null and trimmed otherwise, and any exception from the service becomes the error text.
     */
    private Boolean trySave() {
        try {
            loanService.recordPayment(
                    loan.getId(),
                    new BigDecimal(amountField.getText().trim()),
                    extraRadio.isSelected(),
                    notesArea.getText() != null && !notesArea.getText().isBlank()
                            ? notesArea.getText().trim() : null,
                    accountBox.getValue());
            return true;
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return false;
        }
    }

    /**
     * Uses the same whole-unit grouping as LoanView.formatMoney, without the currency prefix.
     */
    private static String safeFormat(BigDecimal amount) {
        if (amount == null) return "0";
        return String.format("%,.0f", amount);
    }
}
