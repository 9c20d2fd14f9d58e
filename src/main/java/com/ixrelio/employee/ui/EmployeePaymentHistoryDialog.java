/*
 * Shows one employee's recorded payments in a table with a running count and total, and lets the
 * operator record a new payment or send a confirmation for an existing one. The constructor builds
 * the layout and then calls refresh, which loads the list from EmployeePaymentService and
 * recomputes the summary label. The table and totalLabel fields are shared: buildContent and
 * buildTable configure them once, and refresh replaces their contents. After
 * RecordEmployeePaymentDialog reports a save, refresh runs again so the table and total match what
 * is stored. Money is shown through formatMoney everywhere, so the table, summary and message text
 * agree.
 */
package com.ixrelio.employee.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.employee.Employee;
import com.ixrelio.employee.EmployeePayment;
import com.ixrelio.employee.EmployeePaymentService;
import com.ixrelio.messaging.Category;
import com.ixrelio.messaging.ui.SendMessageDialog;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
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
 * Lists an employee's recorded payments. Recording is delegated to
 * {@link RecordEmployeePaymentDialog}; sending a confirmation message is
 * delegated to the shared {@link SendMessageDialog}.
 */
public class EmployeePaymentHistoryDialog extends Dialog<Void> {

    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");
    private static final DateTimeFormatter PERIOD_FORMAT =
            DateTimeFormatter.ofPattern("dd MMM yyyy");

    /**
     * Looked up once per dialog instance from the Spring context, so the bean must exist before
     * this dialog is created.
     */
    private final EmployeePaymentService employeePaymentService =
            SpringContextHolder.getBean(EmployeePaymentService.class);
    private final Employee employee;
    private final TableView<EmployeePayment> table = new TableView<>();
    private final Label totalLabel = new Label();

    public EmployeePaymentHistoryDialog(Employee employee) {
        this.employee = employee;
        setTitle("Payment History — " + employee.getName());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        getDialogPane().setContent(buildContent());
        getDialogPane().setPrefWidth(760);
        getDialogPane().setPrefHeight(440);
        // Runs after buildContent so the table and label it fills are already laid out.
        refresh();
    }

