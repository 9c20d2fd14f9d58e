/*
 * Shows purchases between two dates as a report screen: a header with date pickers, preset range
 * buttons, an export button and five summary cards, above a paged table. Every range change goes
 * through refresh, which loads whole-range totals into the cards and keeps them in
 * currentFullReport for PDF export, then loads the first table page through createPage. Pagination
 * calls createPage again whenever the user moves to another page, so rows are fetched from the
 * report service on demand, PAGE_SIZE at a time. Preset buttons set both pickers under the
 * suppressRangeEvents flag so the range loads once, not once per picker.
 */
package com.ixrelio.report.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.purchase.Purchase;
import com.ixrelio.report.PurchaseReport;
import com.ixrelio.report.ReportPdfService;
import com.ixrelio.report.ReportService;

import java.io.File;
import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.data.domain.Page;

public class PurchaseReportView extends BorderPane {

    /**
     * Used only by the Date column: day, short month name, year, then 24-hour time.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");
    /**
     * Rows per table page, passed straight to getPurchasePage; for example 45 purchases in range
     * give 3 pages of 20, 20 and 5.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Both services are looked up through SpringContextHolder when the view is built, so the view
     * can be created with plain new, as ReportView does.
     */
    private final ReportService    reportService    = SpringContextHolder.getBean(ReportService.class);
    private final ReportPdfService reportPdfService = SpringContextHolder.getBean(ReportPdfService.class);

    private final DatePicker                    fromPicker      = new DatePicker();
    private final DatePicker                    toPicker        = new DatePicker();
    private final TableView<Purchase>           tableView       = new TableView<>();
    private final Pagination                    pagination      = new Pagination();
    private final Label                         totalPurchasesValue   = new Label();
    private final Label                         totalPaidValue        = new Label();
    private final Label                         totalBalanceDueValue  = new Label();
    private final Label                         purchaseCountValue    = new Label();
    private final Label                         averagePurchaseValue  = new Label();

    /**
     * Whole-range report from the last refresh that got past its null and order checks; exportPdf
     * exports exactly this and does nothing while it is still null.
     */
    private PurchaseReport currentFullReport;
    /**
     * True only while setRange writes both pickers, making the picker listeners' refresh calls
     * return at once.
     */
    private boolean       suppressRangeEvents;

    public PurchaseReportView() {
        setPadding(new Insets(24));

        VBox header = buildHeader();
        setTop(header);

        buildTable();

        VBox centerBox = new VBox(tableView, pagination);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        centerBox.setPadding(new Insets(16, 0, 0, 0));
        centerBox.setMaxHeight(Double.MAX_VALUE);
        centerBox.setMaxWidth(Double.MAX_VALUE);
        centerBox.setPrefHeight(USE_COMPUTED_SIZE);
        tableView.setMaxHeight(Double.MAX_VALUE);
        tableView.setMaxWidth(Double.MAX_VALUE);
        tableView.setPrefWidth(USE_COMPUTED_SIZE);
        setCenter(centerBox);

        // Pagination calls createPage with the new index each time the current page index changes.
        pagination.setPageFactory(this::createPage);
        pagination.setMaxPageIndicatorCount(8);

        // Runs last so the pickers, labels, table and page factory all exist before the first
        // load; it sets the range to the first of this month through today.
        setThisMonth();
    }

    // ---- Header (range + KPIs) ----

    private VBox buildHeader() {
        Label title = new Label("Purchase Report");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        HBox rangeRow = buildRangeRow();
        FlowPane kpiRow = buildKpiRow();

        VBox header = new VBox(16, title, rangeRow, kpiRow);
        VBox.setMargin(kpiRow, new Insets(4, 0, 0, 0));
        return header;
    }

