/*
 * Collects an amount and a source account for one purchase and records them as a payment through
 * the purchase service. The OK button's event filter drives the flow. It first calls validate on
 * the typed expression, then trySave, which works the amount out again, asks for confirmation when
 * it exceeds the balance due, and calls the service. The event is consumed on any failure, so the
 * dialog stays open. trySave stores its outcome in savedResult, which the result converter reads
 * only after the filter has let the event through.
 */
package com.ixrelio.purchase.ui;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.core.util.ExpressionEvaluator;
import com.ixrelio.purchase.Purchase;
import com.ixrelio.purchase.PurchaseService;

import java.math.BigDecimal;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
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

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Dialog for recording a payment on a purchase.
 *  - Validation runs before the service call (bad expression never closes dialog)
 *  - Overpayment triggers a confirmation alert before saving
 */
public class PurchasePaymentDialog extends Dialog<Boolean> {

    /**
     * Fetched from the Spring context when the dialog is constructed.
     */
    private final PurchaseService    purchaseService =
            SpringContextHolder.getBean(PurchaseService.class);

    private final Purchase                   purchase;
    private final TextField                  amountField = new TextField();
    private final ComboBox<CashBankTransaction.AccountType> accountBox =
            new ComboBox<>();
    private final Label                      errorLabel  = new Label();

    /**
     * Assigned inside buildForm, so it is null until the constructor has called buildForm.
     */
    private Label balanceLabel;

    private Boolean savedResult; // set by the OK filter via trySave(), read by result converter

    public PurchasePaymentDialog(Purchase purchase) {
        this.purchase = purchase;
        setTitle("Make Payment – Purchase " + (purchase.getInvoiceNumber() != null
                ? purchase.getInvoiceNumber() : "#" + purchase.getId()));
        initModality(Modality.APPLICATION_MODAL);

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(440);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Cancel and closing the window both give false. OK reaches this point only when the
        // filter did not consume the event, which needs savedResult to be true.
        setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) return savedResult.booleanValue();
            return false;
        });

        // Validate + handle overpayment before Dialog closes
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // An event filter runs before the button's default action. Consuming the event here stops
        // the dialog from closing.
        okButton.addEventFilter(ActionEvent.ACTION, e -> {
            if (!validate()) {
                e.consume();
                return;
            }
            savedResult = trySave();
            // Both null and false keep the dialog open. trySave returns false after a cancelled
            // overpayment or a failed save.
            if (savedResult == null || !savedResult) {
                e.consume();
            }
        });
    }

    // ── Form ─────────────────────────────────────────────────

    private GridPane buildForm() {
        // The balance is shown with no decimals, e.g. 1500.75 shows as "1,501".
        balanceLabel = new Label(
                "Outstanding balance: UGX " +
                        String.format("%,.0f", purchase.getBalanceDue()));
        balanceLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        balanceLabel.setWrapText(true);
        balanceLabel.setMaxWidth(Double.MAX_VALUE);

        amountField.setPromptText("Amount to pay");

        Button fullButton = new Button("Full", new FontIcon(Feather.CHECK_CIRCLE));
        fullButton.setStyle(UiTheme.secondaryButtonStyle());
        fullButton.setOnAction(e -> {
            // Fills in the exact balance as plain text, trailing zeros included, e.g. 250000.00
            // becomes "250000.00".
            String full = purchase.getBalanceDue().toPlainString();
            amountField.setText(full);
        });

        accountBox.setItems(FXCollections.observableArrayList(
                CashBankTransaction.AccountType.values()));
        // Defaults to CASH so that an account value is always set.
        accountBox.setValue(CashBankTransaction.AccountType.CASH);
        accountBox.setMaxWidth(Double.MAX_VALUE);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        // The balance label and, further down, the error label span all three columns.
        grid.add(balanceLabel, 0, 0, 3, 1);
        grid.addRow(1, new Label("Amount"), amountField);
        grid.add(fullButton, 2, 1);
        grid.addRow(2, new Label("Paid from"), accountBox);
        grid.add(errorLabel, 0, 3, 3, 1);

        GridPane.setHgrow(amountField, Priority.ALWAYS);
        GridPane.setHgrow(accountBox,  Priority.ALWAYS);

        // The three columns take 20, 60 and 20 percent of the grid's width.
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(20);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(60);
        ColumnConstraints col3 = new ColumnConstraints();
        col3.setPercentWidth(20);
        grid.getColumnConstraints().setAll(col1, col2, col3);

        return grid;
    }

    // ── Validation ────────────────────────────────────────────
    //
    // Called synchronously before the event is consumed.
    // Returns true if the form is valid enough to attempt saving.
    // Does NOT touch the service — overpayment check is in trySave().

    private boolean validate() {
        // Clears any earlier error on each attempt.
        errorLabel.setText("");
        String text = amountField.getText().trim();

        if (text.isEmpty()) {
            errorLabel.setText("Enter an amount.");
            return false;
        }

        try {
            // The field may hold an expression. Zero and negative results are rejected, e.g.
            // "100-150". Any exception, including one from a bad expression, is shown with its
            // message.
            BigDecimal amount = ExpressionEvaluator.evaluate(text);
            if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                errorLabel.setText("Amount must be greater than zero.");
                return false;
            }
            return true;
        } catch (Exception e) {
            errorLabel.setText("Invalid amount: " + e.getMessage());
            return false;
        }
    }

    // ── Save (called only after validate() passes) ────────────
    //
    // Handles overpayment detection and confirmation here —
    // inside the filter so we can consume the event if the user
    // cancels the overpayment dialog.

    private Boolean trySave() {
        try {
            // The amount is worked out again from the same text, because validate returns only a
            // flag and not the value.
            BigDecimal amount = ExpressionEvaluator.evaluate(amountField.getText().trim());
            BigDecimal maxAllowed = purchase.getBalanceDue();

            // Only an amount strictly above the balance asks for confirmation. For example, a
            // balance of 300000 with 350000 entered gives an excess of 50000. On OK the amount is
            // cut to 300000 and the field is rewritten to match.
            if (amount.compareTo(maxAllowed) > 0) {
                BigDecimal excess = amount.subtract(maxAllowed);
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Overpayment");
                alert.setHeaderText("Overpayment detected");
                alert.setContentText(
                        "You entered UGX " + amount +
                                " but the outstanding balance is UGX " + maxAllowed + ".\n" +
                                "The excess UGX " + excess + " will be recorded as a credit balance " +
                                "for this supplier.\n\n" +
                                "The payment will be recorded as UGX " + maxAllowed + "."
                );
                alert.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

                // Dismissing the alert without choosing a button counts as Cancel, so the dialog
                // stays open with the typed amount.
                if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
                    return false;
                }
                amount = maxAllowed;
                amountField.setText(maxAllowed.toPlainString());
            }

            // Any exception from the service puts its message in the error label and keeps the
            // dialog open.
            purchaseService.recordPaymentAgainstPurchase(
                    purchase.getId(), amount, accountBox.getValue());
            return true;

        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return false;
        }
    }
}
