/*
 * Shows a supplier statement: the user picks a supplier and a date range, the report service
 * builds the statement, and the view shows its opening and closing balances and pages its entries
 * through a table. Every change to the supplier box or either date picker runs refresh, which
 * either clears the view or loads a new statement into currentStatement and allEntries. The
 * pagination page factory then cuts allEntries into pages of PAGE_SIZE rows for the shared table.
 * The export button stays disabled until a statement is loaded, and exporting hands the stored
 * statement to the PDF service.
 */
package com.ixrelio.report.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.report.ReportPdfService;
import com.ixrelio.report.ReportService;
import com.ixrelio.report.StatementEntry;
import com.ixrelio.report.SupplierStatement;
import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierService;

import java.io.File;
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
import javafx.scene.Node;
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
 * Supplier Statement screen — a date-bound ledger of charges and payments for
 * one supplier, with a running balance.
 *
 * <p>The statement supports a date range, shows opening and closing balances
 * and can be exported as PDF.
 */
public class SupplierStatementView extends BorderPane {

    /**
     * The pattern includes hours and minutes, so each entry's date() value must carry a time of
     * day as well as a date for formatting to succeed.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");

    /** Maximum number of statement rows displayed per page. */
    private static final int PAGE_SIZE = 20;

    /**
     * The three services are looked up from the context holder once, when the view is constructed,
     * and are reused for every refresh and export.
     */
    private final SupplierService supplierService = SpringContextHolder.getBean(SupplierService.class);
    private final ReportService reportService = SpringContextHolder.getBean(ReportService.class);
    private final ReportPdfService reportPdfService = SpringContextHolder.getBean(ReportPdfService.class);

    private final ComboBox<Supplier> supplierBox = new ComboBox<>();
    private final DatePicker fromPicker = new DatePicker();
    private final DatePicker toPicker = new DatePicker();

    private final TableView<StatementEntry> tableView = new TableView<>();
    /** Paginator that splits the statement entries into pages. */
    private final Pagination pagination = new Pagination();
    private final Button exportButton = new Button("Export PDF", new FontIcon(Feather.DOWNLOAD));

    private final Label openingBalanceValue = new Label();
    private final Label closingBalanceValue = new Label();

    /** The full (unpaged) list of entries for the current statement. */
    private List<StatementEntry> allEntries = List.of();

    /**
     * This is null whenever no statement is loaded; exportPdf returns early in that case, and
     * refresh clears it together with allEntries.
     */
    private SupplierStatement currentStatement;
    /**
     * This is true only inside setRange, so the listener-driven refresh calls made while both
     * pickers change return early.
     */
    private boolean suppressRangeEvents;

    public SupplierStatementView() {
        setPadding(new Insets(24));

        setTop(buildHeader());

        buildTable();
        VBox centerBox = new VBox(tableView, pagination);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        centerBox.setPadding(new Insets(16, 0, 0, 0));
        centerBox.setMaxHeight(Double.MAX_VALUE);
        centerBox.setMaxWidth(Double.MAX_VALUE);
        centerBox.setPrefHeight(Region.USE_COMPUTED_SIZE);
        tableView.setMaxHeight(Double.MAX_VALUE);
        tableView.setMaxWidth(Double.MAX_VALUE);
        tableView.setPrefWidth(Region.USE_COMPUTED_SIZE);
        setCenter(centerBox);
        
        // Pagination: each page builds a slice of allEntries
        pagination.setPageFactory(this::createPage);
        pagination.setMaxPageIndicatorCount(8);

        // The supplier list is filled before the default range is set. The refresh that
        // setThisMonth triggers then finds no supplier selected and shows the empty state with
        // dashes.
        loadSuppliers();
        setThisMonth();
    }

    // -----------------------------------------------------------------------
    // Header (picker, presets, balances)
    // -----------------------------------------------------------------------

    private VBox buildHeader() {
        Label title = new Label("Supplier Statement");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        HBox pickerRow = buildPickerRow();
        HBox balanceRow = buildBalanceRow();

        VBox header = new VBox(16, title, pickerRow, balanceRow);
        VBox.setMargin(balanceRow, new Insets(4, 0, 0, 0));
        return header;
    }