    private HBox buildRangeRow() {
        fromPicker.setPrefWidth(150);
        toPicker.setPrefWidth(150);
        // Any change to either picker, by the user or by code, reloads; the date swap in refresh
        // depends on this to reload after reordering.
        fromPicker.valueProperty().addListener((obs, old, val) -> refresh());
        toPicker.valueProperty().addListener((obs, old, val) -> refresh());

        Button todayButton = presetButton("Today", this::setToday);
        Button weekButton = presetButton("This Week", this::setThisWeek);
        Button monthButton = presetButton("This Month", this::setThisMonth);
        Button yearButton = presetButton("This Year", this::setThisYear);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button exportButton = new Button("Export PDF", new FontIcon(Feather.DOWNLOAD));
        exportButton.setStyle(UiTheme.primaryButtonStyle());
        exportButton.setOnAction(e -> exportPdf());

        HBox row = new HBox(10,
                mutedLabel("From"), fromPicker,
                mutedLabel("To"), toPicker,
                todayButton, weekButton, monthButton, yearButton,
                spacer, exportButton);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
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

    private void setToday()     { setRange(LocalDate.now(), LocalDate.now()); }
    /**
     * Moves back to the Monday of the current week, so on Sunday the range spans seven days and on
     * Monday just today.
     */
    private void setThisWeek()  { setRange(LocalDate.now().with(DayOfWeek.MONDAY), LocalDate.now()); }
    private void setThisMonth() { setRange(LocalDate.now().withDayOfMonth(1), LocalDate.now()); }
    private void setThisYear()  { setRange(LocalDate.now().withDayOfYear(1), LocalDate.now()); }

    /**
     * Both values are written with the flag set so neither listener reloads a half-updated range,
     * then a single refresh loads the final pair.
     */
    private void setRange(LocalDate from, LocalDate to) {
        suppressRangeEvents = true;
        fromPicker.setValue(from);
        toPicker.setValue(to);
        suppressRangeEvents = false;
        refresh();
    }

    private FlowPane buildKpiRow() {
        totalPurchasesValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
        totalPaidValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
        totalBalanceDueValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
        purchaseCountValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
        averagePurchaseValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));

