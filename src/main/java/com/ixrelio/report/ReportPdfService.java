/*
 * Turns report records, account statements and a daily business snapshot into branded HTML, and
 * renders the reports as PDF files in one configured folder. Each public generate method ensures
 * the folder exists, builds an HTML string through a per-type builder, derives a file name from
 * the report's dates or timestamp, and passes both to renderToFile. All builders share the same
 * CSS helpers, a header with the business profile's name, address, optional phone and optional
 * logo, and a footer stamped with the build time. Amounts pass through money and free text through
 * escape before entering the markup.
 */
package com.ixrelio.report;

import com.ixrelio.core.FileOpener;
import com.ixrelio.messaging.BusinessSnapshot;
import com.ixrelio.product.Product;
import com.ixrelio.purchase.Purchase;
import com.ixrelio.sales.Sale;
import com.ixrelio.settings.BusinessProfile;
import com.ixrelio.settings.BusinessProfileService;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Generates company-branded PDF reports with HTML/CSS via openhtmltopdf.
 */
@Service
public class ReportPdfService {

    /**
     * Used for dates shown on the page and, with spaces swapped for hyphens, inside file names;
     * the month abbreviation follows the default locale.
     */
    private static final DateTimeFormatter DATE_FORMAT      = DateTimeFormatter.ofPattern("dd MMM yyyy");
    /**
     * Timestamp form for individual sale, purchase and statement rows, for the stock report's
     * as-of line and for the footer's generation time.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");

    /**
     * The single output folder for every generated PDF; a new file with an existing name replaces
     * the old one.
     */
    private final Path reportsDir;
    private final BusinessProfileService businessProfileService;

    /**
     * When the reports-dir property is unset, the expression default builds a reports path under
     * the directory named by the user.home system property.
     */
    public ReportPdfService(@Value("${app.storage.reports-dir:#{systemProperties['user.home'] + '/ixrelio/data/reports'}}") String reportsDirPath,
                              BusinessProfileService businessProfileService) {
        // The path is only stored here; each generate method creates the folder when it runs, so
        // construction never touches the filesystem.
        this.reportsDir = Path.of(reportsDirPath);
        this.businessProfileService = businessProfileService;
    }

    /**
     * Returns the written PDF. The name depends only on the from and to dates, so regenerating the
     * same range replaces the earlier file.
     */
    public File generateSalesReportPdf(SalesReport report) {
        try {
            // createDirectories does nothing when the folder already exists, and renderToFile
            // relies on it being present before it opens its output stream.
            Files.createDirectories(reportsDir);
            String html = buildSalesReportHtml(report);
            // Spaces in the formatted dates become hyphens, so the name has the shape
            // Sales-Report_<from>_to_<to>.pdf with no spaces in it.
            String fileName = "Sales-Report_" + report.from().format(DATE_FORMAT).replace(" ", "-")
                            + "_to_" + report.to().format(DATE_FORMAT).replace(" ", "-") + ".pdf";
            return renderToFile(html, fileName);
        } catch (Exception e) {
            // Any failure, from folder creation through rendering and writing, reaches the caller
            // as one unchecked exception that keeps the original as its cause.
            throw new RuntimeException("Could not generate report: " + e.getMessage(), e);
        }
    }

    /**
     * Same flow as the sales report; only the HTML builder and the Profit-Loss file-name prefix
     * differ.
     */
    public File generateProfitAndLossPdf(ProfitAndLossReport report) {
        try {
            Files.createDirectories(reportsDir);
            String html = buildProfitAndLossHtml(report);
            String fileName = "Profit-Loss_" + report.from().format(DATE_FORMAT).replace(" ", "-")
                            + "_to_" + report.to().format(DATE_FORMAT).replace(" ", "-") + ".pdf";
            return renderToFile(html, fileName);
        } catch (Exception e) {
            throw new RuntimeException("Could not generate report: " + e.getMessage(), e);
        }
    }