    private HBox buildPickerRow() {
        supplierBox.setPromptText("Select a supplier");
        supplierBox.setPrefWidth(220);
        supplierBox.setConverter(new StringConverter<>() {
            @Override public String toString(Supplier s) { return s == null ? "" : s.getName(); }
            // The combo box is never made editable here, so only toString is used, to show each
            // supplier's name.
            @Override public Supplier fromString(String s) { return null; }
        });
        // Changing the supplier, the from date or the to date each reloads the whole statement
        // through refresh.
        supplierBox.valueProperty().addListener((obs, old, val) -> refresh());

        fromPicker.setPrefWidth(150);
        toPicker.setPrefWidth(150);
        fromPicker.valueProperty().addListener((obs, old, val) -> refresh());
        toPicker.valueProperty().addListener((obs, old, val) -> refresh());

        Button monthButton = presetButton("This Month", this::setThisMonth);
        Button yearButton = presetButton("This Year", this::setThisYear);
        Button allButton = presetButton("All Time", this::setAllTime);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        exportButton.setStyle(UiTheme.primaryButtonStyle());
        exportButton.setDisable(true);
        exportButton.setOnAction(e -> exportPdf());

        HBox row = new HBox(10, supplierBox, mutedLabel("From"), fromPicker,
                mutedLabel("To"), toPicker, monthButton, yearButton, allButton,
                spacer, exportButton);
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
        Button button = new Button(label);
        button.setStyle(UiTheme.secondaryButtonStyle());
        button.setOnAction(e -> action.run());
        return button;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setTextFill(Color.web("#6B7688"));
        l.setFont(Font.font("Segoe UI", 12));
        return l;
    }

    private void loadSuppliers() {
        supplierBox.setItems(FXCollections.observableArrayList(supplierService.findAll()));
    }

    private void setThisMonth() {
        // On 17 March, for example, this sets the range from 1 March to 17 March.
        setRange(LocalDate.now().withDayOfMonth(1), LocalDate.now());
    }

    private void setThisYear() {
        setRange(LocalDate.now().withDayOfYear(1), LocalDate.now());
    }

    private void setAllTime() {
        // The All Time preset always starts at this fixed date and ends today.
        setRange(LocalDate.of(2000, 1, 1), LocalDate.now());
    }

    /** Programmatically set the range without firing intermediate refreshes. */
    private void setRange(LocalDate from, LocalDate to) {
        // Without the flag, setting from first would refresh with the new from date and the old to
        // date. That can be a spurious from-after-to swap or an extra service call; with the flag,
        // exactly one refresh runs after both pickers hold their final values.
        suppressRangeEvents = true;
        fromPicker.setValue(from);
        toPicker.setValue(to);
        suppressRangeEvents = false;
        refresh();
    }

    // -----------------------------------------------------------------------
    // Table
    // -----------------------------------------------------------------------