        FlowPane row = new FlowPane();
        row.setHgap(16);
        row.setVgap(16);
        row.getChildren().addAll(
                kpiCard("Total Purchases",           totalPurchasesValue,   Feather.TRUCK,              UiTheme.COLOR_ACCENT),
                kpiCard("Total Paid",                totalPaidValue,        Feather.CHECK,              "#27AE60"),
                kpiCard("Balance Due to Suppliers",  totalBalanceDueValue,  Feather.ALERT_TRIANGLE,     "#E2A03F"),
                kpiCard("Number of Purchases",       purchaseCountValue,    Feather.HASH,               UiTheme.COLOR_ACCENT),
                kpiCard("Average Purchase",          averagePurchaseValue,  Feather.BAR_CHART_2,        UiTheme.COLOR_ACCENT)
        );
        return row;
    }

    private VBox kpiCard(String label, Label valueLabel, Feather icon, String accentColor) {
        FontIcon fontIcon = new FontIcon(icon);
        fontIcon.setIconSize(18);
        fontIcon.setIconColor(Color.web(accentColor));
        StackPane iconBox = new StackPane(fontIcon);
        iconBox.setPrefSize(32, 32);
        // Appending 22 to a six-digit hex such as #27AE60 gives #27AE6022, the same colour at low
        // alpha, so the icon sits on a faint tint of its accent.
        iconBox.setStyle("-fx-background-color: " + accentColor + "22; -fx-background-radius: 8;");

        Label captionLabel = new Label(label);
        captionLabel.setFont(Font.font("Segoe UI", 12));
        captionLabel.setTextFill(Color.web("#6B7688"));

        HBox top = new HBox(10, iconBox, captionLabel);
        top.setAlignment(Pos.CENTER_LEFT);

        VBox card = new VBox(8, top, valueLabel);
        card.setPadding(new Insets(14));
        card.setPrefWidth(190);
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    // ---- Table ----

    private void buildTable() {
        TableColumn<Purchase, String> invoiceCol = new TableColumn<>("Invoice #");
        // Purchases without an invoice number show "-".
        invoiceCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getInvoiceNumber() != null ? c.getValue().getInvoiceNumber() : "-"));

        TableColumn<Purchase, String> dateCol = new TableColumn<>("Date");
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getPurchaseDate().format(DATE_FORMAT)));
        dateCol.setComparator(Comparator.comparing(s -> LocalDateTime.parse(s, DATE_FORMAT)));
        dateCol.setPrefWidth(160);

        TableColumn<Purchase, String> supplierCol = new TableColumn<>("Supplier");
        supplierCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSupplier().getName()));
        supplierCol.setPrefWidth(180);

        TableColumn<Purchase, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getStatus().toString()));

        TableColumn<Purchase, String> totalCol = new TableColumn<>("Total");
        totalCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getTotal())));

        TableColumn<Purchase, String> paidCol = new TableColumn<>("Paid");
        paidCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getAmountPaid())));

        TableColumn<Purchase, String> balanceCol = new TableColumn<>("Balance Due");
        balanceCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getBalanceDue())));

        TableColumn<Purchase, String> itemsCol = new TableColumn<>("Items");
        // Shows how many line items the purchase has, not their total quantity.
        itemsCol.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().getItems().size())));

        tableView.getColumns().addAll(List.of(invoiceCol, dateCol, supplierCol, statusCol, totalCol, paidCol, balanceCol, itemsCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No purchases in this date range."));
    }

    private Node createPage(int pageIndex) {
        // With either date cleared the table is emptied and the service is not called.
        if (fromPicker.getValue() == null || toPicker.getValue() == null) {
            tableView.setItems(FXCollections.observableArrayList());
            return tableView;
        }

        LocalDate from = fromPicker.getValue();
        LocalDate to = toPicker.getValue();

        // Reversed range: each setValue fires the picker listener, so refresh runs on the
        // corrected range and this call returns without loading.
        if (from.isAfter(to)) {
            fromPicker.setValue(to);
            toPicker.setValue(from);
            return tableView;
        }

        Page<Purchase> page = reportService.getPurchasePage(from, to, pageIndex, PAGE_SIZE);
        int totalPages = page.getTotalPages();
        // Zero total pages skips this branch and falls through to the else.
        if (totalPages > 0) {
            pagination.setPageCount(totalPages);
            // A shorter range can leave the index past the end, e.g. index 4 when the new range
            // has 3 pages; the jump to index 2 is deferred until this factory call returns, and
            // that index change calls createPage again to load the rows.
            if (pageIndex >= totalPages) {
                Platform.runLater(() -> pagination.setCurrentPageIndex(totalPages - 1));
                return tableView;
            }
        } else {
            // No matching purchases still gives one empty page, so the placeholder text shows
            // instead of an empty pager.
            pagination.setPageCount(1);
        }
        tableView.setItems(FXCollections.observableArrayList(page.getContent()));
        return tableView;
    }

    private void refresh() {
        // Skips reloads fired by the picker listeners while setRange is writing both values.
        if (suppressRangeEvents) return;

        LocalDate from = fromPicker.getValue();
        LocalDate to = toPicker.getValue();
        // A cleared picker resets the cards to "-" and the pager to one page, but leaves
        // currentFullReport as it was.
        if (from == null || to == null) {
            tableView.setItems(FXCollections.observableArrayList());
            totalPurchasesValue.setText("-");
            totalPaidValue.setText("-");
            totalBalanceDueValue.setText("-");
            purchaseCountValue.setText("-");
            averagePurchaseValue.setText("-");
            pagination.setPageCount(1);
            return;
        }
        // Example: From 10, To 5 of a month sets From to 5 (refresh loads 5 to 5), then To to 10
        // (refresh loads 5 to 10); this call then stops.
        if (from.isAfter(to)) {
            fromPicker.setValue(to);
            toPicker.setValue(from);
            return;
        }

        // Totals cover the whole range, not only the visible page.
        currentFullReport = reportService.purchaseReport(from, to);
        totalPurchasesValue.setText(formatMoney(currentFullReport.totalPurchases()));
        totalPaidValue.setText(formatMoney(currentFullReport.totalPaid()));
        totalBalanceDueValue.setText(formatMoney(currentFullReport.totalBalanceDue()));
        purchaseCountValue.setText(String.valueOf(currentFullReport.purchaseCount()));
        averagePurchaseValue.setText(formatMoney(currentFullReport.averagePurchaseValue()));
        // Setting the index calls the page factory only when it actually changes, so createPage(0)
        // is also called directly to reload when already on the first page.
        pagination.setCurrentPageIndex(0);
        createPage(0);
    }

    private void exportPdf() {
        // Nothing to export until a range has loaded.
        if (currentFullReport == null) return;
        try {
            File pdf = reportPdfService.generatePurchaseReportPdf(currentFullReport);
            // A false result leaves the file on disk and tells the user its path.
            boolean opened = reportPdfService.openFile(pdf);
            if (!opened) {
                Alert info = new Alert(Alert.AlertType.INFORMATION);
                info.setTitle("Report Saved");
                info.setHeaderText("Couldn't open a PDF viewer automatically");
                info.setContentText("The report was saved to:\n" + pdf.getAbsolutePath());
                info.showAndWait();
            }
        } catch (Exception e) {
            Alert error = new Alert(Alert.AlertType.ERROR);
            error.setTitle("Export Error");
            error.setHeaderText("Could not generate the report PDF");
            error.setContentText(e.getMessage());
            error.showAndWait();
        }
    }

    private static String formatMoney(BigDecimal amount) {
        // Missing amounts show as zero rather than failing.
        if (amount == null) return "UGX 0";
        // Rounds to whole units with the default locale's grouping, e.g. 1234567.5 becomes "UGX
        // 1,234,568".
        return "UGX " + String.format("%,.0f", amount);
    }
}