    /**
     * A stock snapshot has no date range, so the file name comes from the report's own generation
     * time.
     */
    public File generateStockReportPdf(StockReport report) {
        try {
            Files.createDirectories(reportsDir);
            String html = buildStockReportHtml(report);
            // The name has minute resolution, so two stock reports generated within the same
            // minute share a name and the later one replaces the earlier.
            String fileName = "Stock-Report_" + report.generatedAt().format(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmm")) + ".pdf";
            return renderToFile(html, fileName);
        } catch (Exception e) {
            throw new RuntimeException("Could not generate report: " + e.getMessage(), e);
        }
    }

    /**
     * Same flow as the sales report, with the Purchase-Report prefix.
     */
    public File generatePurchaseReportPdf(PurchaseReport report) {
        try {
            Files.createDirectories(reportsDir);
            String html = buildPurchaseReportHtml(report);
            String fileName = "Purchase-Report_" + report.from().format(DATE_FORMAT).replace(" ", "-")
                            + "_to_" + report.to().format(DATE_FORMAT).replace(" ", "-") + ".pdf";
            return renderToFile(html, fileName);
        } catch (Exception e) {
            throw new RuntimeException("Could not generate report: " + e.getMessage(), e);
        }
    }

    /**
     * Customer and supplier statements share buildStatementHtml; only the title, the subject name
     * and the file prefix differ.
     */
    public File generateCustomerStatementPdf(CustomerStatement statement) {
        try {
            Files.createDirectories(reportsDir);
            String html = buildStatementHtml("Customer Statement", statement.customer().getName(),
                    statement.from(), statement.to(), statement.openingBalance(),
                    statement.entries(), statement.closingBalance());
            // sanitize turns slashes, spaces and other symbols in the customer name into hyphens
            // before the name is joined onto the folder path.
            String fileName = "Customer-Statement_" + sanitize(statement.customer().getName())
                    + "_" + statement.from().format(DATE_FORMAT).replace(" ", "-")
                    + "_to_" + statement.to().format(DATE_FORMAT).replace(" ", "-") + ".pdf";
            return renderToFile(html, fileName);
        } catch (Exception e) {
            throw new RuntimeException("Could not generate statement: " + e.getMessage(), e);
        }
    }

    /**
     * Mirrors the customer statement, reading the name from the supplier instead.
     */
    public File generateSupplierStatementPdf(SupplierStatement statement) {
        try {
            Files.createDirectories(reportsDir);
            String html = buildStatementHtml("Supplier Statement", statement.supplier().getName(),
                    statement.from(), statement.to(), statement.openingBalance(),
                    statement.entries(), statement.closingBalance());
            String fileName = "Supplier-Statement_" + sanitize(statement.supplier().getName())
                    + "_" + statement.from().format(DATE_FORMAT).replace(" ", "-")
                    + "_to_" + statement.to().format(DATE_FORMAT).replace(" ", "-") + ".pdf";
            return renderToFile(html, fileName);
        } catch (Exception e) {
            throw new RuntimeException("Could not generate statement: " + e.getMessage(), e);
        }
    }

    /**
     * Delegates to FileOpener and returns its boolean result unchanged.
     */
    public boolean openFile(File file) { return FileOpener.open(file); }

    // ---- Rendering ----

    private File renderToFile(String html, String fileName) throws Exception {
        // The name is resolved against the reports folder, which every generate method has already
        // created.
        File outputFile = reportsDir.resolve(fileName).toFile();
        // The whole PDF is rendered into memory first. The output file is opened only after
        // rendering succeeds, so a rendering failure leaves any existing file of that name
        // untouched.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.useFastMode();
        // No base URI is supplied, so the document has to carry everything itself: the CSS sits
        // inline in the head and the logo arrives as a data URI.
        builder.withHtmlContent(html, null);
        builder.toStream(buffer);
        // run lays out the document and writes the complete PDF into the buffer before anything is
        // written to disk.
        builder.run();
        // FileOutputStream truncates an existing file of the same name, and try-with-resources
        // closes the stream even when the write fails.
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            fos.write(buffer.toByteArray());
        }
        return outputFile;
    }

    // ---- HTML builders per report type ----

