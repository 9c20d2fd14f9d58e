/*
 * Collects a loan's details in a modal form and saves them through LoanService when OK is pressed.
 * A new loan and a fully editable loan are rebuilt from every field and passed to create or
 * updateFull. A loan the service reports as not fully editable opens with its core fields disabled
 * and saves through updateDetails. Each edit to principal, rate, term, frequency or start date
 * reruns updatePreview, which can fill in and disable the installment field. Pressing OK runs
 * validate and then trySave, and the dialog stays open unless both succeed.
 */
package com.ixrelio.loan.ui;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.loan.Loan;
import com.ixrelio.loan.LoanService;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

/**
 * Dialog for creating or editing a loan.
 *
 * - If a positive interest rate AND a term are both given, the total repayable is computed by
 *   the loan service and the installment is derived from it (total repayable ÷ loan term, in
 *   months) instead of being entered by hand.
 * - When an existing loan is not fully editable, the loan number, principal, term, frequency,
 *   installment, start date and disbursement account are locked; the bank name, account number,
 *   interest rate, maturity date and notes remain editable.
 */
public class LoanFormDialog extends Dialog<Loan> {

    /**
     * Taken from the Spring context when the dialog is built, so the context must already be
     * running before any constructor is called.
     */
    private final LoanService loanService = SpringContextHolder.getBean(LoanService.class);
    private final Loan existingLoan;
    /**
     * True when an existing loan was passed in; it chooses the title, the population of fields and
     * updateFull over create.
     */
    private final boolean isEdit;
    /**
     * Fixed once in the constructor; it decides which fields buildForm disables and which service
     * call trySave makes.
     */
    private final boolean locked;

    private final TextField bankNameField = new TextField();
    private final TextField accountNumberField = new TextField();
    private final TextField loanNumberField = new TextField();
    private final TextField principalField = new TextField();
    private final TextField interestRateField = new TextField();
    private final TextField loanTermField = new TextField();
    private final ComboBox<Loan.PaymentFrequency> frequencyBox = new ComboBox<>();
    private final TextField installmentField = new TextField();
    private final DatePicker startDatePicker = new DatePicker();
    private final DatePicker maturityDatePicker = new DatePicker();
    private final TextArea notesArea = new TextArea();
    private final Label totalRepayablePreviewLabel = new Label();
    private final Label lockedNoticeLabel = new Label();
    private final Label errorLabel = new Label();
    private final ComboBox<CashBankTransaction.AccountType> disbursementAccountBox = new ComboBox<>();

    /**
     * Set by the OK filter from trySave's return value and handed back by the result converter; it
     * stays null until a save succeeds.
     */
    private Loan savedResult;

    /**
     * Opens the dialog for a new loan.
     */
    public LoanFormDialog() {
        this(null);
    }