    private void buildTable() {
        TableColumn<StatementEntry, String> dateCol = new TableColumn<>("Date");
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().date().format(DATE_FORMAT)));
        dateCol.setComparator(Comparator.comparing(s -> LocalDateTime.parse(s, DATE_FORMAT)));
        dateCol.setPrefWidth(160);

        TableColumn<StatementEntry, String> descCol = new TableColumn<>("Description");
        descCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().description()));
        descCol.setPrefWidth(240);

        TableColumn<StatementEntry, String> chargeCol = new TableColumn<>("Charge");
        // A zero or negative charge is shown as a dash, and only positive amounts are formatted.
        // The payment column below follows the same rule.
        chargeCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().charge().signum() > 0 ? formatMoney(c.getValue().charge()) : "-"));

        TableColumn<StatementEntry, String> paymentCol = new TableColumn<>("Payment");
        paymentCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().payment().signum() > 0 ? formatMoney(c.getValue().payment()) : "-"));

        TableColumn<StatementEntry, String> balanceCol = new TableColumn<>("Balance");
        // The running balance is always formatted, even when it is zero or negative, so the column
        // shows the sign through formatMoney.
        balanceCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().runningBalance())));

        tableView.getColumns().addAll(List.of(dateCol, descCol, chargeCol, paymentCol, balanceCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Hint shown when the table has no rows.
        tableView.setPlaceholder(new Label("Select a supplier to see their statement."));
    }

    // -----------------------------------------------------------------------
    // Data
    // -----------------------------------------------------------------------

    /** Builds the table content for one pagination page. */
    private Node createPage(int pageIndex) {
        // The empty path resets the page count to 1, as refresh also does on its own empty path.
        if (allEntries.isEmpty()) {
            // No statement / no data: display an empty table with a placeholder.
            tableView.setItems(FXCollections.observableArrayList());
            pagination.setPageCount(1);
            return tableView;
        }
        int total = allEntries.size();
        // This is ceiling division. With 45 entries, (45 + 19) / 20 = 3 pages, and page 2 covers
        // indices 40 to 44.
        int pageCount = (total + PAGE_SIZE - 1) / PAGE_SIZE;
        pagination.setPageCount(Math.max(1, pageCount));
        
        // An index past the last page leaves the table items as they are for this call and moves
        // the pagination to the last valid page instead.
        if (pageIndex >= pageCount) {
            pagination.setCurrentPageIndex(pageCount - 1);
            return tableView;
        }
        
        int start = pageIndex * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, total);
        // subList gives a view into allEntries, and it is copied into a new observable list before
        // being handed to the table.
        List<StatementEntry> pageItems = allEntries.subList(start, end);
        tableView.setItems(FXCollections.observableArrayList(pageItems));
        return tableView;
    }

    private void refresh() {
        // Listener calls fired while setRange is updating both pickers are ignored here; setRange
        // then calls refresh once itself.
        if (suppressRangeEvents) return;

        Supplier supplier = supplierBox.getValue();
        LocalDate from = fromPicker.getValue();
        LocalDate to = toPicker.getValue();
        // If any of the three inputs is missing, the view falls back to a blank state: no
        // statement, no rows, dashes for both balances, export disabled and a single page.
        if (supplier == null || from == null || to == null) {
            currentStatement = null;
            allEntries = List.of();
            tableView.setItems(FXCollections.observableArrayList());
            openingBalanceValue.setText("-");
            closingBalanceValue.setText("-");
            exportButton.setDisable(true);
            pagination.setPageCount(1);
            return;
        }
        // Each setValue fires a picker listener. The first call sees from equal to to and loads a
        // one-day statement; the second then loads the swapped range. This call returns so that it
        // loads nothing itself.
        if (from.isAfter(to)) {
            // Swap the dates; the picker listeners trigger the refresh.
            fromPicker.setValue(to);
            toPicker.setValue(from);
            return;
        }
        currentStatement = reportService.supplierStatement(supplier.getId(), from, to);
        allEntries = currentStatement.entries();

        openingBalanceValue.setText(formatMoney(currentStatement.openingBalance()));
        closingBalanceValue.setText(formatMoney(currentStatement.closingBalance()));
        // Export is enabled only once a statement has been stored, which matches the null check in
        // exportPdf.
        exportButton.setDisable(false);

        // Refresh pagination (back to first page)
        pagination.setCurrentPageIndex(0);
        // createPage is called directly because setting the index to 0 fires no change when the
        // index is already 0. The direct call also recomputes the page count for the new entries.
        createPage(0); // prime the table with page 0
    }

    private void exportPdf() {
        if (currentStatement == null) return;
        try {
            // Any exception from generating or opening the file is caught below and shown in an
            // error dialog with its message; nothing is rethrown.
            File pdf = reportPdfService.generateSupplierStatementPdf(currentStatement);
            boolean opened = reportPdfService.openFile(pdf);
            // If no viewer could be opened, the file still exists, so the user is shown its
            // absolute path instead.
            if (!opened) {
                Alert info = new Alert(Alert.AlertType.INFORMATION);
                info.setTitle("Statement Saved");
                info.setHeaderText("Couldn't open a PDF viewer automatically");
                info.setContentText("The statement was saved to:\n" + pdf.getAbsolutePath());
                info.showAndWait();
            }
        } catch (Exception e) {
            Alert error = new Alert(Alert.AlertType.ERROR);
            error.setTitle("Export Error");
            error.setHeaderText("Could not generate the statement PDF");
            error.setContentText(e.getMessage());
            error.showAndWait();
        }
    }

    /** Formats an amount for display: signed, prefixed with "UGX ". */
    private static String formatMoney(BigDecimal amount) {
        // A null amount is shown as zero rather than failing.
        if (amount == null) return "UGX 0";
        // The absolute value is formatted with grouping and no decimals, and the sign is put in
        // front of the prefix. Formatter rounds a BigDecimal half-up, so -1234567.6 becomes "-UGX
        // 1,234,568" in a locale that uses commas for grouping.
        String formatted = String.format("%,.0f", amount.abs());
        return (amount.signum() < 0 ? "-UGX " : "UGX ") + formatted;
    }
}