    private String buildSalesReportHtml(SalesReport report) {
        // Rows are built first so the summary tables can come before them in a single string
        // expression.
        StringBuilder rowsHtml = new StringBuilder();
        for (Sale sale : report.sales()) {
            // A sale without a customer is labelled Walk-in rather than left blank.
            String customerName = sale.getCustomer() != null ? sale.getCustomer().getName() : "Walk-in";
            rowsHtml.append("<tr>")
                    .append("<td>").append(escape(sale.getSaleNumber())).append("</td>")
                    .append("<td>").append(sale.getSaleDate().format(TIMESTAMP_FORMAT)).append("</td>")
                    .append("<td>").append(escape(customerName)).append("</td>")
                    .append("<td>").append(sale.getSaleType()).append("</td>")
                    .append("<td>").append(sale.getStatus()).append("</td>")
                    .append("<td class='num'>").append(money(sale.getTotal())).append("</td>")
                    .append("<td class='num'>").append(money(sale.getAmountPaid())).append("</td>")
                    .append("<td class='num'>").append(money(sale.getBalanceDue())).append("</td>")
                    .append("<td class='num'>").append(money(sale.getDiscountTotal())).append("</td>")
                    .append("<td class='num'>").append(money(sale.totalProfit())).append("</td>")
                    .append("</tr>");
        }
        // Layout is the shared header with the date range, two borderless summary tables of
        // totals, then the sales table. The header row lists ten columns that must stay in the
        // same order as the ten cells appended for each sale above.
        return "<html><head><meta charset='UTF-8'/><style>" + baseStyle() + tableStyle() + "</style></head><body>"
                + reportHeader("Sales Report",
                               report.from().format(DATE_FORMAT), report.to().format(DATE_FORMAT))
                + "<table class='summary'>"
                + "<tr><td>Total Sales (Billed)<br/><span class='value'>" + money(report.totalSales()) + "</span></td>"
                + "<td>Cash Collected<br/><span class='value'>" + money(report.totalCashCollected()) + "</span></td>"
                + "<td>Outstanding<br/><span class='value'>" + money(report.totalOutstanding()) + "</span></td>"
                + "<td>Number of Sales<br/><span class='value'>" + report.saleCount() + "</span></td>"
                + "<td>Average Sale<br/><span class='value'>" + money(report.averageSaleValue()) + "</span></td></tr></table>"
                + "<table class='summary'>"
                + "<tr><td>Total Discount<br/><span class='value'>" + money(report.totalDiscount()) + "</span></td>"
                + "<td>Realized Profit (cash basis)<br/><span class='value'>" + money(report.totalProfit()) + "</span></td>"
                + "<td>Expected Profit (accrual)<br/><span class='value'>" + money(report.totalExpectedProfit()) + "</span></td></tr></table>"
                + "<table><thead><tr><th>Sale #</th><th>Date</th><th>Customer</th><th>Type</th><th>Status</th>"
                + "<th class='num'>Total</th><th class='num'>Paid</th><th class='num'>Balance</th>"
                + "<th class='num'>Discount</th><th class='num'>Realized Profit</th></tr></thead>"
                + "<tbody>" + rowsHtml + "</tbody></table>"
                + reportFooter()
                + "</body></html>";
    }

    /**
     * Renders a fixed-width two-column statement instead of a full-width row table, so it supplies
     * its own statement CSS in place of tableStyle.
     */
    private String buildProfitAndLossHtml(ProfitAndLossReport report) {
        // The title is passed as &amp; because reportHeader inserts it as raw markup. Cost of
        // goods and expenses get a leading minus so they read as deductions. Margins print as
        // BigDecimal text, for example 25.0%, or 0% when revenue is zero.
        return "<html><head><meta charset='UTF-8'/><style>" + baseStyle()
                + "table.statement { width: 360px; border-collapse: collapse; margin-top: 16px; }"
                + "table.statement td { padding: 6px 4px; border-bottom: 1px solid #E3E7ED; }"
                + "table.statement .num { text-align: right; }"
                + "table.statement .emphasized td { font-weight: bold; font-size: 14px; border-top: 1px solid #1E2B3C; border-bottom: none; }"
                + "table.statement .margin td { border: none; font-size: 10px; color: #6B7688; padding-top: 0; }"
                + "</style></head><body>"
                + reportHeader("Profit &amp; Loss Statement",
                               report.from().format(DATE_FORMAT), report.to().format(DATE_FORMAT))
                + "<table class='statement'>"
                + "<tr><td>Revenue</td><td class='num'>" + money(report.revenue()) + "</td></tr>"
                + "<tr><td>Cost of Goods Sold</td><td class='num'>-" + money(report.costOfGoodsSold()) + "</td></tr>"
                + "<tr class='emphasized'><td>Gross Profit</td><td class='num'>" + money(report.grossProfit()) + "</td></tr>"
                + "<tr class='margin'><td colspan='2'>Gross margin: " + report.grossMarginPercent() + "%</td></tr>"
                + "<tr><td>Expenses</td><td class='num'>-" + money(report.totalExpenses()) + "</td></tr>"
                + "<tr class='emphasized'><td>Net Profit</td><td class='num'>" + money(report.netProfit()) + "</td></tr>"
                + "<tr class='margin'><td colspan='2'>Net margin: " + report.netMarginPercent() + "%</td></tr>"
                + "</table>"
                + reportFooter()
                + "</body></html>";
    }

