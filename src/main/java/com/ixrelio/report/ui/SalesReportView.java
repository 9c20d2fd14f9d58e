/*
 * Shows a date-range sales report: two date pickers or four preset buttons choose the range, and
 * each change runs refresh, which loads a whole-range SalesReport into seven metric labels and
 * resets the paged sales table. The Pagination page factory, createPage, fetches one page of sales
 * for the current pickers and keeps the page count in step with the result. setRange writes both
 * pickers under the suppressRangeEvents flag so that one range change produces one reload. PDF
 * export reuses the last report that refresh loaded instead of querying again.
 */
package com.ixrelio.report.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.report.ReportPdfService;
import com.ixrelio.report.ReportService;
import com.ixrelio.report.SalesReport;
import com.ixrelio.sales.Sale;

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

/**
 * Sales report screen: pick a date range, see a list of billed sales plus
 * key metrics (total sales, total profit). The sales table is paginated;
 * metrics reflect the whole range.
 * <p>
 * Date range can be set via the From/To pickers or quick-select buttons
 * (Today, This Week, This Month, This Year).
 */
public class SalesReportView extends BorderPane {

    /**
     * Includes hours and minutes, so the sale date must carry a time of day for the Date column to
     * format.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");
    /**
     * Rows per table page; for example, 45 sales in range give 3 pages, the last holding 5 rows.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Both services are looked up through SpringContextHolder once, when the view is constructed,
     * not on each use.
     */
    private final ReportService reportService = SpringContextHolder.getBean(ReportService.class);
    private final ReportPdfService reportPdfService = SpringContextHolder.getBean(ReportPdfService.class);

    private final DatePicker fromPicker = new DatePicker();
    private final DatePicker toPicker = new DatePicker();

    private final TableView<Sale> tableView = new TableView<>();
    private final Pagination pagination = new Pagination();

    private final Label totalSalesValue = new Label();
    private final Label totalCashCollectedValue = new Label();
    private final Label totalOutstandingValue = new Label();
    private final Label realizedProfitValue = new Label();
    private final Label expectedProfitValue = new Label();
    private final Label totalDiscountValue = new Label();
    private final Label saleCountValue = new Label();

    /**
     * Set only by refresh after a successful load and read by exportPdf; it stays null until the
     * first load, and export does nothing while it is null.
     */
    private SalesReport currentFullReport;
    /**
     * True only while setRange writes both pickers, so the picker listeners' refresh calls return
     * at once and setRange runs a single refresh afterwards.
     */
    private boolean suppressRangeEvents;

