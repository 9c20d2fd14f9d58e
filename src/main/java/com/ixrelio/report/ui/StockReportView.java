/*
 * Builds a JavaFX screen for the stock report fetched from ReportService. The constructor lays out
 * the header, KPI cards, table and pagination, then calls refresh() to load the report and fill
 * the KPI labels. filterAndPaginate() narrows the report's products by the search text into
 * fullProductList, and createPage() slices that list into pages of PAGE_SIZE rows on one shared
 * TableView. currentReport and fullProductList are the shared state, and refresh() must run before
 * a non-blank search is filtered, since the filter reads currentReport. Export passes the whole
 * currentReport to ReportPdfService.
 */
package com.ixrelio.report.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.product.Product;
import com.ixrelio.report.ReportPdfService;
import com.ixrelio.report.ReportService;
import com.ixrelio.report.StockReport;

import java.io.File;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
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

/**
 * Stock summary report — shows the products with quantities, reorder levels,
 * and inventory value, with a low-stock indicator. Includes search,
 * pagination, summary KPIs, and a PDF export.
 */
public class StockReportView extends BorderPane {

    /**
     * Gives a two-digit day, abbreviated month, four-digit year and 24-hour time for the "As of"
     * line under the title.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");
    /**
     * Rows per page; createPage derives the page count from it by ceiling division.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Both services come from the Spring context when the field is initialised, so the context
     * must be ready before this view is constructed.
     */
    private final ReportService reportService = SpringContextHolder.getBean(ReportService.class);
    private final ReportPdfService reportPdfService = SpringContextHolder.getBean(ReportPdfService.class);

    /**
     * A single table is reused for every page: createPage swaps its items and returns this same
     * node instead of building a new one.
     */
    private final TableView<Product> tableView = new TableView<>();
    private final TextField searchField = new TextField();
    private final Pagination pagination = new Pagination();

    /**
     * KPI value labels are created here, styled in buildKpiRow and given text only in refresh().
     */
    private final Label totalProductsValue = new Label();
    private final Label totalStockValueValue = new Label();
    private final Label lowStockCountValue = new Label();
    private final Label generatedAtLabel = new Label();

    /** Full filtered list (before pagination). */
    private List<Product> fullProductList = List.of();
    /** Latest stock report from the service, holding the unfiltered list. */
    private StockReport currentReport;

    public StockReportView() {
        setPadding(new Insets(24));

        setTop(buildHeader());

        buildTable();

        // Wrap table + pagination so pagination sits below the table inside center
        VBox centerBox = new VBox(tableView, pagination);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        centerBox.setPadding(new Insets(16, 0, 0, 0));
        centerBox.setMaxHeight(Double.MAX_VALUE);
        centerBox.setMaxWidth(Double.MAX_VALUE);

        // Let the table fill the pagination area within the centerBox
        centerBox.setPrefHeight(Region.USE_COMPUTED_SIZE);
        tableView.setMaxHeight(Double.MAX_VALUE);
        tableView.setMaxWidth(Double.MAX_VALUE);
        tableView.setPrefWidth(Region.USE_COMPUTED_SIZE);

        setCenter(centerBox);

        // Pagination setup
        pagination.setPageFactory(this::createPage);
        pagination.setMaxPageIndicatorCount(8);

        // Runs last, after the page factory is installed, because refresh ends in
        // filterAndPaginate, which drives the pagination and createPage.
        refresh();
    }

    private VBox buildHeader() {
        Label title = new Label("Stock Report");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        generatedAtLabel.setFont(Font.font("Segoe UI", 12));
        generatedAtLabel.setTextFill(Color.web("#6B7688"));

        HBox toolRow = buildToolRow();
        FlowPane kpiRow = buildKpiRow();

        VBox header = new VBox(16, title, generatedAtLabel, toolRow, kpiRow);
        VBox.setMargin(toolRow, new Insets(4, 0, 0, 0));

        return header;
    }

