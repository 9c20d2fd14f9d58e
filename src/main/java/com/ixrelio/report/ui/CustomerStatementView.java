/*
 * A JavaFX panel that shows one customer's statement of account for a chosen date range, with
 * opening and closing balances, a table of entries paged 20 rows at a time, PDF export and a send
 * dialog. Changes to the customer box or either date picker all lead to refresh(), which asks the
 * report service for a statement, keeps it in currentStatement and allEntries, fills the balance
 * labels and goes back to page 0. The page factory createPage slices allEntries into the table,
 * while export and send read currentStatement. Preset buttons go through setRange, which mutes the
 * picker listeners so that updating both dates causes only one reload.
 */
package com.ixrelio.report.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.messaging.ui.SendMessageDialog;
import com.ixrelio.report.CustomerStatement;
import com.ixrelio.report.ReportPdfService;
import com.ixrelio.report.ReportService;
import com.ixrelio.report.StatementEntry;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.StringConverter;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Per-customer statement with a date range (preset buttons or free dates), a paginated
 * statement table with running balance, PDF export and sending of the statement.
 */
public class CustomerStatementView extends BorderPane {

    /**
     * The pattern includes hours and minutes, so the value returned by each entry's date() has to
     * carry a time of day, not just a date.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");
    /**
     * Rows shown per page; for example, 45 entries give three pages of 20, 20 and 5 rows.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * The services are looked up from the Spring context when the view is constructed, so the
     * context must be running before the view is created.
     */
    private final CustomerService customerService = SpringContextHolder.getBean(CustomerService.class);
    private final ReportService reportService = SpringContextHolder.getBean(ReportService.class);
    private final ReportPdfService reportPdfService = SpringContextHolder.getBean(ReportPdfService.class);

    private final ComboBox<Customer> customerBox = new ComboBox<>();
    // Date pickers for free-form ranges
    private final DatePicker fromPicker = new DatePicker();
    private final DatePicker toPicker = new DatePicker();
    private final TableView<StatementEntry> tableView = new TableView<>();
    private final Pagination pagination = new Pagination();
    private final Button exportButton = new Button("Export PDF", new FontIcon(Feather.DOWNLOAD));
    private final Button sendButton = new Button("Send Statement", new FontIcon(Feather.SEND));
    private final Label openingBalanceValue = new Label();
    private final Label closingBalanceValue = new Label();

    /**
     * Holds the full entry list of the loaded statement. It is replaced on each refresh and never
     * edited in place; an empty list means the table shows no rows.
     */
    private List<StatementEntry> allEntries = List.of();
    /**
     * Stays null until a customer and both dates are set, and goes back to null when any of them
     * is cleared; export and send return early while it is null.
     */
    private CustomerStatement currentStatement;

    /** Guard flag to suppress refresh during bulk UI updates (programmatic range changes). */
    private boolean suppressRangeEvents = false;

    /**
     * The header is built before the table, and the page factory is attached before the first
     * refresh. With no customer selected yet, the initial "This Month" refresh only clears the
     * view and shows dashes in the balance cards.
     */
    public CustomerStatementView() {
        setPadding(new Insets(24));

        setTop(buildHeader());
        buildTable();

        VBox centerBox = new VBox(tableView, pagination);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        centerBox.setPadding(new Insets(16, 0, 0, 0));
        centerBox.setMaxHeight(Double.MAX_VALUE);
        centerBox.setMaxWidth(Double.MAX_VALUE);
        centerBox.setPrefHeight(-1);  // don't constrain height
        tableView.setMaxHeight(Double.MAX_VALUE);
        tableView.setMaxWidth(Double.MAX_VALUE);
        tableView.setPrefWidth(-1);  // don't constrain width
        setCenter(centerBox);

        pagination.setPageFactory(this::createPage);
        pagination.setMaxPageIndicatorCount(8);

        loadCustomers();
        // Default to "This Month" — sets range and triggers refresh.
        setThisMonth();
    }

    // ── Header: customer picker, date pickers, presets, balances ─────────────────