    public SalesReportView() {
        setPadding(new Insets(24));
        setTop(buildHeader());

        buildTable();
        VBox centerBox = new VBox(tableView, pagination);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        centerBox.setPadding(new Insets(16, 0, 0, 0));
        centerBox.setMaxHeight(Double.MAX_VALUE);
        centerBox.setMaxWidth(Double.MAX_VALUE);
        // -1 is Region.USE_COMPUTED_SIZE, so the box sizes from its children while the max sizes
        // let it grow to fill the center.
        centerBox.setPrefHeight(-1);
        tableView.setMaxHeight(Double.MAX_VALUE);
        tableView.setMaxWidth(Double.MAX_VALUE);
        tableView.setPrefWidth(-1);
        setCenter(centerBox);

        // The factory runs whenever the current page index changes; refresh also calls createPage
        // directly, because setting an index that is already 0 does not fire it.
        pagination.setPageFactory(this::createPage);
        pagination.setMaxPageIndicatorCount(8);

        // Default to This Month
        setThisMonth();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Header: title + date range + metric cards
    // ─────────────────────────────────────────────────────────────────────────

    private VBox buildHeader() {
        Label title = new Label("Sales Report");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        HBox rangeRow = buildRangeRow();
        FlowPane kpiRow = buildKpiRow();

        VBox header = new VBox(16, title, rangeRow, kpiRow);
        VBox.setMargin(kpiRow, new Insets(4, 0, 0, 0));
        return header;
    }

    /**
     * The value listeners registered here are what make a hand-picked date reload the report; the
     * preset buttons instead go through setRange.
     */
    private HBox buildRangeRow() {
        fromPicker.setPrefWidth(150);
        toPicker.setPrefWidth(150);
        fromPicker.valueProperty().addListener((obs, old, val) -> refresh());
        toPicker.valueProperty().addListener((obs, old, val) -> refresh());

        Button todayButton = presetButton("Today", this::setToday);
        Button weekButton = presetButton("This Week", this::setThisWeek);
        Button monthButton = presetButton("This Month", this::setThisMonth);
        Button yearButton = presetButton("This Year", this::setThisYear);

        // Takes all spare width so the Export button sits at the far right of the row.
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

    private void setToday() {
        setRange(LocalDate.now(), LocalDate.now());
    }

    /**
     * with(DayOfWeek.MONDAY) moves to the Monday of the current Monday-to-Sunday week; on a
     * Wednesday the range starts two days earlier, on a Sunday six days earlier.
     */
    private void setThisWeek() {
        setRange(LocalDate.now().with(DayOfWeek.MONDAY), LocalDate.now());
    }

    private void setThisMonth() {
        setRange(LocalDate.now().withDayOfMonth(1), LocalDate.now());
    }

    private void setThisYear() {
        setRange(LocalDate.now().withDayOfYear(1), LocalDate.now());
    }

    /**
     * Both pickers must change before any reload, because the first write alone can produce a
     * reversed range. For example, from 1–31 March to Today: writing from=today first would leave
     * from after 31 March and trigger the swap logic on an unintended range.
     */
    private void setRange(LocalDate from, LocalDate to) {
        suppressRangeEvents = true;
        fromPicker.setValue(from);
        toPicker.setValue(to);
        suppressRangeEvents = false;
        refresh();
    }

    /**
     * The seven value labels are fields so that refresh can rewrite their text later; this method
     * only styles them and wraps each in a card.
     */
    private FlowPane buildKpiRow() {
        for (Label label : List.of(totalSalesValue, totalCashCollectedValue, totalOutstandingValue,
                realizedProfitValue, expectedProfitValue, totalDiscountValue, saleCountValue)) {
            label.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
        }

        FlowPane row = new FlowPane();
        row.setHgap(16);
        row.setVgap(16);
        row.getChildren().addAll(
                kpiCard("Total Sales (Billed)", totalSalesValue, Feather.SHOPPING_CART, UiTheme.COLOR_ACCENT),
                kpiCard("Cash Collected", totalCashCollectedValue, Feather.DOLLAR_SIGN, "#27AE60"),
                kpiCard("Outstanding", totalOutstandingValue, Feather.CLOCK, "#E2A03F"),
                kpiCard("Realized Profit", realizedProfitValue, Feather.TRENDING_UP, "#27AE60"),
                kpiCard("Expected Profit", expectedProfitValue, Feather.TRENDING_UP, UiTheme.COLOR_ACCENT),
                kpiCard("Total Discount", totalDiscountValue, Feather.PERCENT, "#E2A03F"),
                kpiCard("Number of Sales", saleCountValue, Feather.HASH, UiTheme.COLOR_ACCENT));
        return row;
    }

    /**
     * accentColor must be a #RRGGBB string: appending "22" turns it into #RRGGBBAA, so "#27AE60"
     * gives a faint translucent green behind the icon.
     */
    private VBox kpiCard(String label, Label valueLabel, Feather icon, String accentColor) {
        FontIcon fontIcon = new FontIcon(icon);
        fontIcon.setIconSize(18);
        fontIcon.setIconColor(Color.web(accentColor));

        StackPane iconBox = new StackPane(fontIcon);
        iconBox.setPrefSize(32, 32);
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

    // ─────────────────────────────────────────────────────────────────────────
    // Table
    // ─────────────────────────────────────────────────────────────────────────

    private void buildTable() {
        // Every column is a String column, so money and dates are formatted in the cell factory
        // and the table sorts them as text.
        TableColumn<Sale, String> numberCol = new TableColumn<>("Sale #");
        numberCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSaleNumber()));

        TableColumn<Sale, String> dateCol = new TableColumn<>("Date");
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSaleDate().format(DATE_FORMAT)));
        dateCol.setComparator(Comparator.comparing(s -> LocalDateTime.parse(s, DATE_FORMAT)));
        dateCol.setPrefWidth(160);

