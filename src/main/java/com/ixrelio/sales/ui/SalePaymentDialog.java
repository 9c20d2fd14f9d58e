/*
 * Collects an amount and a receiving account for one sale, then either confirms a draft with an
 * initial payment or records a further payment through SalesService. The OK button runs validate
 * and then trySave inside an action filter. Consuming the event keeps the dialog open, so the
 * dialog closes on OK only after a successful save, and the result converter then reports that
 * outcome. Amounts above the limit (the sale total when confirming, the balance due otherwise) are
 * clamped once the user accepts a change notice. In confirm mode a failed save can reveal an Edit
 * Draft button that hands control back through onEditRequest.
 */
package com.ixrelio.sales.ui;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.core.util.ExpressionEvaluator;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SalesService;

import java.math.BigDecimal;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Dialog to make a payment against a sale.
 * Supports both confirming drafts (as draft/quotation) and recording payments on existing sales.
 */
public class SalePaymentDialog extends Dialog<Boolean> {

    private final SalesService salesService = SpringContextHolder.getBean(SalesService.class);
    private final Sale sale;
    /**
     * When true, the limit, the prompt, the balance text and the Full amount all use the sale
     * total and saving calls confirmDraft; when false they use the balance due and saving calls
     * recordPaymentAgainstSale.
     */
    private final boolean confirmMode;
    /**
     * Optional callback; when it is null the Edit Draft button is never made visible and its
     * handler does nothing.
     */
    private final Runnable onEditRequest;

    private final TextField             amountField = new TextField();
    private final ComboBox<CashBankTransaction.AccountType> accountBox =
            new ComboBox<>();
    private final Label                 errorLabel  = new Label();
    private final Button editButton = new Button("Edit Draft", new FontIcon(Feather.EDIT));
    private Label balanceLabel;

    /**
     * Outcome of the last trySave, and null until OK is pressed with a valid amount. The converter
     * returns it for OK, and the OK filter consumes the event whenever it is not true.
     */
    private Boolean savedResult;

    public SalePaymentDialog(Sale sale) {
        this(sale, false, null);
    }

    public SalePaymentDialog(Sale sale, boolean confirmMode) {
        this(sale, confirmMode, null);
    }