    /**
     * The stock report has no date range, so further down it writes its own header with an as-of
     * timestamp instead of calling reportHeader.
     */
    private String buildStockReportHtml(StockReport report) {
        StringBuilder rowsHtml = new StringBuilder();
        for (Product product : report.products()) {
            // A product without a category shows a dash in that column.
            String categoryName = product.getCategory() != null ? product.getCategory().getName() : "-";
            rowsHtml.append("<tr>")
                    .append("<td>").append(escape(product.getCode())).append("</td>")
                    .append("<td>").append(escape(product.getName())).append("</td>")
                    .append("<td>").append(escape(categoryName)).append("</td>")
                    .append("<td class='num'>").append(product.getQuantityOnHand()).append("</td>")
                    .append("<td class='num'>").append(product.getReorderLevel()).append("</td>")
                    .append("<td class='num'>").append(money(product.stockValue())).append("</td>")
                    .append("<td>").append(product.isLowStock() ? "Low stock" : "OK").append("</td>")
                    .append("</tr>");
        }
        // The profile is read here because this header is written inline. The phone is appended
        // after a middle-dot separator only when it is neither null nor blank.
        BusinessProfile business = businessProfileService.getProfile();
        return "<html><head><meta charset='UTF-8'/><style>" + baseStyle() + tableStyle() + "</style></head><body>"
                + "<div class='header'>" + logoHtml() + "<h1>" + escape(business.getBusinessName()) + "</h1>"
                + "<div class='muted'>" + escape(business.getAddress())
                + (business.getPhone() != null && !business.getPhone().isBlank() ? " &#183; " + escape(business.getPhone()) : "")
                + "</div>"
                + "<div class='muted' style='margin-top:6px;'>Stock Report &#183; as of "
                + report.generatedAt().format(TIMESTAMP_FORMAT) + "</div></div>"
                + "<table class='summary'>"
                + "<tr><td>Total Products<br/><span class='value'>" + report.totalProducts() + "</span></td>"
                + "<td>Total Stock Value<br/><span class='value'>" + money(report.totalStockValue()) + "</span></td>"
                + "<td>Low Stock Items<br/><span class='value'>" + report.lowStockCount() + "</span></td></tr></table>"
                + "<table><thead><tr><th>Code</th><th>Name</th><th>Category</th><th class='num'>Qty on Hand</th>"
                + "<th class='num'>Reorder Level</th><th class='num'>Stock Value</th><th>Status</th></tr></thead>"
                + "<tbody>" + rowsHtml + "</tbody></table>"
                + reportFooter()
                + "</body></html>";
    }

