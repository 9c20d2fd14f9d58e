/*
 * Collects one new employee payment through a form, validates it, saves it through
 * EmployeePaymentService and reports through the dialog result whether the save succeeded. The OK
 * button's event filter runs validate, then trySave, and consumes the click whenever either fails,
 * so the dialog stays open with a message in errorLabel. The filter stores the save outcome in
 * savedResult, and the result converter reads that field when the dialog closes. The form defaults
 * to the current calendar month, cash payment and a linked expense, so a typical monthly payment
 * needs only an amount.
 */
package com.ixrelio.employee.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.employee.Employee;
import com.ixrelio.employee.EmployeePayment;
import com.ixrelio.employee.EmployeePaymentService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

/**
 * Small dialog for logging a new payment for an employee — the operator
 * enters the amount, period, method, notes and whether to also record a
 * Salaries expense. Validation runs before anything is persisted.
 *
 * Returns {@code true} (via the dialog result) only when the payment was
 * actually saved, so the caller can refresh its own view.
 */
public class RecordEmployeePaymentDialog extends Dialog<Boolean> {

    private final EmployeePaymentService employeePaymentService =
            SpringContextHolder.getBean(EmployeePaymentService.class);
    private final Employee employee;

    private final TextField amountField = new TextField();
    private final DatePicker periodStartPicker = new DatePicker();
    private final DatePicker periodEndPicker = new DatePicker();
    private final ComboBox<EmployeePayment.PaymentMethod> methodBox = new ComboBox<>();
    private final TextArea notesArea = new TextArea();
    private final CheckBox linkExpenseCheck =
            new CheckBox("Also record as a Salaries expense (reduces Cash/Bank balance)");
    private final Label errorLabel = new Label();
    /**
     * Null until the first OK attempt. The filter sets it before the dialog closes, so the result
     * converter never reads it unset on OK.
     */
    private Boolean savedResult;

    public RecordEmployeePaymentDialog(Employee employee) {
        this.employee = employee;
        setTitle("Record Payment — " + employee.getName());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(420);
        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Cancel and window close always give false, so the caller refreshes only after a save.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? savedResult : false);

        // Validate and save before the dialog closes; keep it open on failure
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // An event filter runs before the dialog's own OK handling, so consuming the event here
        // cancels the close.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            savedResult = trySave();
            // A failed save leaves errorLabel holding the exception message, and the still-open
            // dialog lets the operator correct it and retry.
            if (savedResult == null || !savedResult) {
                event.consume();
            }
        });
    }

    private GridPane buildForm() {
        LocalDate today = LocalDate.now();

        amountField.setPromptText("Amount paid");
        // Default period covers the whole current month, for example day 1 to day 30 in a 30-day
        // month, and lengthOfMonth also handles leap-year February.
        periodStartPicker.setValue(today.withDayOfMonth(1));
        periodEndPicker.setValue(today.withDayOfMonth(today.lengthOfMonth()));
        periodStartPicker.setMaxWidth(Double.MAX_VALUE);
        periodEndPicker.setMaxWidth(Double.MAX_VALUE);

        methodBox.setItems(FXCollections.observableArrayList(EmployeePayment.PaymentMethod.values()));
        methodBox.setValue(EmployeePayment.PaymentMethod.CASH);
        methodBox.setMaxWidth(Double.MAX_VALUE);

        notesArea.setPromptText("e.g. July salary + transport allowance (optional)");
        notesArea.setPrefRowCount(2);

        // Ticked by default, so trySave asks for an expense record unless the operator clears it.
        linkExpenseCheck.setSelected(true);
        linkExpenseCheck.setWrapText(true);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        // The row counter keeps the labels and fields aligned if a row is inserted or removed; the
        // checkbox and error label span both columns.
        int row = 0;
        grid.addRow(row++, mutedLabel("Amount*"), amountField);
        grid.addRow(row++, mutedLabel("Period start"), periodStartPicker);
        grid.addRow(row++, mutedLabel("Period end"), periodEndPicker);
        grid.addRow(row++, mutedLabel("Payment method*"), methodBox);
        grid.addRow(row++, mutedLabel("Notes"), notesArea);
        grid.add(linkExpenseCheck, 0, row++, 2, 1);
        grid.add(errorLabel, 0, row, 2, 1);

        for (Control col : List.of(
                amountField, periodStartPicker, periodEndPicker, methodBox, notesArea)) {
            GridPane.setHgrow(col, Priority.ALWAYS);
        }
        return grid;
    }

    private Label mutedLabel(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        return label;
    }

    private boolean validate() {
        // Clearing first means a message from an earlier attempt never stays next to input that is
        // now valid.
        errorLabel.setText("");
        try {
            // Empty text, letters and grouped input such as "1,000" all fail to parse and fall to
            // the catch below. Values like "1e3" or "1500.50" parse and pass.
            BigDecimal amount = new BigDecimal(amountField.getText().trim());
            if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                errorLabel.setText("Amount must be greater than zero.");
                return false;
            }
        }
        catch (Exception e) {
            errorLabel.setText("Enter a valid amount.");
            return false;
        }
        // Checked only when both dates are set, so either may be left empty. Equal dates pass
        // because isAfter is strict.
        if (periodStartPicker.getValue() != null && periodEndPicker.getValue() != null
                && periodStartPicker.getValue().isAfter(periodEndPicker.getValue())) {
            errorLabel.setText("Period start must be before the period end.");
            return false;
        }
        if (methodBox.getValue() == null) {
            errorLabel.setText("Select a payment method.");
            return false;
        }
        return true;
    }

    /** Returns true when saved, false when rejected/failed. */
    private Boolean trySave() {
        try {
            // Re-parses the amount that validate has already accepted, so the parse cannot fail
            // here. Notes that are empty or only whitespace are sent as null, otherwise trimmed.
            employeePaymentService.recordPayment(
                    employee.getId(),
                    new BigDecimal(amountField.getText().trim()),
                    periodStartPicker.getValue(),
                    periodEndPicker.getValue(),
                    methodBox.getValue(),
                    notesArea.getText() == null || notesArea.getText().isBlank() ? null : notesArea.getText().trim(),
                    linkExpenseCheck.isSelected());
            return true;
        }
        catch (Exception e) {
            // Any exception from the service, including rejections, is shown as its message and
            // reported as false, which keeps the dialog open.
            errorLabel.setText(e.getMessage());
            return false;
        }
    }
}
