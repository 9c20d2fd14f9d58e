/*
 * Shows one customer's sales in a modal dialog, one page at a time, and can write the customer's
 * whole sale list to CSV or PDF. The constructor builds the controls, then loadPage queries the
 * repository using the shared fields currentPage and pageSize, stores totalPages, fills the table
 * and refreshes the paging controls. The page-size selector and the Previous, Next and refresh
 * buttons each change those fields and call loadPage again. Both exports ignore paging: they fetch
 * every sale for the customer, format rows with the same date and money helpers, and report the
 * outcome in an alert.
 */
package com.ixrelio.customer.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.customer.Customer;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleRepository;
import com.ixrelio.sales.ui.SaleDetailDialog;
import com.ixrelio.sales.ui.SaleItemsDialog;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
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
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * Modal dialog showing a detailed, paginated purchase history for a single customer.
 * Includes pagination display and CSV/PDF export functionality.
 */
public class CustomerPurchaseHistoryDialog extends Dialog<Void> {

    /**
     * Table display pattern: two-digit day, abbreviated month name (locale-dependent), four-digit
     * year and 24-hour time.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");
    /**
     * Numeric pattern used for dates in both export formats and for the PDF's export timestamp.
     */
    private static final DateTimeFormatter EXPORT_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * The dialog is created with new, so the repository is looked up in the Spring context when
     * the instance is built instead of being injected.
     */
    private final SaleRepository saleRepository = SpringContextHolder.getBean(SaleRepository.class);

    private final Customer customer;
    private final TableView<Sale> tableView = new TableView<>();
    private final Label pageInfoLabel = new Label();
    private final Button prevButton = new Button("Previous");
    private final Button nextButton = new Button("Next");
    private final ComboBox<Integer> pageSizeCombo = new ComboBox<>();

    /**
     * Zero-based page index; loadPage pulls it back to the last page when the result set has
     * shrunk.
     */
    private int currentPage = 0;
    private int pageSize = 20;
    /**
     * Copied from the most recent Page result; it is 0 when the customer has no sales.
     */
    private int totalPages = 0;

    public CustomerPurchaseHistoryDialog(Customer customer) {
        this.customer = customer;

        setTitle("Purchase History – " + customer.getName());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // Content is built before the first load, so the table columns and paging controls exist
        // when loadPage fills and updates them.
        getDialogPane().setContent(buildContent());
        getDialogPane().setPrefWidth(850);
        getDialogPane().setPrefHeight(550);

        loadPage();
        updateButtonStates();
    }

    private VBox buildContent() {
        // Customer header
        Label customerLabel = new Label(customer.getName());
        customerLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");

        // The balance comes from the Customer passed in, so the refresh button, which only reloads
        // the table, does not update it.
        Label balanceLabel = new Label("Current balance: " + formatMoney(customer.getCurrentBalance()));
        balanceLabel.setStyle("-fx-text-fill: #6B7688;");

        HBox infoBox = new HBox(20, customerLabel, balanceLabel);
        infoBox.setPadding(new Insets(8, 0, 8, 0));

        // Toolbar
        Button refreshButton = new Button("", new FontIcon(Feather.REFRESH_CW));
        refreshButton.setStyle(UiTheme.secondaryButtonStyle());
        refreshButton.setTooltip(new Tooltip("Refresh list"));
        // Reloads the current page index; loadPage moves it back if that page no longer exists.
        refreshButton.setOnAction(e -> loadPage());

        Button viewItemsButton = new Button("View Items", new FontIcon(Feather.LIST));
        viewItemsButton.setStyle(UiTheme.secondaryButtonStyle());
        // The null check covers the case where nothing is selected, even though the button is
        // normally disabled then.
        viewItemsButton.setOnAction(e -> {
            Sale selected = tableView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                new SaleItemsDialog(selected).showAndWait();
            }
        });

        // Starts disabled because no row is selected yet; the listener then keeps it in step with
        // the selection.
        viewItemsButton.setDisable(true);
        tableView.getSelectionModel().selectedItemProperty().addListener((obs, oldSale, selected) ->
                viewItemsButton.setDisable(selected == null));