    /**
     * Each row dereferences the purchase's supplier and its items list directly, so every purchase
     * passed in must have both.
     */
    private String buildPurchaseReportHtml(PurchaseReport report) {
        StringBuilder rowsHtml = new StringBuilder();
        for (Purchase purchase : report.purchases()) {
            // A missing invoice number prints as a dash.
            String invoice = purchase.getInvoiceNumber() != null ? purchase.getInvoiceNumber() : "-";
            rowsHtml.append("<tr>")
                    .append("<td>").append(escape(invoice)).append("</td>")
                    .append("<td>").append(purchase.getPurchaseDate().format(TIMESTAMP_FORMAT)).append("</td>")
                    .append("<td>").append(escape(purchase.getSupplier().getName())).append("</td>")
                    .append("<td>").append(purchase.getStatus()).append("</td>")
                    .append("<td class='num'>").append(money(purchase.getTotal())).append("</td>")
                    .append("<td class='num'>").append(money(purchase.getAmountPaid())).append("</td>")
                    .append("<td class='num'>").append(money(purchase.getBalanceDue())).append("</td>")
                    .append("<td class='num'>").append(purchase.getItems().size()).append("</td>")
                    .append("</tr>");
        }
        // The header row's eight columns must stay in step with the eight cells appended for each
        // purchase.
        return "<html><head><meta charset='UTF-8'/><style>" + baseStyle() + tableStyle() + "</style></head><body>"
                + reportHeader("Purchase Report",
                               report.from().format(DATE_FORMAT), report.to().format(DATE_FORMAT))
                + "<table class='summary'>"
                + "<tr><td>Total Purchases<br/><span class='value'>" + money(report.totalPurchases()) + "</span></td>"
                + "<td>Total Paid<br/><span class='value'>" + money(report.totalPaid()) + "</span></td>"
                + "<td>Balance Due to Suppliers<br/><span class='value'>" + money(report.totalBalanceDue()) + "</span></td>"
                + "<td>Number of Purchases<br/><span class='value'>" + report.purchaseCount() + "</span></td>"
                + "<td>Average Purchase<br/><span class='value'>" + money(report.averagePurchaseValue()) + "</span></td></tr></table>"
                + "<table><thead><tr><th>Invoice #</th><th>Date</th><th>Supplier</th><th>Status</th>"
                + "<th class='num'>Total</th><th class='num'>Paid</th><th class='num'>Balance Due</th>"
                + "<th class='num'>Items</th></tr></thead>"
                + "<tbody>" + rowsHtml + "</tbody></table>"
                + reportFooter()
                + "</body></html>";
    }

    /**
     * Shared by customer and supplier statements. The title is inserted without escaping, so
     * callers pass fixed text, while the subject name is escaped.
     */
    private String buildStatementHtml(String title, String subjectName, LocalDate from, LocalDate to,
                                       java.math.BigDecimal openingBalance,
                                       List<StatementEntry> entries,
                                       java.math.BigDecimal closingBalance) {
        StringBuilder rowsHtml = new StringBuilder();
        // Charge and payment cells show a dash unless the amount is strictly positive, so zero or
        // negative values never appear in those columns. The running balance always prints, with a
        // leading minus from money when it is negative.
        for (StatementEntry entry : entries) {
            rowsHtml.append("<tr>")
                    .append("<td>").append(entry.date().format(TIMESTAMP_FORMAT)).append("</td>")
                    .append("<td>").append(escape(entry.description())).append("</td>")
                    .append("<td class='num'>").append(entry.charge().signum() > 0 ? money(entry.charge()) : "-").append("</td>")
                    .append("<td class='num'>").append(entry.payment().signum() > 0 ? money(entry.payment()) : "-").append("</td>")
                    .append("<td class='num'>").append(money(entry.runningBalance())).append("</td>")
                    .append("</tr>");
        }
        // Builds an inline header whose subtitle carries the title, the subject name and the date
        // range together, which reportHeader's three arguments cannot express.
        BusinessProfile business = businessProfileService.getProfile();
        return "<html><head><meta charset='UTF-8'/><style>" + baseStyle() + tableStyle() + "</style></head><body>"
                + "<div class='header'>" + logoHtml() + "<h1>" + escape(business.getBusinessName()) + "</h1>"
                + "<div class='muted'>" + escape(business.getAddress())
                + (business.getPhone() != null && !business.getPhone().isBlank() ? " &#183; " + escape(business.getPhone()) : "")
                + "</div>"
                + "<div class='muted' style='margin-top:6px;'>" + title + " &#183; " + escape(subjectName)
                + " &#183; " + from.format(DATE_FORMAT) + " to " + to.format(DATE_FORMAT) + "</div></div>"
                + "<table class='summary'>"
                + "<tr><td>Opening Balance<br/><span class='value'>" + money(openingBalance) + "</span></td>"
                + "<td>Closing Balance<br/><span class='value'>" + money(closingBalance) + "</span></td></tr></table>"
                + "<table><thead><tr><th>Date</th><th>Description</th><th class='num'>Charge</th>"
                + "<th class='num'>Payment</th><th class='num'>Balance</th></tr></thead>"
                + "<tbody>" + rowsHtml + "</tbody></table>"
                + reportFooter()
                + "</body></html>";
    }