    private HBox buildToolRow() {
        searchField.setPromptText("Search by name or code...");
        searchField.setPrefWidth(280);
        // Every text change re-filters the products of the current report and returns to the first
        // page.
        searchField.textProperty().addListener((obs, old, val) -> filterAndPaginate());

        Button refreshButton = new Button("Refresh", new FontIcon(Feather.REFRESH_CW));
        refreshButton.setStyle(UiTheme.secondaryButtonStyle());
        // Refresh fetches a new report but keeps the search text, so the same filter is applied to
        // the new data.
        refreshButton.setOnAction(e -> refresh());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button exportButton = new Button("Export PDF", new FontIcon(Feather.DOWNLOAD));
        exportButton.setStyle(UiTheme.primaryButtonStyle());
        exportButton.setOnAction(e -> exportPdf());

        HBox row = new HBox(10, searchField, refreshButton, spacer, exportButton);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private FlowPane buildKpiRow() {
        totalProductsValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
        totalStockValueValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
        lowStockCountValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));

        FlowPane row = new FlowPane();
        row.setHgap(16);
        row.setVgap(16);
        row.getChildren().addAll(
                kpiCard("Total Products", totalProductsValue, Feather.BOX, UiTheme.COLOR_ACCENT),
                kpiCard("Total Stock Value", totalStockValueValue, Feather.DOLLAR_SIGN, UiTheme.COLOR_ACCENT),
                kpiCard("Low Stock Items", lowStockCountValue, Feather.ALERT_TRIANGLE, "#EB5757"));
        return row;
    }

    private VBox kpiCard(String label, Label valueLabel, Feather icon, String accentColor) {
        FontIcon fontIcon = new FontIcon(icon);
        fontIcon.setIconSize(18);
        fontIcon.setIconColor(Color.web(accentColor));
        StackPane iconBox = new StackPane(fontIcon);
        iconBox.setPrefSize(32, 32);
        // Appending two hex digits to the accent colour adds an alpha channel, giving a faint tint
        // behind the icon. This only works when accentColor is a six-digit "#RRGGBB" string.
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

    private void buildTable() {
        TableColumn<Product, String> codeCol = new TableColumn<>("Code");
        codeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getCode()));

        TableColumn<Product, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getName()));
        nameCol.setPrefWidth(200);

        TableColumn<Product, String> categoryCol = new TableColumn<>("Category");
        // Products with no category show "-" rather than failing on the null.
        categoryCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getCategory() != null ? c.getValue().getCategory().getName() : "-"));

        TableColumn<Product, String> qtyCol = new TableColumn<>("Qty on Hand");
        // plain() drops trailing zeros without scientific notation, so 12.500 shows as "12.5" and
        // 20.00 shows as "20".
        qtyCol.setCellValueFactory(c -> new SimpleStringProperty(plain(c.getValue().getQuantityOnHand())));

        TableColumn<Product, String> reorderCol = new TableColumn<>("Reorder Level");
        reorderCol.setCellValueFactory(c -> new SimpleStringProperty(plain(c.getValue().getReorderLevel())));

        TableColumn<Product, String> buyingPriceCol = new TableColumn<>("Buying Price");
        buyingPriceCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getBuyingPrice())));

        TableColumn<Product, String> valueCol = new TableColumn<>("Stock Value");
        // The per-row value comes from Product.stockValue() and is shown in the same UGX format as
        // the totals.
        valueCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().stockValue())));

        // Status column uses a cell factory for low-stock highlighting
        TableColumn<Product, String> statusCol = new TableColumn<>("Status");
        // The status text doubles as the highlight key: the cell factory below colours by exact
        // match on "Low stock", so changing this wording means changing both places.
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().isLowStock() ? "Low stock" : "OK"));
        statusCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String status, boolean empty) {
                super.updateItem(status, empty);
                // Cells are recycled as rows scroll or pages change, so empty cells must clear
                // their text or they would keep showing an old status.
                if (empty || status == null) {
                    setText(null);
                } else {
                    setText(status);
                    setTextFill("Low stock".equals(status) ? Color.web("#EB5757") : Color.web("#27AE60"));
                }
            }
        });

        tableView.getColumns().addAll(java.util.List.of(
                codeCol, nameCol, categoryCol, qtyCol, reorderCol, buyingPriceCol, valueCol, statusCol));
        // The constrained policy shares the table width among all columns, so there is no
        // horizontal scroll bar.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No products found."));
    }

    /** Factory called by pagination to build each page. */
    private Node createPage(int pageIndex) {
        // With nothing to show, the table is emptied and its placeholder appears. The page count
        // drops to a single page.
        if (fullProductList.isEmpty()) {
            pagination.setPageCount(1);
            tableView.setItems(FXCollections.observableArrayList());
            return tableView;
        }
        int total = fullProductList.size();
        // Ceiling division: 45 products give (45 + 19) / 20 = 3 pages, and the last page holds 5
        // rows.
        int pageCount = (total + PAGE_SIZE - 1) / PAGE_SIZE;
        pagination.setPageCount(Math.max(1, pageCount));

        // The index can run past the end when a filter shrinks the list. Moving to the last page
        // makes the pagination request that page again, so this call leaves the items unchanged.
        if (pageIndex >= pageCount) {
            pagination.setCurrentPageIndex(pageCount - 1);
            return tableView;
        }

        // For page index 2 of 45 products, start is 40 and end is min(60, 45) = 45.
        int start = pageIndex * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, total);
        // subList is a view of fullProductList, and it is copied into a new observable list so the
        // table does not hold that view.
        List<Product> pageItems = fullProductList.subList(start, end);
        tableView.setItems(FXCollections.observableArrayList(pageItems));
        return tableView;
    }

    /** Re-applies the search filter and resets to page 0. */
    private void filterAndPaginate() {
        String term = searchField.getText();
        // A blank search shows every product in the report. Before any report is loaded it shows
        // an empty list.
        if (term == null || term.isBlank()) {
            fullProductList = currentReport != null ? currentReport.products() : List.of();
        } else {
            // The term is lower-cased and trimmed, then matched as a substring of either the name
            // or the code, so the search ignores case.
            String lower = term.toLowerCase().trim();
            fullProductList = currentReport.products().stream()
                    .filter(p -> p.getName().toLowerCase().contains(lower)
                            || p.getCode().toLowerCase().contains(lower))
                    .collect(Collectors.toList());
        }
        // Reset to first page and rebuild
        pagination.setCurrentPageIndex(0);
        // Setting the index to 0 when it is already 0 changes nothing, so the page factory might
        // not run. The direct call makes sure the items and page count always reflect the new
        // list.
        createPage(0);
    }

    private void refresh() {
        // The KPI labels come from the report's own totals, not from fullProductList, so they
        // ignore the search filter.
        currentReport = reportService.stockReport();
        generatedAtLabel.setText("As of " + currentReport.generatedAt().format(TIMESTAMP_FORMAT));
        totalProductsValue.setText(String.valueOf(currentReport.totalProducts()));
        totalStockValueValue.setText(formatMoney(currentReport.totalStockValue()));
        lowStockCountValue.setText(String.valueOf(currentReport.lowStockCount()));
        // Apply current search filter (if any) and reset pagination
        fullProductList = currentReport.products();
        // Re-applies whatever search text is present and returns to page 0.
        filterAndPaginate();
    }

    private void exportPdf() {
        // Nothing can be exported before the first report has loaded.
        if (currentReport == null) return;
        try {
            // The PDF is built from the whole report, so the current search and page do not limit
            // what is exported.
            File pdf = reportPdfService.generateStockReportPdf(currentReport);
            boolean opened = reportPdfService.openFile(pdf);
            // If no viewer could be launched, the user is still told where the saved file is.
            if (!opened) {
                Alert info = new Alert(Alert.AlertType.INFORMATION);
                info.setTitle("Report Saved");
                info.setHeaderText("Couldn't open a PDF viewer automatically");
                info.setContentText("The report was saved to:\n" + pdf.getAbsolutePath());
                info.showAndWait();
            }
        } catch (Exception e) {
            // Any failure while generating or opening the PDF ends up here and is shown using the
            // exception's message.
            Alert error = new Alert(Alert.AlertType.ERROR);
            error.setTitle("Export Error");
            error.setHeaderText("Could not generate the report PDF");
            error.setContentText(e.getMessage());
            error.showAndWait();
        }
    }

    /**
     * Null amounts show as "UGX 0". Otherwise "%,.0f" rounds to whole units and groups thousands
     * in the default locale, so 1234567.89 becomes "UGX 1,234,568".
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) {
            return "UGX 0";
        }
        return "UGX " + String.format("%,.0f", amount);
    }

    /**
     * Null quantities show as "0", so missing values do not break the table.
     */
    private static String plain(BigDecimal value) {
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }
}
