/*
 * A modal dialog records a payment from one customer against one of that customer's sales that
 * still has a positive balance due. The constructor loads those sales through the sale repository,
 * builds a form for choosing the sale, amount and receiving account, and hooks an OK event filter.
 * The filter runs validate and then trySave, which passes the sale id, amount and account to the
 * sales service. Any failure consumes the event so the dialog stays open with the error shown. The
 * result is true only after a successful save.
 */
package com.ixrelio.customer.ui;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.customer.Customer;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleRepository;
import com.ixrelio.sales.SalesService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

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
import javafx.util.StringConverter;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class CustomerPaymentDialog extends Dialog<Boolean> {

    private final SalesService salesService = SpringContextHolder.getBean(SalesService.class);
    private final SaleRepository saleRepository = SpringContextHolder.getBean(SaleRepository.class);

    private final Customer customer;
    /**
     * Fixed at construction; sales paid elsewhere while the dialog is open are not reloaded.
     */
    private final List<Sale> outstandingSales;

    private final ComboBox<Sale> saleComboBox = new ComboBox<>();
    private final Label balanceLabel = new Label();
    private final TextField amountField = new TextField();
    private final ComboBox<CashBankTransaction.AccountType> accountBox = new ComboBox<>();
    private final Label errorLabel = new Label();

    private Boolean savedResult;

    public CustomerPaymentDialog(Customer customer) {
        this.customer = customer;
        // Keeps only confirmed sales whose balance due is strictly above zero, so a sale with a
        // balance of 0, a draft or a voided sale is dropped; the customer must be non-null because
        // its id and name are read.
        this.outstandingSales = saleRepository.findByCustomerId(customer.getId()).stream()
                .filter(s -> s.getStatus() == Sale.SaleStatus.COMPLETED && s.getBalanceDue().compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.toList());

        setTitle("Record Payment – " + customer.getName());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(420);
        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Cancel or close yields false; OK can only close the dialog once savedResult is true.
        setResultConverter(bt -> (bt == ButtonType.OK) ? savedResult : false);
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            savedResult = trySave();
            // Consumes the event on false as well, because trySave reports failure with false
            // rather than null.
            if (savedResult == null || !savedResult) event.consume();
        });
    }

    private GridPane buildForm() {
        if (outstandingSales.isEmpty()) {
        }
        saleComboBox.setItems(FXCollections.observableArrayList(outstandingSales));
        // Shows the sale number and the balance with grouping and no decimals; with HALF_UP
        // rounding, 1234567.5 displays as 1,234,568. The combo is not made editable, so typed text
        // is never converted back.
        saleComboBox.setConverter(new StringConverter<>() {
            @Override public String toString(Sale s) {
                return s == null ? "" : s.getSaleNumber() + " - Balance: UGX " + String.format("%,.0f", s.getBalanceDue());
            }
            @Override public Sale fromString(String s) { return null; }
        });
        saleComboBox.setMaxWidth(Double.MAX_VALUE);
        // Added before selectFirst so that the label is filled for the initial selection; with no
        // sales, the label stays blank.
        saleComboBox.valueProperty().addListener((obs, old, sel) -> {
            if (sel != null) {
                balanceLabel.setText("Balance: UGX " + String.format("%,.0f", sel.getBalanceDue()));
            } else {
                balanceLabel.setText("Select a sale");
            }
        });
        if (!outstandingSales.isEmpty()) {
            saleComboBox.getSelectionModel().selectFirst();
        }

        balanceLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        amountField.setPromptText("Amount to pay");
        Button fullButton = new Button("Full", new FontIcon(Feather.CHECK_CIRCLE));
        fullButton.setStyle(UiTheme.secondaryButtonStyle());
        // Fills the whole balance of the selected sale so that the payment clears it;
        // toPlainString keeps the exact digits for the parse in validate.
        fullButton.setOnAction(e -> {
            Sale selected = saleComboBox.getValue();
            if (selected != null) amountField.setText(selected.getBalanceDue().toPlainString());
        });

        accountBox.setItems(FXCollections.observableArrayList(CashBankTransaction.AccountType.values()));
        // Defaults the receiving account to CASH.
        accountBox.setValue(CashBankTransaction.AccountType.CASH);
        accountBox.setMaxWidth(Double.MAX_VALUE);

        GridPane grid = new GridPane();
        grid.setHgap(12); grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));
        int row = 0;
        grid.addRow(row++, new Label("Sale"), saleComboBox);
        // The balance label sits alone in column 0 of its own row.
        grid.addRow(row++, balanceLabel);
        grid.addRow(row++, new Label("Amount"), amountField);
        // The Full button goes in column 2 of the Amount row; row has already been incremented,
        // hence row-1.
        grid.add(fullButton, 2, row-1);
        grid.addRow(row++, new Label("Received into"), accountBox);
        // The error label spans all three columns.
        grid.add(errorLabel, 0, row, 3, 1);
        GridPane.setHgrow(saleComboBox, Priority.ALWAYS);
        GridPane.setHgrow(amountField, Priority.ALWAYS);
        GridPane.setHgrow(accountBox, Priority.ALWAYS);
        return grid;
    }

    private boolean validate() {
        errorLabel.setText("");
        // Blocks OK entirely when no sale had a balance due at load time.
        if (outstandingSales.isEmpty()) {
            errorLabel.setText("This customer has no outstanding sales.");
            return false;
        }
        Sale selected = saleComboBox.getValue();
        if (selected == null) {
            errorLabel.setText("Please select a sale.");
            return false;
        }
        String text = amountField.getText().trim();
        if (text.isEmpty()) {
            errorLabel.setText("Enter an amount.");
            return false;
        }
        try {
            BigDecimal amount = new BigDecimal(text);
            // The amount must lie in (0, balance]; with a balance of 50000, 50000 passes while 0
            // or 50001 fails.
            if (amount.compareTo(BigDecimal.ZERO) <= 0) {
                errorLabel.setText("Amount must be greater than zero.");
                return false;
            }
            if (amount.compareTo(selected.getBalanceDue()) > 0) {
                errorLabel.setText("Amount cannot exceed the outstanding balance of " + selected.getBalanceDue().toPlainString());
                return false;
            }
        } catch (NumberFormatException e) {
            errorLabel.setText("Invalid number format.");
            return false;
        }
        return true;
    }

    private Boolean trySave() {
        try {
            Sale selected = saleComboBox.getValue();
            BigDecimal amount = new BigDecimal(amountField.getText().trim());
            // The sales service records the payment against the selected sale's id; any
            // exception's message is shown and false is returned.
            salesService.recordPaymentAgainstSale(selected.getId(), amount, accountBox.getValue());
            return true;
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return false;
        }
    }
}