    public LoanFormDialog(Loan existing) {
        this.existingLoan = existing;
        this.isEdit = existing != null;
        // The && short-circuit means existing.getId() is only called when a loan was passed, so
        // the null case never dereferences it.
        this.locked = isEdit && !loanService.isFullyEditable(existing.getId());

        setTitle(isEdit ? "Edit Loan" : "Add Loan");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // buildForm must run before populateFromExisting, because it registers the text listeners
        // and applies the locks that populating relies on.
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(540);

        // Setting principal, rate and term here fires the listeners from buildForm, so the preview
        // already reflects the stored values.
        if (isEdit) populateFromExisting();
        // Needed for a new loan, where no text change has fired a listener yet; for a locked loan
        // it only clears the preview label.
        updatePreview();

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Cancel and closing the window give null; OK gives whatever the last successful save
        // returned.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? savedResult : null);

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // An event filter runs before the dialog's own OK handling, so consuming the event keeps
        // the dialog open with the error label showing.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            // A null here means the service threw; trySave has already put the message in the
            // error label.
            savedResult = trySave();
            if (savedResult == null) {
                event.consume();
            }
        });
    }

    /**
     * Configures every control, applies the locks, and lays the controls out in a two-column grid
     * inside a scroll pane.
     */
    private ScrollPane buildForm() {
        bankNameField.setPromptText("e.g. Stanbic Bank");
        accountNumberField.setPromptText("Optional");
        loanNumberField.setPromptText("e.g. LN-2026-001");
        principalField.setPromptText("Amount borrowed");
        interestRateField.setPromptText("Annual %, optional - e.g. 18.5");
        loanTermField.setPromptText("Months - required if interest rate is set");
        frequencyBox.setItems(FXCollections.observableArrayList(Loan.PaymentFrequency.values()));
        frequencyBox.setValue(Loan.PaymentFrequency.MONTHLY);
        frequencyBox.setMaxWidth(Double.MAX_VALUE);
        installmentField.setPromptText("Scheduled installment amount");
        startDatePicker.setValue(LocalDate.now());
        startDatePicker.setMaxWidth(Double.MAX_VALUE);
        maturityDatePicker.setMaxWidth(Double.MAX_VALUE);
        notesArea.setPromptText("Notes (optional)");
        notesArea.setPrefRowCount(2);
        disbursementAccountBox.setItems(FXCollections.observableArrayList(CashBankTransaction.AccountType.values()));
        disbursementAccountBox.setValue(CashBankTransaction.AccountType.CASH);
        disbursementAccountBox.setMaxWidth(Double.MAX_VALUE);

        totalRepayablePreviewLabel.setStyle("-fx-text-fill: " + UiTheme.COLOR_ACCENT + "; -fx-font-size: 12px; -fx-font-weight: bold;");
        totalRepayablePreviewLabel.setWrapText(true);

        // Any keystroke in these three fields recomputes the preview, including partial input that
        // does not parse yet, and so does a new frequency or start date.
        principalField.textProperty().addListener((obs, old, val) -> updatePreview());
        interestRateField.textProperty().addListener((obs, old, val) -> updatePreview());
        loanTermField.textProperty().addListener((obs, old, val) -> updatePreview());
        frequencyBox.valueProperty().addListener((obs, old, val) -> updatePreview());
        startDatePicker.valueProperty().addListener((obs, old, val) -> updatePreview());

        if (locked) {
            // Core terms of a loan that is no longer fully editable.
            loanNumberField.setDisable(true);
            principalField.setDisable(true);
            loanTermField.setDisable(true);
            frequencyBox.setDisable(true);
            installmentField.setDisable(true);
            startDatePicker.setDisable(true);

            // The disbursement account is locked as well.
            disbursementAccountBox.setDisable(true);

            lockedNoticeLabel.setText("This loan already has payments recorded against it, so the loan number, principal, term, frequency, installment, start date, and disbursement account are locked. You can still fix the bank, account number, interest rate (for reference), maturity date, and notes below.");
            lockedNoticeLabel.setWrapText(true);
            lockedNoticeLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");
        }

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

        // The running row index puts the locked notice on row 0 only when it exists and shifts
        // every later row down by one.
        int row = 0;
        if (locked) {
            grid.add(lockedNoticeLabel, 0, row++, 2, 1);
        }
        grid.addRow(row++, label("Bank*"), bankNameField);
        grid.addRow(row++, label("Account #"), accountNumberField);
        grid.addRow(row++, label("Loan #*"), loanNumberField);
        grid.addRow(row++, label("Principal*"), principalField);
        grid.addRow(row++, label("Interest rate %"), interestRateField);
        grid.addRow(row++, label("Term (months)"), loanTermField);
        grid.addRow(row++, label("Payment frequency*"), frequencyBox);
        grid.addRow(row++, label("Installment amount*"), installmentField);
        grid.addRow(row++, label("Disburse to*"), disbursementAccountBox);
        // Spans both columns so the long preview sentence is not squeezed into the 30% label
        // column.
        grid.add(totalRepayablePreviewLabel, 0, row++, 2, 1);
        grid.addRow(row++, label("Start date*"), startDatePicker);
        grid.addRow(row++, label("Maturity date"), maturityDatePicker);
        grid.addRow(row++, label("Notes"), notesArea);
        // The last row uses row without ++, because nothing is placed after the error label.
        grid.add(errorLabel, 0, row, 2, 1);

        // Lets every input fill the 70% column instead of staying at its preferred width.
        for (Control col : List.of(bankNameField, accountNumberField, loanNumberField, principalField,
                interestRateField, loanTermField, frequencyBox, installmentField, disbursementAccountBox,
                startDatePicker, maturityDatePicker, notesArea)) {
            GridPane.setHgrow(col, Priority.ALWAYS);
            col.setMaxWidth(Double.MAX_VALUE);
        }

        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        // The extra 40 pixels leave room for the locked notice row.
        scroll.setPrefHeight(locked ? 560 : 520);
        return scroll;
    }

    /**
     * Right-aligned text only shows against the input when the label is allowed to stretch, hence
     * the unlimited max width.
     */
    private Label label(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #1E2B3C; -fx-font-size: 13px;");
        l.setAlignment(Pos.CENTER_RIGHT);
        l.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(l, Priority.ALWAYS);
        return l;
    }

    /**
     * Shows what the installment will work out to whenever a positive interest rate and a term
     * are both filled in. Does nothing for a locked loan.
     */
    private void updatePreview() {
        // The early return matters: the else branch below would re-enable the installment field
        // that buildForm disabled for a locked loan.
        if (locked) {
            totalRepayablePreviewLabel.setText("");
            return;
        }
        BigDecimal principal = parseOrNull(principalField.getText());
        BigDecimal rate = parseOrNull(interestRateField.getText());
        Integer term = parseIntOrNull(loanTermField.getText());
        // A zero rate falls through to manual entry, the same rule validate uses through
        // hasInterest.
        if (principal != null && rate != null && rate.compareTo(BigDecimal.ZERO) > 0
                && term != null && term > 0) {
            BigDecimal totalRepayable = loanService.computeTotalRepayable(principal, rate, term);
            // Split over the installments the frequency fits in the term, as the service does, and
            // rounded to cents with HALF_UP; for example, if the service returned 1180000 for a
            // 12-month term paid monthly, the installment is 1180000 / 12 = 98333.333…, shown as
            // 98333.33.
            int installments = frequencyBox.getValue().installmentsIn(
                    startDatePicker.getValue() != null ? startDatePicker.getValue() : LocalDate.now(), term);
            BigDecimal installment = totalRepayable.divide(BigDecimal.valueOf(installments), 2, RoundingMode.HALF_UP);
            installmentField.setText(installment.toPlainString());
            // Disabling the field keeps the computed value from being edited; trySave still reads
            // its text as the installment.
            installmentField.setDisable(true);
            totalRepayablePreviewLabel.setText(
                    "Total repayable (incl. interest): UGX " + String.format("%,.2f", totalRepayable)
                            + "  →  UGX " + String.format("%,.2f", installment) + " per installment over " + term + " month(s)");
        } else {
            // Re-enables manual entry once the rate or term is cleared, but any previously
            // computed figure stays in the field.
            installmentField.setDisable(false);
            installmentField.setPromptText("Scheduled installment amount");
            totalRepayablePreviewLabel.setText("");
        }
    }

    /**
     * Returns null for blank text or anything BigDecimal cannot parse, such as a lone "-" while
     * the user is typing, so the preview just clears.
     */
    private BigDecimal parseOrNull(String s) {
        try {
            return (s == null || s.isBlank()) ? null : new BigDecimal(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same rule as parseOrNull for whole numbers; "12.5" or text beyond int range gives null.
     */
    private Integer parseIntOrNull(String s) {
        try {
            return (s == null || s.isBlank()) ? null : Integer.parseInt(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null BigDecimal and Integer values become empty text, because calling toPlainString or
     * valueOf on them directly would fail or show "null".
     */
    private void populateFromExisting() {
        bankNameField.setText(existingLoan.getBankName());
        accountNumberField.setText(existingLoan.getAccountNumber());
        loanNumberField.setText(existingLoan.getLoanNumber());
        principalField.setText(existingLoan.getPrincipalAmount() != null
                ? existingLoan.getPrincipalAmount().toPlainString() : "");
        interestRateField.setText(existingLoan.getInterestRate() != null
                ? existingLoan.getInterestRate().toPlainString() : "");
        loanTermField.setText(existingLoan.getLoanTermMonths() != null
                ? String.valueOf(existingLoan.getLoanTermMonths()) : "");
        frequencyBox.setValue(existingLoan.getPaymentFrequency());
        installmentField.setText(existingLoan.getInstallmentAmount() != null
                ? existingLoan.getInstallmentAmount().toPlainString() : "");
        startDatePicker.setValue(existingLoan.getStartDate());
        maturityDatePicker.setValue(existingLoan.getMaturityDate());
        notesArea.setText(existingLoan.getNotes());
        disbursementAccountBox.setValue(existingLoan.getDisbursementAccount());
    }

    /**
     * Checks the fields in screen order and stops at the first problem, showing only that message,
     * so fixing one error can reveal the next.
     */
    private boolean validate() {
        errorLabel.setText("");
        if (bankNameField.getText().isBlank() || loanNumberField.getText().isBlank()) {
            errorLabel.setText("Bank name and loan number are required.");
            return false;
        }
        try {
            BigDecimal principal = new BigDecimal(principalField.getText().trim());
            if (principal.compareTo(BigDecimal.ZERO) <= 0) {
                errorLabel.setText("Principal must be greater than zero.");
                return false;
            }
        } catch (Exception e) {
            errorLabel.setText("Enter a valid principal amount.");
            return false;
        }

        boolean hasInterest = false;
        // A blank rate is allowed and counts as no interest.
        if (!interestRateField.getText().isBlank()) {
            try {
                BigDecimal rate = new BigDecimal(interestRateField.getText().trim());
                if (rate.compareTo(BigDecimal.ZERO) < 0) {
                    errorLabel.setText("Interest rate cannot be negative.");
                    return false;
                }
                // Only a strictly positive rate switches on the computed-installment path.
                hasInterest = rate.compareTo(BigDecimal.ZERO) > 0;
            } catch (Exception e) {
                errorLabel.setText("Interest rate must be a number.");
                return false;
            }
        }

        // On this path the installment is not checked, because updatePreview has already derived
        // it from the same positive rate and term.
        if (hasInterest && !(locked && loanTermField.getText().isBlank())) {
            if (loanTermField.getText().isBlank()) {
                errorLabel.setText("Loan term (months) is required when an interest rate is set, so the total can be divided across the installments.");
                return false;
            }
            try {
                int term = Integer.parseInt(loanTermField.getText().trim());
                if (term <= 0) {
                    errorLabel.setText("Loan term must be a positive whole number of months.");
                    return false;
                }
            } catch (Exception e) {
                errorLabel.setText("Loan term must be a whole number of months.");
                return false;
            }
        } else {
            // No positive interest rate, or a locked loan without a term - the installment is entered directly and must be validated.
            if (!loanTermField.getText().isBlank()) {
                try {
                    // Only whether the term parses is checked here; its value is not range-checked
                    // on this path.
                    Integer.parseInt(loanTermField.getText().trim());
                } catch (Exception e) {
                    errorLabel.setText("Loan term must be a whole number of months.");
                    return false;
                }
            }
            try {
                BigDecimal installment = new BigDecimal(installmentField.getText().trim());
                if (installment.compareTo(BigDecimal.ZERO) <= 0) {
                    errorLabel.setText("Installment amount must be greater than zero.");
                    return false;
                }
            } catch (Exception e) {
                errorLabel.setText("Enter a valid installment amount, or set an interest rate and term to have it calculated automatically.");
                return false;
            }
        }

        // Defaulted to today in buildForm, so this only fires if the user clears the picker or an
        // existing loan had no start date.
        if (startDatePicker.getValue() == null) {
            errorLabel.setText("Select a start date.");
            return false;
        }
        // Defaults to CASH, so it can only be null when an existing loan was loaded with no
        // disbursement account.
        if (disbursementAccountBox.getValue() == null) {
            errorLabel.setText("Please select the account where the loan money will be deposited.");
            return false;
        }
        return true;
    }

    /**
     * Returns the saved loan, or null after writing the service's exception message to the error
     * label.
     */
    private Loan trySave() {
        // A locked loan sends only the fields that stay editable; the disabled core fields are
        // never read.
        if (isEdit && locked) {
            try {
                return loanService.updateDetails(
                        existingLoan.getId(),
                        bankNameField.getText().trim(),
                        emptyToNull(accountNumberField.getText()),
                        interestRateField.getText().isBlank() ? null : new BigDecimal(interestRateField.getText().trim()),
                        maturityDatePicker.getValue(),
                        emptyToNull(notesArea.getText()));
            } catch (Exception e) {
                errorLabel.setText(e.getMessage());
                return null;
            }
        }

        // Builds a fresh Loan from every field; for an edit, the existing id is passed separately
        // to updateFull.
        Loan loan = new Loan();
        loan.setBankName(bankNameField.getText().trim());
        loan.setAccountNumber(emptyToNull(accountNumberField.getText()));
        loan.setLoanNumber(loanNumberField.getText().trim());
        // The parse cannot fail here, because validate has already checked the principal.
        loan.setPrincipalAmount(new BigDecimal(principalField.getText().trim()));
        loan.setInterestRate(interestRateField.getText().isBlank() ? null : new BigDecimal(interestRateField.getText().trim()));
        loan.setLoanTermMonths(loanTermField.getText().isBlank() ? null : Integer.parseInt(loanTermField.getText().trim()));
        loan.setPaymentFrequency(frequencyBox.getValue());
        // Holds either the value typed by the user or the figure updatePreview computed.
        loan.setInstallmentAmount(installmentField.getText().isBlank() ? null : new BigDecimal(installmentField.getText().trim()));
        loan.setStartDate(startDatePicker.getValue());
        loan.setMaturityDate(maturityDatePicker.getValue());
        loan.setNotes(emptyToNull(notesArea.getText()));
        loan.setDisbursementAccount(disbursementAccountBox.getValue());

        try {
            return isEdit ? loanService.updateFull(existingLoan.getId(), loan) : loanService.create(loan);
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return null;
        }
    }

    /**
     * Trims kept text, so optional text fields are stored either as null or without surrounding
     * spaces.
     */
    private String emptyToNull(String s) {
        return (s == null || s.isBlank()) ? null : s.trim();
    }
}