    private VBox buildHeader() {
        Label title = new Label("Customer Statement");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        HBox pickerRow = buildPickerRow();
        HBox balanceRow = buildBalanceRow();

        VBox header = new VBox(16, title, pickerRow, balanceRow);
        VBox.setMargin(balanceRow, new Insets(4, 0, 0, 0));
        return header;
    }

    private HBox buildPickerRow() {
        customerBox.setPromptText("Select a customer");
        customerBox.setPrefWidth(220);
        // Shows each customer by name; an empty selection is shown as an empty string.
        customerBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(Customer c) {
                return c == null ? "" : c.getName();
            }

            @Override
            public Customer fromString(String s) {
                // The box is never made editable here, so typed text is never parsed back into a
                // customer.
                return null;
            }
        });
        // Selecting a different customer reloads the statement for the current date range.
        customerBox.valueProperty().addListener((obs, old, val) -> refresh());

        fromPicker.setPrefWidth(150);
        toPicker.setPrefWidth(150);
        fromPicker.valueProperty().addListener((obs, old, val) -> refresh());
        toPicker.valueProperty().addListener((obs, old, val) -> refresh());

        // Preset buttons
        Button monthButton = presetButton("This Month", this::setThisMonth);
        // Each preset sets both dates through setRange, so one click loads the statement once.
        Button yearButton  = presetButton("This Year",  this::setThisYear);
        Button allButton   = presetButton("All Time",   this::setAllTime);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        exportButton.setStyle(UiTheme.primaryButtonStyle());
        // Both buttons start disabled and are only enabled by refresh() after a statement has
        // loaded.
        exportButton.setDisable(true);
        exportButton.setOnAction(e -> exportPdf());

        sendButton.setStyle(UiTheme.secondaryButtonStyle());
        sendButton.setDisable(true);
        sendButton.setOnAction(e -> openSendDialog());

        HBox row = new HBox(10,
                customerBox,
                mutedLabel("From"), fromPicker,
                mutedLabel("To"), toPicker,
                monthButton, yearButton, allButton,
                spacer,
                sendButton, exportButton);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private HBox buildBalanceRow() {
        openingBalanceValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 16));
        closingBalanceValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 16));

        return new HBox(16,
                balanceCard("Opening Balance", openingBalanceValue),
                balanceCard("Closing Balance", closingBalanceValue));
    }

    private VBox balanceCard(String label, Label valueLabel) {
        Label captionLabel = new Label(label);
        captionLabel.setFont(Font.font("Segoe UI", 12));
        captionLabel.setTextFill(Color.web("#6B7688"));
        VBox card = new VBox(6, captionLabel, valueLabel);
        card.setPadding(new Insets(14));
        card.setPrefWidth(220);
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    private Button presetButton(String label, Runnable action) {
        Button b = new Button(label);
        b.setStyle(UiTheme.secondaryButtonStyle());
        b.setOnAction(e -> action.run());
        return b;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setTextFill(Color.web("#6B7688"));
        l.setFont(Font.font("Segoe UI", 12));
        return l;
    }

    private void loadCustomers() {
        customerBox.setItems(FXCollections.observableArrayList(customerService.findAll()));
    }

    private void setThisMonth() {
        // For example, on the 17th of a month the range runs from the 1st to the 17th, today
        // included.
        setRange(LocalDate.now().withDayOfMonth(1), LocalDate.now());
    }

    private void setThisYear() {
        setRange(LocalDate.now().withDayOfYear(1), LocalDate.now());
    }

    private void setAllTime() {
        // "All Time" starts at a fixed lower bound, so entries dated before 1 January 2000 fall
        // outside this range.
        setRange(LocalDate.of(2000, 1, 1), LocalDate.now());
    }

    private void setRange(LocalDate from, LocalDate to) {
        // Without the flag, each setValue would fire the picker listener and reload the statement,
        // once with the old "to" and once with the new one. The flag makes both calls return
        // early, and the single refresh below runs with both dates already set.
        suppressRangeEvents = true;
        fromPicker.setValue(from);
        toPicker.setValue(to);
        suppressRangeEvents = false;
        refresh();
    }

    // ── Table building with pagination ──────────────────────────────────────────

    private void buildTable() {
        TableColumn<StatementEntry, String> dateCol = new TableColumn<>("Date");
        // Each cell value is built on demand from the entry, so the table needs no extra property
        // fields on StatementEntry.
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().date().format(DATE_FORMAT)));
        dateCol.setComparator(Comparator.comparing(s -> LocalDateTime.parse(s, DATE_FORMAT)));
        dateCol.setPrefWidth(160);

        TableColumn<StatementEntry, String> descCol = new TableColumn<>("Description");
        descCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().description()));
        descCol.setPrefWidth(240);

        TableColumn<StatementEntry, String> chargeCol = new TableColumn<>("Charge");
        // Zero or negative amounts are shown as "-", so a row shows a figure only in the column
        // that applies to it.
        chargeCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().charge().signum() > 0 ? formatMoney(c.getValue().charge()) : "-"));

        TableColumn<StatementEntry, String> paymentCol = new TableColumn<>("Payment");
        paymentCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().payment().signum() > 0 ? formatMoney(c.getValue().payment()) : "-"));

        TableColumn<StatementEntry, String> balanceCol = new TableColumn<>("Balance");
        balanceCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().runningBalance())));

        tableView.getColumns().addAll(List.of(dateCol, descCol, chargeCol, paymentCol, balanceCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("Select a customer to see their statement."));
    }

    /** Renders a page of entries for the given page index. */
    private javafx.scene.Node createPage(int pageIndex) {
        // When the list is empty, the table is cleared and a single page is kept.
        if (allEntries.isEmpty()) {
            tableView.setItems(FXCollections.observableArrayList());
            pagination.setPageCount(1);
            return tableView;
        }

        int total = allEntries.size();
        // This is a ceiling division: with 41 entries, (41 + 19) / 20 = 3 pages, and the last page
        // holds one row.
        int pageCount = (total + PAGE_SIZE - 1) / PAGE_SIZE;
        pagination.setPageCount(Math.max(1, pageCount));

        // If the index is past the last page, for example because a reload returned fewer entries,
        // the pagination is moved back to the last valid page and the table is left as it is for
        // this call.
        if (pageIndex >= pageCount) {
            // Reset to last valid page
            pagination.setCurrentPageIndex(pageCount - 1);
            return tableView;
        }

        int start = pageIndex * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, total);
        // The subList slice is copied into a new observable list, so later changes to the table's
        // items do not reach allEntries.
        List<StatementEntry> pageItems = allEntries.subList(start, end);
        tableView.setItems(FXCollections.observableArrayList(pageItems));
        return tableView;
    }

    // ── Data loading ────────────────────────────────────────────────────────────

    private void refresh() {
        // This returns early while setRange is updating both pickers.
        if (suppressRangeEvents) {
            return;
        }
        Customer customer = customerBox.getValue();
        LocalDate from = fromPicker.getValue();
        LocalDate to   = toPicker.getValue();

        // If the customer or either date is missing, all loaded state is cleared, both actions are
        // disabled and a single empty page is kept.
        if (customer == null || from == null || to == null) {
            currentStatement = null;
            allEntries = List.of();
            tableView.setItems(FXCollections.observableArrayList());
            openingBalanceValue.setText("-");
            closingBalanceValue.setText("-");
            exportButton.setDisable(true);
            sendButton.setDisable(true);
            pagination.setPageCount(1);
            return;
        }

        // Auto-swap if user accidentally picked from > to
        if (from.isAfter(to)) {
            // Swapping the dates fires the picker listeners: the first setValue reloads with from
            // equal to to, and the second reloads the full corrected range. This call then
            // returns, because those nested refreshes have already done the work.
            fromPicker.setValue(to);
            toPicker.setValue(from);
            return;
        }

        // The statement's entries carry their own running balance; this view only displays it and
        // never recomputes it.
        currentStatement = reportService.customerStatement(customer.getId(), from, to);
        allEntries = currentStatement.entries();

        openingBalanceValue.setText(formatMoney(currentStatement.openingBalance()));
        closingBalanceValue.setText(formatMoney(currentStatement.closingBalance()));

        exportButton.setDisable(false);
        sendButton.setDisable(false);

        // Reset to first page and render
        pagination.setCurrentPageIndex(0);
        // This is called directly because setting the index to 0 while it is already 0 causes no
        // change, so the table would otherwise keep the old rows.
        createPage(0);
    }

    private void exportPdf() {
        if (currentStatement == null) return;
        try {
            // The PDF is generated from the statement currently shown, so it matches the on-screen
            // range and balances.
            java.io.File pdf = reportPdfService.generateCustomerStatementPdf(currentStatement);
            boolean opened = reportPdfService.openFile(pdf);
            // When no viewer can be opened, the saved file's full path is shown so the user can
            // still find it.
            if (!opened) {
                Alert info = new Alert(Alert.AlertType.INFORMATION);
                info.setTitle("Statement Saved");
                info.setHeaderText("Couldn't open a PDF viewer automatically");
                info.setContentText("The statement was saved to:\n" + pdf.getAbsolutePath());
                info.showAndWait();
            }
        } catch (Exception e) {
            // Any failure during generation or opening is reported with the exception message
            // instead of being propagated to the button handler.
            Alert error = new Alert(Alert.AlertType.ERROR);
            error.setTitle("Export Error");
            error.setHeaderText("Could not generate the statement PDF");
            error.setContentText(e.getMessage());
            error.showAndWait();
        }
    }

    /** Generates the statement PDF and opens the send dialog for it. */
    private void openSendDialog() {
        // A fresh PDF is generated on every send, separate from any earlier export.
        if (currentStatement == null) return;
        com.ixrelio.customer.Customer customer = currentStatement.customer();

        java.io.File pdf;
        try {
            pdf = reportPdfService.generateCustomerStatementPdf(currentStatement);
        } catch (Exception ex) {
            Alert error = new Alert(Alert.AlertType.ERROR);
            error.setTitle("Export Error");
            error.setHeaderText("Could not generate the statement PDF");
            error.setContentText(ex.getMessage());
            error.showAndWait();
            return;
        }

        // Map.of rejects null values, so the customer's name must be present here. The closing
        // balance is passed pre-formatted for use in message templates.
        java.util.Map<String, String> placeholders = java.util.Map.of(
                "customerName", customer.getName(),
                "outstandingBalance", formatMoney(currentStatement.closingBalance())
        );

        // The default body states the statement's own from and to dates and its closing balance,
        // formatted the same way as the balance card.
        String defaultSubject = "Statement of Account — " + customer.getName();
        String defaultBody = "Hi " + customer.getName() + ",\n\n"
                + "Attached is your statement of account for "
                + currentStatement.from() + " to " + currentStatement.to()
                + ". Closing balance: " + formatMoney(currentStatement.closingBalance()) + ".\n\n"
                + "Please let us know if you have any questions.";

        // The dialog receives the generated PDF, the customer's phone, the customer id with a
        // CUSTOMER category and "CUSTOMER_STATEMENT" tag, and prefers SMS as the channel.
        com.ixrelio.messaging.ui.SendMessageDialog dialog =
                new com.ixrelio.messaging.ui.SendMessageDialog(
                        "Send Statement — " + customer.getName(),
                        null,
                        customer.getPhone(),
                        placeholders,
                        pdf,
                        "CUSTOMER_STATEMENT",
                        customer.getId(),
                        com.ixrelio.messaging.Category.CUSTOMER,
                        defaultSubject, defaultBody,
                        SendMessageDialog.PreferredChannel.SMS);
        dialog.showAndWait();
    }

    private static String formatMoney(BigDecimal amount) {
        // A null amount prints as zero. Otherwise the absolute value is grouped with no decimals
        // and the sign is placed before the currency; for example, -1234.5 becomes "-UGX 1,235",
        // because BigDecimal formatting rounds half up.
        if (amount == null) return "UGX 0";
        String formatted = String.format("%,.0f", amount.abs());
        return (amount.signum() < 0 ? "-UGX " : "UGX ") + formatted;
    }
}