    /**
     * Builds the daily business summary as HTML, using the same table/stat idiom as the reports above.
     */
    public String buildBusinessSummaryHtml(BusinessSnapshot snapshot) {
        // Unlike the other builders this one is public and returns HTML only, writing no file. It
        // reads the same profile for the inline header below.
        BusinessProfile business = businessProfileService.getProfile();
        StringBuilder lowStockRows = new StringBuilder();
        // Quantities go through plain rather than money because they are counts, not currency.
        for (BusinessSnapshot.LowStockItem item : snapshot.lowStockItems()) {
            lowStockRows.append("<tr>")
                    .append("<td>").append(escape(item.name())).append("</td>")
                    .append("<td class='num'>").append(plain(item.quantityRemaining())).append("</td>")
                    .append("</tr>");
        }
        // Each loan row shows its description, the amount due as money and the due date in
        // DATE_FORMAT.
        StringBuilder loanRows = new StringBuilder();
        for (BusinessSnapshot.LoanDue loan : snapshot.loansDue()) {
            loanRows.append("<tr>")
                    .append("<td>").append(escape(loan.description())).append("</td>")
                    .append("<td class='num'>").append(money(loan.amountDue())).append("</td>")
                    .append("<td>").append(loan.dueDate().format(DATE_FORMAT)).append("</td>")
                    .append("</tr>");
        }
        // An empty low-stock or loan list produces a single placeholder row spanning every column
        // instead of an empty table body. The header date is today's date at build time, not a
        // date taken from the snapshot.
        return "<html><head><meta charset='UTF-8'/><style>" + baseStyle() + tableStyle() + "</style></head><body>"
                + "<div class='header'>" + logoHtml() + "<h1>" + escape(business.getBusinessName()) + "</h1>"
                + "<div class='muted'>" + escape(business.getAddress())
                + (business.getPhone() != null && !business.getPhone().isBlank() ? " &#183; " + escape(business.getPhone()) : "")
                + "</div>"
                + "<div class='muted' style='margin-top:6px;'>Daily Business Summary &#183; "
                + LocalDate.now().format(DATE_FORMAT) + "</div></div>"
                + "<table class='summary'>"
                + "<tr><td>Today's Sales (Billed)<br/><span class='value'>" + money(snapshot.todaysSales()) + "</span></td>"
                + "<td>Today's Profit<br/><span class='value'>" + money(snapshot.todaysProfit()) + "</span></td>"
                + "<td>Today's Expenses<br/><span class='value'>" + money(snapshot.todaysExpenses()) + "</span></td></tr></table>"
                + "<table class='summary'>"
                + "<tr><td>Cash Balance<br/><span class='value'>" + money(snapshot.cashBalance()) + "</span></td>"
                + "<td>Bank Balance<br/><span class='value'>" + money(snapshot.bankBalance()) + "</span></td>"
                + "<td>Mobile Money Balance<br/><span class='value'>" + money(snapshot.mobileMoneyBalance()) + "</span></td>"
                + "<td>Total Stock Value<br/><span class='value'>" + money(snapshot.totalStockValue()) + "</span></td></tr></table>"
                + "<table class='summary'>"
                + "<tr><td>Customer Debts Owed<br/><span class='value'>" + money(snapshot.customerDebtOwed()) + "</span></td>"
                + "<td>Supplier Debts Owed<br/><span class='value'>" + money(snapshot.supplierDebtOwed()) + "</span></td></tr></table>"
                + "<table><thead><tr><th>Low Stock Item</th><th class='num'>Qty Remaining</th></tr></thead>"
                + "<tbody>" + (lowStockRows.length() > 0 ? lowStockRows.toString()
                        : "<tr><td colspan='2'>Nothing low on stock right now.</td></tr>") + "</tbody></table>"
                + "<table><thead><tr><th>Loan</th><th class='num'>Amount Due</th><th>Due Date</th></tr></thead>"
                + "<tbody>" + (loanRows.length() > 0 ? loanRows.toString()
                        : "<tr><td colspan='3'>No loan repayments due in the next 7 days.</td></tr>") + "</tbody></table>"
                + reportFooter()
                + "</body></html>";
    }