    public SalePaymentDialog(Sale sale, boolean confirmMode, Runnable onEditRequest) {
        this.sale = sale;
        this.confirmMode = confirmMode;
        this.onEditRequest = onEditRequest;

        setTitle(confirmMode ? "Confirm Draft – " + sale.getSaleNumber() : "Make Payment – " + sale.getSaleNumber());
        initModality(Modality.APPLICATION_MODAL);

        // Create the buttons
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(400);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Edit button (hidden by default)
        editButton.setStyle(UiTheme.secondaryButtonStyle());
        editButton.setVisible(false);
        editButton.setManaged(false);
        // Runs the callback before closing, and the explicit false result makes the caller treat
        // the dialog as not saved.
        editButton.setOnAction(e -> {
            if (onEditRequest != null) {
                onEditRequest.run();
                setResult(false);
                close();
            }
        });

        // Result converter – capture true only if save succeeded
        setResultConverter(buttonType -> {
            // Cancel, and closing the window (which JavaFX maps to the cancel button), both end up
            // here as false.
            if (buttonType == ButtonType.OK) {
                return savedResult;
            }
            return false;
        });

        // Add an event filter on the OK button
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // A filter rather than a handler, so that consume() can stop the dialog from closing;
        // validation failures and failed or cancelled saves leave it open for another try.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume(); // validation failed
                return;
            }
            savedResult = trySave();
            if (savedResult == null || !savedResult) {
                event.consume(); // keep dialog open if save failed
            }
        });
    }

    /**
     * Row 0 holds the balance text across two columns, row 1 the amount field with the Full button
     * in column 2, row 2 the account, and row 3 an error row spanning all three columns.
     */
    private GridPane buildForm() {
        // Show appropriate balance label
        String labelText = confirmMode
                ? "Quotation total: UGX " + String.format("%,.0f", sale.getTotal())
                : "Outstanding balance: UGX " + String.format("%,.0f", sale.getBalanceDue());

        // The format above rounds to whole units with grouping, so a total of 1234567.5 shows as
        // 1,234,568.
        balanceLabel = new Label(labelText);
        balanceLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");

        // Amount field
        amountField.setPromptText(confirmMode ? "Amount paid now" : "Amount to pay");
        Button fullButton = new Button("Full", new FontIcon(Feather.CHECK_CIRCLE));
        fullButton.setStyle(UiTheme.secondaryButtonStyle());
        fullButton.setOnAction(e -> {
            // toPlainString keeps exponent notation out of the field, so a balance held as 2.5E+4
            // is entered as 25000.
            String totalStr = confirmMode ? sale.getTotal().toPlainString() : sale.getBalanceDue().toPlainString();
            amountField.setText(totalStr);
        });

        // Account
        accountBox.setItems(FXCollections.observableArrayList(CashBankTransaction.AccountType.values()));
        accountBox.setValue(CashBankTransaction.AccountType.CASH);
        accountBox.setMaxWidth(Double.MAX_VALUE);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        grid.add(balanceLabel, 0, 0, 2, 1);
        grid.addRow(1, new Label("Amount"), amountField);
        grid.add(fullButton, 2, 1);
        grid.addRow(2, new Label("Received into"), accountBox);

        // Error label + Edit button row
        HBox errorRow = new HBox(10, errorLabel, editButton);
        errorRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(errorLabel, Priority.ALWAYS);
        grid.add(errorRow, 0, 3, 3, 1);

        GridPane.setHgrow(amountField, Priority.ALWAYS);
        GridPane.setHgrow(accountBox, Priority.ALWAYS);
        return grid;
    }

    private boolean validate() {
        // Clears the previous error and hides Edit Draft on every attempt, so both reflect only
        // the current press.
        errorLabel.setText("");
        editButton.setVisible(false);
        editButton.setManaged(false);

        String text = amountField.getText().trim();
        if (text.isEmpty()) {
            errorLabel.setText("Enter an amount.");
            return false;
        }

        try {
            // Any evaluation failure lands in the catch below and its message is shown; zero and
            // negative results are rejected here.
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

    /**
     * Returns true only after the service call completes without throwing. It returns false when
     * the overpayment notice is cancelled or any exception occurs, and in the exception case the
     * error label says why.
     */
    private Boolean trySave() {
        try {
            // Evaluated again from the field because validate does not keep the parsed value;
            // validate has already ensured it is positive.
            BigDecimal amount = ExpressionEvaluator.evaluate(amountField.getText().trim());

            // Determine the maximum allowed amount (total if confirm mode, balance due otherwise)
            BigDecimal maxAllowed = confirmMode ? sale.getTotal() : sale.getBalanceDue();

            // Overpayment case: with a balance due of 50000 and 60000 entered, the change is
            // 10000, the notice asks the cashier to hand it back, and on OK the payment is
            // recorded as 50000.
            if (amount.compareTo(maxAllowed) > 0) {
                BigDecimal change = amount.subtract(maxAllowed);
                Alert changeAlert = new Alert(Alert.AlertType.CONFIRMATION);
                changeAlert.setTitle("Overpayment");
                changeAlert.setHeaderText("Change to give to customer");
                changeAlert.setContentText(
                        "You entered UGX " + amount + " but the maximum allowed is UGX " + maxAllowed + ".\n" +
                                "Please give the customer UGX " + change + " in change.\n\n" +
                                "The payment will be recorded as UGX " + maxAllowed + "."
                );
                changeAlert.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
                Optional<ButtonType> result = changeAlert.showAndWait();
                // Dismissing the notice without a button counts as cancel, so nothing is saved and
                // the dialog stays open.
                if (result.orElse(ButtonType.CANCEL) != ButtonType.OK) {
                    return false; // cancelled → do not save
                }
                // User accepted; clamp the amount and update the field
                amount = maxAllowed;
                // The field is rewritten to the clamped value so it matches what is sent to the
                // service.
                amountField.setText(maxAllowed.toPlainString());
            }

            // Perform the actual payment/confirmation
            if (confirmMode) {
                salesService.confirmDraft(sale.getId(), amount, accountBox.getValue());
            } else {
                salesService.recordPaymentAgainstSale(sale.getId(), amount, accountBox.getValue());
            }
            return true;
        } catch (Exception ex) {
            String msg = ex.getMessage();
            // Messages containing "insufficient stock", in any letter case, get an extra hint
            // about adjusting the draft.
            if (msg != null && msg.toLowerCase().contains("insufficient stock")) {
                errorLabel.setText("❌ " + msg + "\nPlease adjust the draft quantity or remove the out-of-stock item.");
            } else {
                errorLabel.setText("❌ " + msg);
            }
            // Edit Draft appears only for failed confirmations that have a callback; validate
            // hides it again on the next press.
            if (confirmMode && onEditRequest != null) {
                editButton.setVisible(true);
                editButton.setManaged(true);
            }
            return false;
        }
    }
}