        TableColumn<Sale, String> customerCol = new TableColumn<>("Customer");
        // A sale with no customer shows as "Walk-in" rather than failing on getName.
        customerCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getCustomer() != null ? c.getValue().getCustomer().getName() : "Walk-in"));
        customerCol.setPrefWidth(160);

        TableColumn<Sale, String> typeCol = new TableColumn<>("Type");
        typeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSaleType().toString()));

        TableColumn<Sale, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getStatus().toString()));

        TableColumn<Sale, String> totalCol = new TableColumn<>("Total");
        totalCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getTotal())));

        TableColumn<Sale, String> paidCol = new TableColumn<>("Paid");
        paidCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getAmountPaid())));

        TableColumn<Sale, String> balanceCol = new TableColumn<>("Balance Due");
        balanceCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getBalanceDue())));

        TableColumn<Sale, String> discountCol = new TableColumn<>("Discount");
        discountCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getDiscountTotal())));

        TableColumn<Sale, String> profitCol = new TableColumn<>("Realized Profit");
        profitCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().totalProfit())));

        tableView.getColumns().addAll(List.of(numberCol, dateCol, customerCol, typeCol, statusCol,
                totalCol, paidCol, balanceCol, discountCol, profitCol));
        // Columns share the table width, so no horizontal scrollbar appears and the preferred
        // widths act only as proportions.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No sales in this date range."));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Data loading
    // ─────────────────────────────────────────────────────────────────────────

    private Node createPage(int pageIndex) {
        // With either date cleared, the table is emptied and no query is made.
        if (fromPicker.getValue() == null || toPicker.getValue() == null) {
            tableView.setItems(FXCollections.observableArrayList());
            return tableView;
        }
        LocalDate from = fromPicker.getValue();
        LocalDate to = toPicker.getValue();
        if (from.isAfter(to)) {
            // Swap if user picked backwards
            fromPicker.setValue(to);
            toPicker.setValue(from);
            return tableView;
        }
        // Spring Data pages are zero-based, matching the Pagination index passed in.
        Page<Sale> page = reportService.getSalesPage(from, to, pageIndex, PAGE_SIZE);

        // If the requested page index is past the last page, move the
        // pagination back to the last existing page.
        int totalPages = page.getTotalPages();
        if (totalPages > 0) {
            pagination.setPageCount(totalPages);
            if (pageIndex >= totalPages) {
                int lastPageIndex = totalPages - 1;
                // The index change is deferred because this method is running inside the page
                // factory; the later change calls createPage again with a valid index, and the
                // table keeps its old rows until then.
                Platform.runLater(() -> pagination.setCurrentPageIndex(lastPageIndex));
                return tableView;
            }
        } else {
            // Pagination needs at least one page, so an empty range still shows page 1 with the
            // table placeholder.
            pagination.setPageCount(1);
        }

        tableView.setItems(FXCollections.observableArrayList(page.getContent()));
        return tableView;
    }

    /**
     * Loads the whole-range totals, then resets the table to the first page; the totals never
     * depend on which page is shown.
     */
    private void refresh() {
        if (suppressRangeEvents) return;
        LocalDate from = fromPicker.getValue();
        LocalDate to = toPicker.getValue();
        // The metric labels show "-" rather than zeros, so a cleared date reads differently from a
        // range with no sales.
        if (from == null || to == null) {
            tableView.setItems(FXCollections.observableArrayList());
            totalSalesValue.setText("-");
            totalCashCollectedValue.setText("-");
            totalOutstandingValue.setText("-");
            realizedProfitValue.setText("-");
            expectedProfitValue.setText("-");
            totalDiscountValue.setText("-");
            saleCountValue.setText("-");
            pagination.setPageCount(1);
            return;
        }
        if (from.isAfter(to)) {
            // The swap goes back through the picker listeners, which run refresh again; the second
            // write loads the corrected range, so nothing more is done here.
            fromPicker.setValue(to);
            toPicker.setValue(from);
            return;
        }

        currentFullReport = reportService.salesReport(from, to);

        totalSalesValue.setText(formatMoney(currentFullReport.totalSales()));
        totalCashCollectedValue.setText(formatMoney(currentFullReport.totalCashCollected()));
        totalOutstandingValue.setText(formatMoney(currentFullReport.totalOutstanding()));
        realizedProfitValue.setText(formatMoney(currentFullReport.totalProfit()));
        expectedProfitValue.setText(formatMoney(currentFullReport.totalExpectedProfit()));
        totalDiscountValue.setText(formatMoney(currentFullReport.totalDiscount()));
        saleCountValue.setText(String.valueOf(currentFullReport.saleCount()));

        // Red marks a loss; zero and positive profit both show green.
        realizedProfitValue.setTextFill(
                currentFullReport.totalProfit().signum() < 0 ? Color.web("#EB5757") : Color.web("#27AE60"));

        // Going back to page 0 keeps a later page index from pointing past the end of a shorter
        // new range.
        pagination.setCurrentPageIndex(0);
        createPage(0);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PDF export
    // ─────────────────────────────────────────────────────────────────────────

    private void exportPdf() {
        // Export is skipped until a report has been loaded.
        if (currentFullReport == null) return;
        try {
            File pdf = reportPdfService.generateSalesReportPdf(currentFullReport);
            // A false result still leaves the saved file, so the user gets its absolute path
            // instead of an error.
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

    /**
     * A null amount shows as "UGX 0". The sign is taken from the amount and the digits from its
     * absolute value with no decimals, so -1500 gives "-UGX 1,500", and -0.3 gives "-UGX 0".
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        String formatted = String.format("%,.0f", amount.abs());
        return (amount.signum() < 0 ? "-UGX " : "UGX ") + formatted;
    }
}