    /**
     * Page-wide CSS used by every document. Table rules are kept separate so the profit and loss
     * page can supply its own.
     */
    private String baseStyle() {
        return "body { font-family: Helvetica, Arial, sans-serif; font-size: 11px; color: #1E2B3C; }"
                + "h1 { font-size: 18px; margin-bottom: 0; }"
                + ".muted { color: #6B7688; font-size: 11px; }"
                + ".header { margin-bottom: 16px; }"
                + ".logo { max-height: 50px; margin-bottom: 6px; }"
                + ".footer { margin-top: 24px; font-size: 9px; color: #6B7688; text-align: center; }";
    }

    /**
     * Generic table CSS. The summary class removes borders and bolds the value spans, so the
     * totals render as stat blocks rather than grid rows.
     */
    private String tableStyle() {
        return "table { width: 100%; border-collapse: collapse; margin-top: 12px; }"
                + "th, td { padding: 5px 8px; border-bottom: 1px solid #E3E7ED; text-align: left; }"
                + "th { background-color: #F4F6F9; font-size: 10px; text-transform: uppercase; }"
                + ".num { text-align: right; }"
                + ".summary { width: 100%; margin-top: 4px; margin-bottom: 8px; }"
                + ".summary td { border: none; padding: 3px 8px; }"
                + ".summary .value { font-weight: bold; font-size: 13px; }";
    }

    /**
     * Header for range-based reports. reportTitle and both date strings go in as raw HTML, so
     * callers pre-escape them, while the business name, address and phone are escaped here.
     */
    private String reportHeader(String reportTitle, String from, String to) {
        BusinessProfile business = businessProfileService.getProfile();
        return "<div class='header'>"
                + logoHtml()
                + "<h1>" + escape(business.getBusinessName()) + "</h1>"
                + "<div class='muted'>" + escape(business.getAddress())
                + (business.getPhone() != null && !business.getPhone().isBlank() ? " &#183; " + escape(business.getPhone()) : "")
                + "</div>"
                + "<div class='muted' style='margin-top:6px;'>" + reportTitle + " &#183; " + from + " to " + to + "</div>"
                + "</div>";
    }

    /**
     * An empty Optional from logoDataUri yields no img tag at all, so documents render without a
     * logo instead of with a broken image.
     */
    private String logoHtml() {
        return businessProfileService.logoDataUri()
                .map(uri -> "<img class='logo' src='" + uri + "' />")
                .orElse("");
    }

    /**
     * Stamped with the time the HTML is built, so re-rendering the same report gives a different
     * footer.
     */
    private String reportFooter() {
        return "<div class='footer'>Generated " + LocalDateTime.now().format(TIMESTAMP_FORMAT) + "</div>";
    }

    /**
     * A null amount prints as UGX 0. The sign is handled separately from the absolute value, which
     * is formatted with grouping and no decimals, so -1234.5 becomes -UGX 1,235; BigDecimal
     * formatting rounds half-up and the grouping separator follows the default locale.
     */
    private String money(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        String formatted = String.format("%,.0f", amount.abs());
        return (amount.signum() < 0 ? "-UGX " : "UGX ") + formatted;
    }

    private String plain(java.math.BigDecimal value) {
        // Null gives 0. stripTrailingZeros turns 5.000 into 5, and toPlainString keeps a value
        // such as 1E+2 from printing in exponent form, so it prints 100.
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }

    private String escape(String s) {
        // Null becomes empty text, so missing fields disappear from the page instead of printing
        // null.
        if (s == null) return "";
        // The ampersand is replaced first; replacing it last would turn the &lt; and &gt; just
        // produced into &amp;lt; and &amp;gt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String sanitize(String s) {
        // A null name becomes Unknown. Every character other than an ASCII letter, digit or hyphen
        // becomes a hyphen, so ab c/d turns into ab-c-d.
        return s == null ? "Unknown" : s.replaceAll("[^a-zA-Z0-9-]", "-");
    }
}