    private VBox buildContent() {
        Label title = new Label("Payments made to " + employee.getName());
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));
        title.setTextFill(Color.web("#1E2B3C"));

        totalLabel.setFont(Font.font("Segoe UI", 12));
        totalLabel.setTextFill(Color.web("#6B7688"));

        // Configures the shared table field in place; the VBox below then places that same
        // instance.
        buildTable();

        Button recordButton = new Button("Record Payment", new FontIcon(Feather.DOLLAR_SIGN));
        recordButton.setStyle(UiTheme.primaryButtonStyle());
        recordButton.setOnAction(e -> openRecordDialog());

        VBox box = new VBox(10, title, totalLabel, table, recordButton);
        box.setPadding(new Insets(8));
        return box;
    }

    @SuppressWarnings("unchecked")
    private void buildTable() {
        TableColumn<EmployeePayment, String> dateCol = new TableColumn<>("Paid On");
        // Assumes a non-null payment date; this column has no null guard, unlike Notes and Period.
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getPaymentDate().format(DATE_FORMAT)));
        dateCol.setComparator(Comparator.comparing(s -> LocalDateTime.parse(s, DATE_FORMAT)));
        dateCol.setPrefWidth(150);

        TableColumn<EmployeePayment, String> periodCol = new TableColumn<>("Period");
        periodCol.setCellValueFactory(c -> new SimpleStringProperty(periodLabel(c.getValue())));
        periodCol.setPrefWidth(180);

        TableColumn<EmployeePayment, String> amountCol = new TableColumn<>("Amount");
        amountCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getAmount())));

        TableColumn<EmployeePayment, String> methodCol = new TableColumn<>("Method");
        methodCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getPaymentMethod().toString()));

        TableColumn<EmployeePayment, String> notesCol = new TableColumn<>("Notes");
        // A null note becomes an empty cell rather than the text "null".
        notesCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getNotes() != null ? c.getValue().getNotes() : ""));
        notesCol.setPrefWidth(200);

        // Has no cell value factory, so every cell's item is null and only the empty flag decides
        // whether the button shows.
        TableColumn<EmployeePayment, Void> actionsCol = new TableColumn<>("");
        actionsCol.setCellFactory(col -> new TableCell<>() {
            private final Button sendButton = new Button("Send Confirmation");

            {
                sendButton.setStyle(UiTheme.secondaryButtonStyle());
                sendButton.setOnAction(e -> {
                    // The row is read at click time because JavaFX reuses cells across rows as the
                    // table scrolls, so a row captured when the cell was made could be stale; the
                    // null check covers a click on a cell without a payment.
                    EmployeePayment payment = getTableRow().getItem();
                    if (payment != null) {
                        openSendDialog(payment);
                    }
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty filler rows below the data get no button.
                setGraphic(empty ? null : sendButton);
            }
        });
        actionsCol.setPrefWidth(150);

        table.getColumns().addAll(List.of(dateCol, periodCol, amountCol, methodCol, notesCol, actionsCol));
        // Constrained resizing spreads the columns over the table width, so the preferred widths
        // act as relative proportions.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPrefHeight(280);
        table.setPlaceholder(new Label(
                "No payments recorded yet — click \"Record Payment\" to log one."));
    }

    private String periodLabel(EmployeePayment payment) {
        // Both ends are needed; a payment with only a start or only an end shows "-", not half a
        // range.
        if (payment.getPeriodStart() == null || payment.getPeriodEnd() == null) {
            return "-";
        }
        return payment.getPeriodStart().format(PERIOD_FORMAT)
                + " – " + payment.getPeriodEnd().format(PERIOD_FORMAT);
    }

    private void openRecordDialog() {
        RecordEmployeePaymentDialog dialog = new RecordEmployeePaymentDialog(employee);
        // The result is empty if the dialog closes without a converted result, and false on Cancel
        // or when nothing was saved; only true reloads the table.
        dialog.showAndWait().ifPresent(changed -> {
            if (changed) {
                refresh();
            }
        });
    }

    /**
     * Opens the shared SendMessageDialog with a confirmation for a single
     * payment, keyed to the payment's id with source type
     * "EMPLOYEE_PAYMENT".
     */
    private void openSendDialog(EmployeePayment payment) {
        // Map.of rejects null values, so the employee name, payment method and payment date must
        // all be set. The amount is always non-null here because formatMoney maps null to "UGX 0".
        Map<String, String> placeholders = Map.of(
                "employeeName", employee.getName(),
                "amountPaid", formatMoney(payment.getAmount()),
                "paymentMethod", payment.getPaymentMethod().toString(),
                "paymentDate", payment.getPaymentDate().toLocalDate().toString());

        String defaultSubject = "Payment Confirmation";
        // The notes are added in parentheses only when they contain non-whitespace; otherwise the
        // sentence ends right after the date.
        String defaultBody = "Hi " + employee.getName() + ",\n\n"
                + "This confirms a payment of " + formatMoney(payment.getAmount())
                + " was made to you on " + payment.getPaymentDate().toLocalDate()
                + (payment.getNotes() != null && !payment.getNotes().isBlank()
                        ? " (" + payment.getNotes() + ")" : "")
                + ".\n\nThank you.";

        SendMessageDialog dialog = new SendMessageDialog(
                "Send Payment Confirmation — " + employee.getName(),
                null,
                employee.getPhone(),
                placeholders,
                null,
                "EMPLOYEE_PAYMENT",
                payment.getId(),
                Category.EMPLOYEE,
                defaultSubject,
                defaultBody,
                SendMessageDialog.PreferredChannel.SMS);
        dialog.showAndWait();
    }

    /**
     * Each call replaces the table's whole item list instead of appending, so repeated refreshes
     * never duplicate rows.
     */
    private void refresh() {
        List<EmployeePayment> payments = employeePaymentService.findForEmployee(employee.getId());
        table.setItems(FXCollections.observableArrayList(payments));
        // Starting the reduction at ZERO gives an empty list the text "0 payment(s) · UGX 0 paid
        // in total".
        BigDecimal total = payments.stream()
                .map(EmployeePayment::getAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        totalLabel.setText(payments.size() + " payment(s)  ·  " + formatMoney(total) + " paid in total");
    }

    private static String formatMoney(BigDecimal amount) {
        if (amount == null) {
            return "UGX 0";
        }
        // Formats with no decimals and the default locale's grouping; a BigDecimal rounds half-up
        // here, so 1234567.5 becomes "UGX 1,234,568" in an English locale.
        return "UGX " + String.format("%,.0f", amount);
    }
}
