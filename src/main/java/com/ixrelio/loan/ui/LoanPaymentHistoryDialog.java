/*
 * Lists every repayment on one loan in a table under a count, total-paid and outstanding-balance
 * summary. refresh queries LoanService again for the loan and its payments, replaces the table rows
 * and rebuilds the summary. It runs on opening and after each
 * RecordLoanPaymentDialog that reports a change.
 */
package com.ixrelio.loan.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.loan.Loan;
import com.ixrelio.loan.LoanPayment;
import com.ixrelio.loan.LoanService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Shows every repayment recorded on one loan, with a button that opens
 * {@link RecordLoanPaymentDialog} to record another one.
 */
public class LoanPaymentHistoryDialog extends Dialog<Void> {

    /**
     * The pattern includes hours and minutes, so it can only format payment dates that carry a
     * time of day.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");

    /**
     * Looked up from the Spring context when the dialog is built, so the context must already be
     * running.
     */
    private final LoanService loanService = SpringContextHolder.getBean(LoanService.class);
    private Loan loan;

    private final TableView<LoanPayment> table = new TableView<>();
    private final Label summaryLabel = new Label();

    public LoanPaymentHistoryDialog(Loan loan) {
        this.loan = loan;

        setTitle("Payment History — " + loan.getBankName() + " " + loan.getLoanNumber());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        getDialogPane().setContent(buildContent());
        getDialogPane().setPrefWidth(600);
        getDialogPane().setPrefHeight(420);

        refresh();
    }

    private VBox buildContent() {
        Label title = new Label("Repayments on " + loan.getLoanNumber());
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));
        title.setTextFill(Color.web("#1E2B3C"));

        summaryLabel.setFont(Font.font("Segoe UI", 12));
        summaryLabel.setTextFill(Color.web("#6B7688"));

        buildTable();

        Button recordButton = new Button("Record Payment", new FontIcon(Feather.DOLLAR_SIGN));
        recordButton.setStyle(UiTheme.primaryButtonStyle());
        // Recording is offered only while the loan reports itself active.
        recordButton.setDisable(!loan.isActive());
        recordButton.setOnAction(event -> {
            RecordLoanPaymentDialog dialog = new RecordLoanPaymentDialog(loan);
            // The child dialog's result is a Boolean; an empty result or false leaves the table
            // and button as they were.
            dialog.showAndWait().ifPresent(changed -> {
                if (changed) {
                    refresh();
                    // the loan may no longer be active after this payment
                    recordButton.setDisable(!loan.isActive());
                }
            });
        });

        VBox box = new VBox(10, title, summaryLabel, table, recordButton);
        box.setPadding(new Insets(8));
        return box;
    }

    private void buildTable() {
        TableColumn<LoanPayment, String> dateCol = new TableColumn<>("Date");
        // Calls getPaymentDate() without a null check, so every payment shown needs a date.
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getPaymentDate().format(DATE_FORMAT)));
        dateCol.setComparator(Comparator.comparing(s -> LocalDateTime.parse(s, DATE_FORMAT)));
        dateCol.setPrefWidth(160);

        TableColumn<LoanPayment, String> amountCol = new TableColumn<>("Amount");
        amountCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getAmount())));

        TableColumn<LoanPayment, String> typeCol = new TableColumn<>("Type");
        typeCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().isExtraPayment() ? "Extra payment" : "Installment"));

        TableColumn<LoanPayment, String> notesCol = new TableColumn<>("Notes");
        notesCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getNotes() != null ? c.getValue().getNotes() : ""));
        notesCol.setPrefWidth(220);

        table.getColumns().addAll(List.of(dateCol, amountCol, typeCol, notesCol));
        // The constrained policy sizes the columns to fit the table width, so the preferred widths
        // act as proportions and no horizontal scrollbar appears.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPrefHeight(280);
        table.setPlaceholder(new Label("No payments recorded yet — click \"Record Payment\" to log one."));
    }

    /**
     * Replaces the table's rows with a fresh list instead of merging, so it can be called any
     * number of times.
     */
    private void refresh() {
        // Read again, so the outstanding balance and status follow payments recorded from here.
        loan = loanService.findAll().stream().filter(l -> l.getId().equals(loan.getId())).findFirst().orElse(loan);
        List<LoanPayment> payments = loanService.paymentsForLoan(loan.getId());
        table.setItems(FXCollections.observableArrayList(payments));

        // Reduction starts from ZERO, so a loan with no payments shows 0 paid instead of failing.
        BigDecimal total = payments.stream().map(LoanPayment::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        summaryLabel.setText(payments.size() + " payment(s)  ·  " + formatMoney(total) + " paid  ·  "
                + formatMoney(loan.getOutstandingBalance()) + " still outstanding");
    }

    /**
     * Rounds to whole units with digit grouping; for example, 1234567.6 becomes "UGX 1,234,568",
     * and null becomes "UGX 0".
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
