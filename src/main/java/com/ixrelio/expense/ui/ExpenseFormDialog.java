/*
 * Builds a modal form that either edits an Expense in place or fills a fresh one, and saves it
 * through ExpenseService before the dialog may close. Clicking OK runs validate, then trySave. If
 * either fails, the click is consumed, so the dialog stays open with a message in errorLabel. The
 * result converter hands back the instance the service returned, or null on Cancel, so a caller's
 * showAndWait yields a value only after a successful save.
 */
package com.ixrelio.expense.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.expense.Expense;
import com.ixrelio.expense.ExpenseService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

/**
 * Modal dialog for adding a new expense or editing an existing one.
 */
public class ExpenseFormDialog extends Dialog<Expense> {

    /**
     * Suggestions only; the category box is editable, so other text is accepted too.
     */
    private static final List<String> COMMON_CATEGORIES = List.of(
        "Transport", "Rent", "Utilities", "Salaries", "Repairs", "Supplies", "Other"
    );

    private final ExpenseService expenseService = SpringContextHolder.getBean(ExpenseService.class);

    private final Expense expense;
    private final ComboBox<String> categoryBox = new ComboBox<>();
    private final TextField amountField = new TextField();
    private final DatePicker datePicker = new DatePicker();
    private final ComboBox<Expense.PaymentMethod> paymentMethodBox = new ComboBox<>();
    private final TextArea descriptionArea = new TextArea();
    private final Label errorLabel = new Label();

    /**
     * Set by the OK filter before the result converter runs. It stays null if saving failed or OK
     * was never accepted.
     */
    private Expense savedResult;

    public ExpenseFormDialog(Expense existing) {
        // Edits change the caller's instance directly, so its id is kept and the service treats
        // the save as an update.
        this.expense = existing != null ? existing : new Expense();
        final boolean isEdit = (existing != null);

        setTitle(isEdit ? "Edit Expense" : "Add Expense");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(420);

        if (isEdit) {
            populateFromExisting();
        } else {
            datePicker.setValue(LocalDate.now());
        }

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Cancel or closing the dialog yields null, which makes showAndWait return an empty
        // Optional.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? savedResult : null);

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // An event filter runs before the dialog's own OK handling, so consuming the event here
        // stops the dialog from closing.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (validate()) {
                savedResult = trySave();
                if (savedResult == null) {
                    event.consume();
                }
            } else {
                event.consume();
            }
        });
    }

    private GridPane buildForm() {
        categoryBox.setItems(FXCollections.observableArrayList(COMMON_CATEGORIES));
        // Editable, so a category outside the suggestions can be typed in.
        categoryBox.setEditable(true);
        categoryBox.setMaxWidth(Double.MAX_VALUE);

        amountField.setPromptText("Amount");
        datePicker.setMaxWidth(Double.MAX_VALUE);

        paymentMethodBox.setItems(FXCollections.observableArrayList(Expense.PaymentMethod.values()));
        // Defaults to CASH for a new expense; populateFromExisting overwrites it when editing.
        paymentMethodBox.setValue(Expense.PaymentMethod.CASH);
        paymentMethodBox.setMaxWidth(Double.MAX_VALUE);

        descriptionArea.setPromptText("Description (optional)");
        descriptionArea.setPrefRowCount(3);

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
        grid.addRow(row++, mutedLabel("Category*"), categoryBox);
        grid.addRow(row++, mutedLabel("Amount*"), amountField);
        grid.addRow(row++, mutedLabel("Date*"), datePicker);
        grid.addRow(row++, mutedLabel("Payment method*"), paymentMethodBox);
        grid.addRow(row++, mutedLabel("Description"), descriptionArea);
        // The error label spans both columns, below the last input row.
        grid.add(errorLabel, 0, row, 2, 1);

        for (Control col : List.of(categoryBox, amountField, datePicker, paymentMethodBox, descriptionArea)) {
            GridPane.setHgrow(col, Priority.ALWAYS);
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

    private void populateFromExisting() {
        categoryBox.setValue(expense.getCategory());
        // toPlainString avoids exponent notation, so an amount held as 1E+3 shows as 1000 and
        // parses back cleanly.
        amountField.setText(expense.getAmount() != null ? expense.getAmount().toPlainString() : "");
        datePicker.setValue(expense.getExpenseDate());
        paymentMethodBox.setValue(expense.getPaymentMethod());
        descriptionArea.setText(expense.getDescription());
    }

    /**
     * Checks category, date, payment method and then amount, stopping at the first problem so only
     * one message shows at a time. The label is cleared first so that a fixed error disappears.
     */
    private boolean validate() {
        errorLabel.setText("");
        if (categoryBox.getValue() == null || categoryBox.getValue().isBlank()) {
            errorLabel.setText("Select or enter a category.");
            return false;
        }
        if (datePicker.getValue() == null) {
            errorLabel.setText("Select a date.");
            return false;
        }
        if (paymentMethodBox.getValue() == null) {
            errorLabel.setText("Select a payment method.");
            return false;
        }
        try {
            // Anything BigDecimal cannot parse, such as "1,000" or an empty field, lands in the
            // catch. A value like "-5" parses but fails the positive check.
            BigDecimal amount = new BigDecimal(amountField.getText().trim());
            if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                errorLabel.setText("Amount must be greater than zero.");
                return false;
            }
        } catch (Exception e) {
            errorLabel.setText("Enter a valid amount.");
            return false;
        }
        return true;
    }

    /**
     * Relies on validate having passed, so the trims and the BigDecimal parse here cannot fail.
     * Returns the service's result, or null after putting the exception message in errorLabel.
     */
    private Expense trySave() {
        String oldCategory = expense.getCategory();
        BigDecimal oldAmount = expense.getAmount();
        LocalDate oldDate = expense.getExpenseDate();
        Expense.PaymentMethod oldPaymentMethod = expense.getPaymentMethod();
        String oldDescription = expense.getDescription();
        expense.setCategory(categoryBox.getValue().trim());
        expense.setAmount(new BigDecimal(amountField.getText().trim()));
        expense.setExpenseDate(datePicker.getValue());
        expense.setPaymentMethod(paymentMethodBox.getValue());
        // A blank description is stored as null rather than an empty string: "   " becomes null
        // and " fuel " becomes "fuel".
        expense.setDescription(descriptionArea.getText() == null || descriptionArea.getText().isBlank() ? null : descriptionArea.getText().trim());

        try {
            return expenseService.save(expense);
        } catch (Exception e) {
            expense.setCategory(oldCategory);
            expense.setAmount(oldAmount);
            expense.setExpenseDate(oldDate);
            expense.setPaymentMethod(oldPaymentMethod);
            expense.setDescription(oldDescription);
            errorLabel.setText(e.getMessage());
            return null;
        }
    }
}