        // Page size selector
        pageSizeCombo.setItems(FXCollections.observableArrayList(10, 20, 50, 100));
        pageSizeCombo.setValue(pageSize);
        // A new size makes the old index meaningless, because page 3 of 20-row pages is not page 3
        // of 50-row pages, so paging restarts at the first page.
        pageSizeCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            pageSize = newVal;
            currentPage = 0;
            loadPage();
        });

        // Pagination buttons
        prevButton.setStyle(UiTheme.secondaryButtonStyle());
        // The guard keeps currentPage from going below 0 even if the handler fires while the
        // button is enabled at index 0.
        prevButton.setOnAction(e -> {
            if (currentPage > 0) {
                currentPage--;
                loadPage();
            }
        });

        nextButton.setStyle(UiTheme.secondaryButtonStyle());
        nextButton.setOnAction(e -> {
            // Stops at the last index, totalPages - 1, so with 3 pages the index can reach 2. With
            // no pages, 0 < -1 fails and nothing happens.
            if (currentPage < totalPages - 1) {
                currentPage++;
                loadPage();
            }
        });

        pageInfoLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6B7688;");
        pageInfoLabel.setMinWidth(80);

        // Export buttons
        Button exportCsvButton = new Button("Export CSV", new FontIcon(Feather.FILE_TEXT));
        exportCsvButton.setStyle(UiTheme.secondaryButtonStyle());
        exportCsvButton.setOnAction(e -> exportCsv());

        Button exportPdfButton = new Button("Export PDF", new FontIcon(Feather.FILE));
        exportPdfButton.setStyle(UiTheme.secondaryButtonStyle());
        exportPdfButton.setOnAction(e -> exportPdf());

        // Toolbar layout
        HBox toolBar = new HBox(8, refreshButton, viewItemsButton,
                new Separator(), pageSizeCombo, prevButton, nextButton, pageInfoLabel,
                new Separator(), exportCsvButton, exportPdfButton);
        toolBar.setAlignment(Pos.CENTER_LEFT);

        // Build table
        buildTable();

        // Double-click to open full sale detail
        tableView.setRowFactory(tv -> {
            // Each row gets its own click handler, and row.isEmpty() ignores the filler rows the
            // table draws below the last sale.
            TableRow<Sale> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    Sale sale = row.getItem();
                    if (sale != null) {
                        new SaleDetailDialog(sale).showAndWait();
                    }
                }
            });
            return row;
        });

        VBox content = new VBox(10, infoBox, toolBar, tableView);
        content.setPadding(new Insets(16));
        // Only the table grows vertically, so extra dialog height goes to rows and not to the
        // header or toolbar.
        VBox.setVgrow(tableView, Priority.ALWAYS);

        return content;
    }

    private void buildTable() {
        // Sale #
        TableColumn<Sale, String> saleNumberCol = new TableColumn<>("Sale #");
        // Every column shows a String derived from the Sale. The cells are read-only, so a fresh
        // property on each call is enough.
        saleNumberCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getSaleNumber()));
        saleNumberCol.setPrefWidth(120);

        // Date
        TableColumn<Sale, String> dateCol = new TableColumn<>("Date");
        dateCol.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getSaleDate().format(DATE_FORMAT)));
        dateCol.setComparator(Comparator.comparing(s -> LocalDateTime.parse(s, DATE_FORMAT)));
        dateCol.setPrefWidth(160);

        // Type
        TableColumn<Sale, String> typeCol = new TableColumn<>("Type");
        typeCol.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getSaleType().toString()));
        typeCol.setPrefWidth(80);

        // Status
        TableColumn<Sale, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getStatus().toString()));
        statusCol.setPrefWidth(100);

        // Total
        TableColumn<Sale, String> totalCol = new TableColumn<>("Total");
        totalCol.setCellValueFactory(cellData ->
                new SimpleStringProperty(formatMoney(cellData.getValue().getTotal())));
        totalCol.setPrefWidth(120);

        // Paid
        TableColumn<Sale, String> paidCol = new TableColumn<>("Paid");
        paidCol.setCellValueFactory(cellData ->
                new SimpleStringProperty(formatMoney(cellData.getValue().getAmountPaid())));
        paidCol.setPrefWidth(120);

        // Balance
        TableColumn<Sale, String> balanceCol = new TableColumn<>("Balance");
        balanceCol.setCellValueFactory(cellData ->
                new SimpleStringProperty(formatMoney(cellData.getValue().getBalanceDue())));
        balanceCol.setPrefWidth(120);
        // The cell receives text that is already formatted. For that reason, the colour test reads
        // the Sale from the row and compares the BigDecimal itself; compareTo treats 0 and 0.00 as
        // equal.
        balanceCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Cells are reused as the table scrolls, so empty cells must clear their text or
                // they would keep an earlier sale's amount.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                    return;
                }
                setText(value);
                Sale sale = getTableRow().getItem();
                // Both branches set a style, so a reused cell never keeps the colour it had for
                // its previous sale.
                if (sale.getBalanceDue().compareTo(BigDecimal.ZERO) > 0) {
                    setStyle("-fx-text-fill: #EB5757;");
                } else {
                    setStyle("-fx-text-fill: #6B7688;");
                }
            }
        });

        // Invoice #
        TableColumn<Sale, String> invoiceCol = new TableColumn<>("Invoice #");
        invoiceCol.setCellValueFactory(cellData -> {
            Sale sale = cellData.getValue();
            // The number is shown only after an invoice has been generated; until then the cell is
            // blank.
            return new SimpleStringProperty(sale.isInvoiceGenerated() ? sale.getInvoiceNumber() : "");
        });
        invoiceCol.setPrefWidth(120);

        tableView.getColumns().addAll(saleNumberCol, dateCol, typeCol, statusCol,
                totalCol, paidCol, balanceCol, invoiceCol);
        // Constrained resizing shares the available width among the columns, so the preferred
        // widths act as starting proportions.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No purchases for this customer yet."));
    }

    private void loadPage() {
        Pageable pageable = PageRequest.of(currentPage, pageSize);
        Page<Sale> page = saleRepository.findByCustomerIdWithItems(customer.getId(), pageable);

        totalPages = page.getTotalPages();

        // If the index points past the end, it is moved to the last page and the query runs again.
        // For example, index 4 with only 3 pages left becomes index 2. With no sales, totalPages
        // is 0 and the empty first result is kept.
        if (currentPage >= totalPages && totalPages > 0) {
            currentPage = totalPages - 1;
            page = saleRepository.findByCustomerIdWithItems(customer.getId(), PageRequest.of(currentPage, pageSize));
        }

        // The table only ever holds the current page's sales, never the whole history.
        tableView.setItems(FXCollections.observableArrayList(page.getContent()));
        updatePaginationInfo();
    }

    private void updatePaginationInfo() {
        prevButton.setDisable(currentPage == 0);
        // Example: at index 0 of 3 pages, Previous is disabled and Next is enabled; at index 2 of
        // 3, Next is disabled.
        nextButton.setDisable(currentPage >= totalPages - 1 || totalPages == 0);

        if (totalPages == 0) {
            pageInfoLabel.setText("0 / 0");
        } else {
            // Shown one-based, so index 0 of 3 pages reads "1 / 3".
            pageInfoLabel.setText((currentPage + 1) + " / " + totalPages);
        }
    }

    private void updateButtonStates() {
    }

    private void exportCsv() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save CSV Export");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        // Spaces in the customer name become underscores, so "North Branch" suggests
        // purchase_history_North_Branch.csv.
        fileChooser.setInitialFileName("purchase_history_" + customer.getName().replace(" ", "_") + ".csv");

        // A null file means the chooser was cancelled, and nothing is written.
        File file = fileChooser.showSaveDialog(getDialogPane().getScene().getWindow());
        if (file == null) {
            return;
        }

        // The file is written as UTF-8 and closed by try-with-resources. The catch handles
        // failures to open the file, such as a folder without write access.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            // Header
            writer.println("Sale #,Date,Type,Status,Total,Paid,Balance,Invoice #");

            // Fetch all sales for export
            List<Sale> allSales = saleRepository.findAllByCustomerIdWithItems(customer.getId());

            // Every sale of the customer is written, not just the visible page.
            for (Sale sale : allSales) {
                // The sale number and the money values go through escapeCsv, so a grouped amount
                // such as 9,000 stays one field. Money values use formatMoneyRaw, so no currency
                // prefix appears in the file.
                writer.printf("%s,%s,%s,%s,%s,%s,%s,%s%n",
                        escapeCsv(sale.getSaleNumber()),
                        sale.getSaleDate().format(EXPORT_DATE_FORMAT),
                        sale.getSaleType(),
                        sale.getStatus(),
                        escapeCsv(formatMoneyRaw(sale.getTotal())),
                        escapeCsv(formatMoneyRaw(sale.getAmountPaid())),
                        escapeCsv(formatMoneyRaw(sale.getBalanceDue())),
                        sale.isInvoiceGenerated() ? sale.getInvoiceNumber() : ""
                );
            }

            if (writer.checkError()) {
                throw new IOException("Could not write CSV to:\n" + file.getAbsolutePath());
            }

            showAlert(Alert.AlertType.INFORMATION, "Export Complete", "CSV exported to:\n" + file.getAbsolutePath());
        } catch (IOException e) {
            showAlert(Alert.AlertType.ERROR, "Export Failed", e.getMessage());
        }
    }

    private String escapeCsv(String value) {
        if (value == null) return "";
        // Wraps values containing a comma, quote or newline in quotes and doubles any inner
        // quotes: A,B becomes "A,B", and say "hi" becomes "say ""hi""". Null becomes an empty
        // field.
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }

    private void exportPdf() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save PDF Export");
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files", "*.pdf"));
        fileChooser.setInitialFileName("purchase_history_" + customer.getName().replace(" ", "_") + ".pdf");

        File file = fileChooser.showSaveDialog(getDialogPane().getScene().getWindow());
        if (file == null) {
            return;
        }

        try {
            // The fetch sits inside the try, and the catch takes any Exception, so repository and
            // rendering failures both end in the error alert.
            List<Sale> allSales = saleRepository.findAllByCustomerIdWithItems(customer.getId());

            String html = buildPdfHtml(allSales);

            // Rendering goes to memory first, and the chosen file is opened only after run()
            // returns. A render that fails therefore never creates or truncates the file.
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                PdfRendererBuilder builder = new PdfRendererBuilder();
                builder.useFastMode();
                // A null base URI is enough because the styles are inline and the HTML loads no
                // external resources.
                builder.withHtmlContent(html, null);
                builder.toStream(outputStream);
                builder.run();

                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(outputStream.toByteArray());
                }
            }

            showAlert(Alert.AlertType.INFORMATION, "Export Complete", "PDF exported to:\n" + file.getAbsolutePath());
        } catch (Exception e) {
            showAlert(Alert.AlertType.ERROR, "Export Failed", e.getMessage());
        }
    }

    private String buildPdfHtml(List<Sale> sales) {
        StringBuilder rows = new StringBuilder();
        for (Sale sale : sales) {
            // Each sale becomes one table row. The three money cells carry class num, so the
            // stylesheet right-aligns them like their headers.
            rows.append("<tr>")
                    .append("<td>").append(escapeHtml(sale.getSaleNumber())).append("</td>")
                    .append("<td>").append(sale.getSaleDate().format(EXPORT_DATE_FORMAT)).append("</td>")
                    .append("<td>").append(sale.getSaleType()).append("</td>")
                    .append("<td>").append(sale.getStatus()).append("</td>")
                    .append("<td class='num'>").append(formatMoneyRaw(sale.getTotal())).append("</td>")
                    .append("<td class='num'>").append(formatMoneyRaw(sale.getAmountPaid())).append("</td>")
                    .append("<td class='num'>").append(formatMoneyRaw(sale.getBalanceDue())).append("</td>")
                    .append("<td>").append(sale.isInvoiceGenerated() ? sale.getInvoiceNumber() : "").append("</td>")
                    .append("</tr>");
        }

        // Assembles the whole document as one string: the stylesheet, a title with the escaped
        // name, the current balance, a timestamp taken at export time, the header row and the
        // accumulated rows.
        return "<html><head><meta charset='UTF-8'/><style>" +
                "body { font-family: Helvetica, Arial, sans-serif; font-size: 11px; }" +
                "h1 { font-size: 16px; }" +
                "table { width: 100%; border-collapse: collapse; }" +
                "th { background-color: #eee; text-align: left; padding: 6px; border: 1px solid #ccc; }" +
                "td { padding: 4px 6px; border: 1px solid #ccc; }" +
                ".num { text-align: right; }" +
                "</style></head><body>" +
                "<h1>Purchase History – " + escapeHtml(customer.getName()) + "</h1>" +
                "<p><strong>Current Balance:</strong> " + formatMoneyRaw(customer.getCurrentBalance()) + "</p>" +
                "<p><em>Exported on " + LocalDateTime.now().format(EXPORT_DATE_FORMAT) + "</em></p>" +
                "<table>" +
                "<tr><th>Sale #</th><th>Date</th><th>Type</th><th>Status</th><th class='num'>Total</th><th class='num'>Paid</th><th class='num'>Balance</th><th>Invoice #</th></tr>" +
                rows +
                "</table></body></html>";
    }

    private String escapeHtml(String s) {
        if (s == null) return "";
        // & is replaced first, because replacing it later would turn an &lt; already produced into
        // &amp;lt;. For example, <a & b> becomes &lt;a &amp; b&gt;.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private void showAlert(Alert.AlertType type, String title, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // A null header leaves only the title bar and the content text.
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    private static String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        // Rounds to whole units with grouping separators from the default locale, so 1234567.6
        // shows as "UGX 1,234,568". Null shows as "UGX 0".
        return "UGX " + String.format("%,.0f", amount);
    }

    private static String formatMoneyRaw(BigDecimal amount) {
        if (amount == null) return "0";
        // Same rounding and grouping as formatMoney but without the prefix; both exports use it,
        // and null becomes "0".
        return String.format("%,.0f", amount);
    }
}
