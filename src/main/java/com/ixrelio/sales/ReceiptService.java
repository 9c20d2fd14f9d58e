/*
 * Turns a Sale into either a PDF document or a plain-text slip for the default printer. Both paths
 * read the business profile again on every call. Both title the document INVOICE with the invoice
 * number when the sale has an invoice, and RECEIPT with the sale number otherwise. The PDF path
 * builds an HTML string, renders it in memory with openhtmltopdf, and then writes it into the
 * receipts directory. The text path lays out a fixed 50-character-wide slip from padding helpers
 * and sends it to the OS default print service, trying several document flavours in turn.
 */
package com.ixrelio.sales;

import com.ixrelio.core.FileOpener;
import com.ixrelio.services.SaleServiceLine;
import com.ixrelio.settings.BusinessProfile;
import com.ixrelio.settings.BusinessProfileService;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaSizeName;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ReceiptService {

    /**
     * The month abbreviation (MMM) follows the JVM default locale, because no locale is given to
     * ofPattern.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");

    /** Total width of the text receipt (characters). */
    private static final int RECEIPT_WIDTH = 50;

    /** Column widths for the item table. */
    private static final int COL_ITEM = 22;
    /**
     * Columns of 22, 5, 10 and 10, plus the three spaces tableRow puts between them, add up to
     * exactly RECEIPT_WIDTH (50), so item rows line up with the rules.
     */
    private static final int COL_QTY = 5;
    private static final int COL_PRICE = 10;
    private static final int COL_TOTAL = 10;

    /** Label width for meta info (Date:, Customer:, etc.). */
    private static final int META_LABEL_WIDTH = 12;

    /** Width for totals value column. */
    private static final int TOTALS_VALUE_WIDTH = 16;

    /**
     * Directory for PDF output. It is created on demand by generateReceipt, so it need not exist
     * at startup.
     */
    private final Path receiptsDir;
    private final BusinessProfileService businessProfileService;

    /**
     * When app.storage.receipts-dir is unset, the default is the user's home directory followed by
     * /ixrelio/data/receipts.
     */
    public ReceiptService(@Value("${app.storage.receipts-dir:#{systemProperties['user.home'] + '/ixrelio/data/receipts'}}") String receiptsDirPath,
                          BusinessProfileService businessProfileService) {
        this.receiptsDir = Path.of(receiptsDirPath);
        this.businessProfileService = businessProfileService;
    }

    /**
     * Output is named after the sale number, so generating again for the same sale overwrites the
     * earlier PDF.
     */
    public File generateReceipt(Sale sale) {
        try {
            Files.createDirectories(receiptsDir);
            String html = buildHtml(sale);
            File outputFile = receiptsDir.resolve(sale.getSaleNumber() + ".pdf").toFile();
            // The PDF is rendered into memory first, and the file is opened only after run()
            // succeeds. A rendering failure therefore leaves any existing file for this sale
            // untouched.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            // No base URI is passed. The only image, the logo, is inlined as a data URI by
            // logoHtml, so nothing has to be resolved relative to a location.
            builder.withHtmlContent(html, null);
            builder.toStream(buffer);
            builder.run();
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                fos.write(buffer.toByteArray());
            }
            return outputFile;
        } catch (Exception e) {
            throw new RuntimeException("Could not generate receipt: " + e.getMessage(), e);
        }
    }

    public boolean openFile(File file) {
        return FileOpener.open(file);
    }

    /**
     * Sends the text slip to the OS default printer. It throws IllegalStateException when no
     * default printer exists, and PrintException when every flavour is unsupported or fails.
     */
    public void printTextReceipt(Sale sale) throws Exception {
        String textReceipt = buildTextReceipt(sale);
        byte[] data = textReceipt.getBytes(StandardCharsets.UTF_8);

        PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
        if (printService == null) {
            throw new IllegalStateException("No default printer found. Please set a default printer in your OS.");
        }

        System.out.println("Printing receipt to: " + printService.getName());

        // Flavours are tried in this order. The first one the printer supports and that prints
        // without a PrintException ends the method.
        DocFlavor[] flavorsToTry = {
            DocFlavor.BYTE_ARRAY.AUTOSENSE,
            DocFlavor.BYTE_ARRAY.TEXT_PLAIN_UTF_8,
            DocFlavor.INPUT_STREAM.TEXT_PLAIN_UTF_8
        };

        PrintException lastException = null;
        for (DocFlavor flavor : flavorsToTry) {
            if (printService.isDocFlavorSupported(flavor)) {
                try {
                    Doc doc;
                    // The stream flavour expects an InputStream as its print data, while both
                    // BYTE_ARRAY flavours take the encoded bytes directly, so the Doc is built to
                    // match.
                    if (flavor == DocFlavor.INPUT_STREAM.TEXT_PLAIN_UTF_8) {
                        doc = new SimpleDoc(new ByteArrayInputStream(data), flavor, null);
                    } else {
                        doc = new SimpleDoc(data, flavor, null);
                    }
                    PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
                    attributes.add(new Copies(1));
                    // Any exception from adding the A4 media hint is swallowed, so printing still
                    // goes ahead without it.
                    try {
                        attributes.add(MediaSizeName.ISO_A4);
                    } catch (Exception ignored) {}
                    DocPrintJob job = printService.createPrintJob();
                    job.print(doc, attributes);
                    return;
                } catch (PrintException e) {
                    // The failure is remembered and the next supported flavour is tried. Only the
                    // last error's message reaches the caller.
                    lastException = e;
                }
            }
        }

        if (lastException != null) {
            throw new PrintException("Could not print with any supported flavour. Last error: " + lastException.getMessage());
        } else {
            throw new PrintException("No suitable DocFlavour supported by the printer.");
        }
    }

    /**
     * Returns exactly the text that printTextReceipt would send, without touching a printer.
     */
    public String getTextReceiptContent(Sale sale) {
        return buildTextReceipt(sale);
    }

    private String buildTextReceipt(Sale sale) {
        BusinessProfile business = businessProfileService.getProfile();
        StringBuilder sb = new StringBuilder();

        String heavyRule = "=".repeat(RECEIPT_WIDTH);
        String lightRule = "-".repeat(RECEIPT_WIDTH);

        // Header
        sb.append(heavyRule).append('\n');
        // getBusinessName must not be null here, because toUpperCase runs before center's null
        // handling. A name longer than 50 characters is cut to 50 by center.
        sb.append(center(business.getBusinessName().toUpperCase(), RECEIPT_WIDTH)).append('\n');
        if (business.getAddress() != null && !business.getAddress().isBlank()) {
            sb.append(center(business.getAddress(), RECEIPT_WIDTH)).append('\n');
        }
        if (business.getPhone() != null && !business.getPhone().isBlank()) {
            sb.append(center("Tel: " + business.getPhone(), RECEIPT_WIDTH)).append('\n');
        }
        sb.append(heavyRule).append('\n');

        // Document type header
        sb.append('\n');
        // This flag drives the heading, the number shown, the Due Date line and the pay-by footer.
        boolean isInvoice = sale.isInvoiceGenerated();
        String docType = isInvoice ? "INVOICE" : "RECEIPT";
        String docNumber = isInvoice ? sale.getInvoiceNumber() : sale.getSaleNumber();

        sb.append(center(docType, RECEIPT_WIDTH)).append('\n');
        sb.append(center("No. " + docNumber, RECEIPT_WIDTH)).append('\n');
        sb.append('\n');

        // Meta info
        sb.append(metaLine("Date", sale.getSaleDate().format(DATE_FORMAT))).append('\n');
        // A sale with no customer prints as Walk-in customer. The phone line appears only when a
        // customer exists and has a non-blank phone.
        String customerName = sale.getCustomer() != null ? sale.getCustomer().getName() : "Walk-in customer";
        sb.append(metaLine("Customer", customerName)).append('\n');
        if (sale.getCustomer() != null && sale.getCustomer().getPhone() != null && !sale.getCustomer().getPhone().isBlank()) {
            sb.append(metaLine("Phone", sale.getCustomer().getPhone())).append('\n');
        }
        if (isInvoice) {
            sb.append(metaLine("Due Date", sale.getDueDate() != null ? sale.getDueDate().toString() : "-"))
                    .append('\n');
        }
        sb.append('\n');

        // Items table
        sb.append(lightRule).append('\n');
        sb.append(tableRow("Item", "Qty", "Price", "Total")).append('\n');
        sb.append(lightRule).append('\n');

        // Products
        for (SaleItem item : sale.getItems()) {
            String name = item.getProduct().getName();
            // Names over 22 characters are cut to 21 plus an ellipsis, so the cell stays exactly
            // 22 wide. A 30-character name keeps its first 21 characters.
            if (name.length() > COL_ITEM) name = name.substring(0, COL_ITEM - 1) + "…";
            // stripTrailingZeros drops decimal noise, and toPlainString avoids exponent form:
            // 2.000 prints 2, 1.50 prints 1.5, and 10 prints 10 rather than 1E+1.
            String qty = item.getQuantity().stripTrailingZeros().toPlainString();
            // For products the unit price is derived from the line total, divided by quantity and
            // rounded to whole units half-up. For example, a final price of 10000 for quantity 3
            // shows 3333. Quantity must be non-zero, or divide throws ArithmeticException.
            String unitPrice = formatNumber(item.getFinalPrice().divide(item.getQuantity(), 0, RoundingMode.HALF_UP));
            String total = formatNumber(item.getFinalPrice());
            sb.append(tableRow(name, qty, unitPrice, total)).append('\n');
        }

        // Services
        for (SaleServiceLine line : sale.getServiceLines()) {
            String name = line.getServiceName();
            if (name.length() > COL_ITEM) name = name.substring(0, COL_ITEM - 1) + "…";
            // Service lines take their unit price from unitPrice() and not from the line total.
            // Their names are truncated the same way as product names.
            sb.append(tableRow(name, line.getQuantity().stripTrailingZeros().toPlainString(),
                    formatNumber(line.unitPrice()), formatNumber(line.getFinalPrice()))).append('\n');
        }

        sb.append(lightRule).append('\n');
        sb.append(center("Amounts in UGX", RECEIPT_WIDTH)).append('\n');
        sb.append('\n');

        // Totals
        BigDecimal subtotal = sale.getSubtotal();
        BigDecimal discountTotal = sale.getDiscountTotal();
        BigDecimal total = sale.getTotal();
        BigDecimal paid = sale.getAmountPaid();
        BigDecimal balance = sale.getBalanceDue();

        sb.append(totalsLine("Subtotal", formatNumber(subtotal))).append('\n');
        // The discount line appears only for a positive discount and is shown with a leading
        // minus. Tax appears when it is present and non-zero, including when it is negative.
        if (discountTotal.compareTo(BigDecimal.ZERO) > 0) {
            sb.append(totalsLine("Discount", "-" + formatNumber(discountTotal))).append('\n');
        }
        if (sale.getTaxAmount() != null && sale.getTaxAmount().compareTo(BigDecimal.ZERO) != 0) {
            sb.append(totalsLine("Tax", formatNumber(sale.getTaxAmount()))).append('\n');
        }
        sb.append(lightRule).append('\n');
        sb.append(totalsLine("TOTAL", formatNumber(total))).append('\n');
        sb.append(heavyRule).append('\n');
        sb.append(totalsLine("Amount Paid", formatNumber(paid))).append('\n');
        // A positive balance prints as Balance Due. A negative one prints as Change with the sign
        // flipped, so a balance of -5000 shows Change 5,000. A zero balance prints neither line.
        if (balance.signum() > 0) {
            sb.append(totalsLine("Balance Due", formatNumber(balance))).append('\n');
        } else if (balance.signum() < 0) {
            sb.append(totalsLine("Change", formatNumber(balance.negate()))).append('\n');
        }
        sb.append(heavyRule).append('\n');

        // Footer
        sb.append('\n');
        sb.append(center("Thank you for your business!", RECEIPT_WIDTH)).append('\n');
        // The pay-by line appears only on invoices that have a due date, and it repeats the date's
        // toString form.
        if (isInvoice && sale.getDueDate() != null) {
            sb.append(center("Please pay by " + sale.getDueDate(), RECEIPT_WIDTH)).append('\n');
        }
        sb.append(heavyRule).append('\n');

        return sb.toString();
    }

    /**
     * The label and its colon are left-justified in 12 characters, so Customer: gets 3 trailing
     * spaces. Values are never truncated, so a long value makes the line wider than 50.
     */
    private String metaLine(String label, String value) {
        String prefix = label + ":";
        return String.format("%-" + META_LABEL_WIDTH + "s%s", prefix, value);
    }

    /**
     * Item text is left-aligned and the numeric cells are right-aligned. The widths are minimums,
     * so an oversized quantity or amount pushes the row past 50 characters rather than being cut.
     */
    private String tableRow(String item, String qty, String price, String total) {
        return String.format("%-" + COL_ITEM + "s %" + COL_QTY + "s %" + COL_PRICE + "s %" + COL_TOTAL + "s",
                item, qty, price, total);
    }

    private String totalsLine(String label, String value) {
        // A label width of 34 plus TOTALS_VALUE_WIDTH of 16 makes 50, so values end flush with the
        // rules.
        int labelWidth = 34;
        return String.format("%-" + labelWidth + "s%" + TOTALS_VALUE_WIDTH + "s", label + ":", value);
    }

    private String formatNumber(BigDecimal amount) {
        if (amount == null) return "0";
        // Formatting a BigDecimal with %,.0f rounds half-up to whole units and groups digits by
        // the default locale. For example, 1234567.5 gives 1,234,568 where the comma is the
        // grouping mark. Null prints as 0.
        return String.format("%,.0f", amount);
    }

    private String center(String s, int width) {
        if (s == null) s = "";
        // Strings at or beyond the width are cut to the width. Otherwise any odd leftover space
        // goes to the right: RECEIPT (7 characters) in 50 gets 21 spaces on the left and 22 on the
        // right.
        if (s.length() >= width) return s.substring(0, width);
        int left = (width - s.length()) / 2;
        int right = width - s.length() - left;
        return " ".repeat(Math.max(0, left)) + s + " ".repeat(Math.max(0, right));
    }

    /**
     * Builds a full HTML page for the PDF renderer. Unlike the text slip, it has a per-line
     * Discount column, a worker line under each service, and tax shown only on invoices. The
     * Balance Due row is always shown, even when the balance is zero or negative.
     */
    private String buildHtml(Sale sale) {
        BusinessProfile business = businessProfileService.getProfile();
        String customerName = sale.getCustomer() != null ? sale.getCustomer().getName() : "Walk-in customer";
        StringBuilder itemsHtml = new StringBuilder();
        // The Discount total is summed from the per-line displayed discounts instead of being read
        // from the sale. Null or negative line discounts therefore add 0, and the row always
        // equals the sum of the column.
        BigDecimal discountTotal = BigDecimal.ZERO;
        for (SaleItem item : sale.getItems()) {
            discountTotal = discountTotal.add(displayDiscount(item.getDiscountAmount()));
            itemsHtml.append("<tr>")
                    .append("<td>").append(escape(item.getProduct().getName())).append("</td>")
                    .append("<td class='num'>").append(item.getQuantity().stripTrailingZeros().toPlainString()).append("</td>")
                    .append("<td class='num'>").append(money(item.getFinalPrice().divide(item.getQuantity(), 0, RoundingMode.HALF_UP))).append("</td>")
                    .append("<td class='num'>").append(money(displayDiscount(item.getDiscountAmount()))).append("</td>")
                    .append("<td class='num'>").append(money(item.getFinalPrice())).append("</td>")
                    .append("</tr>");
        }
        for (SaleServiceLine line : sale.getServiceLines()) {
            discountTotal = discountTotal.add(displayDiscount(line.getDiscountAmount()));
            // The worker's name, escaped, goes on a muted second line under the service name, and
            // only when one is set.
            String detail = line.getWorkerName() != null ? "<br/><span class='muted'>by " + escape(line.getWorkerName()) + "</span>" : "";
            itemsHtml.append("<tr>")
                    .append("<td>").append(escape(line.getServiceName())).append(detail).append("</td>")
                    .append("<td class='num'>").append(line.getQuantity().stripTrailingZeros().toPlainString()).append("</td>")
                    .append("<td class='num'>").append(money(line.unitPrice())).append("</td>")
                    .append("<td class='num'>").append(money(displayDiscount(line.getDiscountAmount()))).append("</td>")
                    .append("<td class='num'>").append(money(line.getFinalPrice())).append("</td>")
                    .append("</tr>");
        }
        String phone = business.getPhone();
        String address = business.getAddress();
        boolean isInvoice = sale.isInvoiceGenerated();
        String docType = isInvoice ? "INVOICE" : "RECEIPT";
        String docNumber = isInvoice ? sale.getInvoiceNumber() : sale.getSaleNumber();
        String invoiceExtra = "";
        if (isInvoice) {
            // For invoices this adds a full-width row under the header details that shows the due
            // date and payment terms, each falling back to a dash.
            invoiceExtra = "<tr><td colspan='2' style='border:none;'><strong>Due Date:</strong> " +
                    (sale.getDueDate() != null ? sale.getDueDate().toString() : "-") +
                    "<br/><strong>Payment Terms:</strong> " + (sale.getPaymentTerms() != null ? escape(sale.getPaymentTerms()) : "-") + "</td></tr>";
        }
        String taxLine = "";
        // Tax gets its own totals row only for invoices with a non-null, non-zero tax amount. A
        // receipt's PDF never lists tax.
        if (isInvoice && sale.getTaxAmount() != null && sale.getTaxAmount().compareTo(BigDecimal.ZERO) != 0) {
            taxLine = "<tr><td>Tax</td><td class='num'>" + money(sale.getTaxAmount()) + "</td></tr>";
        }
        // Business text, customer text, item text and document numbers pass through escape before
        // they are concatenated. A null address renders as empty, and the middle-dot separator
        // appears only before a non-blank phone.
        return "<html><head><meta charset='UTF-8'/><style>" +
                "body { font-family: Helvetica, Arial, sans-serif; font-size: 12px; color: #1E2B3C; }" +
                "h1 { font-size: 18px; margin-bottom: 0; }" +
                ".muted { color: #6B7688; font-size: 11px; }" +
                ".header { margin-bottom: 20px; }" +
                ".logo { max-height: 56px; margin-bottom: 6px; }" +
                "table { width: 100%; border-collapse: collapse; margin-top: 12px; }" +
                "th, td { padding: 6px 8px; border-bottom: 1px solid #E3E7ED; text-align: left; }" +
                "th { background-color: #F4F6F9; font-size: 11px; text-transform: uppercase; }" +
                ".num { text-align: right; }" +
                ".totals { width: 260px; margin-left: auto; margin-top: 16px; }" +
                ".totals td { border: none; padding: 3px 8px; }" +
                ".totals .grand { font-weight: bold; font-size: 14px; border-top: 1px solid #1E2B3C; }" +
                ".footer { margin-top: 30px; font-size: 10px; color: #6B7688; text-align: center; }" +
                "</style></head><body>" +
                "<div class='header'>" +
                logoHtml() +
                "<h1>" + escape(business.getBusinessName()) + "</h1>" +
                "<div class='muted'>" + escape(address) + (phone != null && !phone.isBlank() ? " &#183; " + escape(phone) : "") + "</div>" +
                "<div style='font-size:20px; font-weight:bold; margin-top:8px;'>" + docType + "</div>" +
                "</div>" +
                "<table style='margin-top:0;'><tr>" +
                "<td style='border:none;'><strong>" + docType + " #:</strong> " + escape(docNumber) + "<br/>" +
                "<strong>Date:</strong> " + sale.getSaleDate().format(DATE_FORMAT) + "<br/>" +
                (isInvoice ? "<strong>Sale #:</strong> " + escape(sale.getSaleNumber()) + "<br/>" : "") +
                "</td>" +
                "<td style='border:none; text-align:right;'><strong>Customer:</strong> " + escape(customerName) +
                "<br/><strong>Sale type:</strong> " + sale.getSaleType() + "</td>" +
                "</tr>" + invoiceExtra + "</table>" +
                "<table><thead><tr>" +
                "<th>Item</th><th class='num'>Qty</th><th class='num'>Unit Price</th>" +
                "<th class='num'>Discount</th><th class='num'>Line Total</th>" +
                "</tr></thead><tbody>" + itemsHtml + "</tbody></table>" +
                "<table class='totals'>" +
                "<tr><td>Subtotal</td><td class='num'>" + money(sale.getSubtotal()) + "</td></tr>" +
                "<tr><td>Discount</td><td class='num'>" + money(discountTotal) + "</td></tr>" +
                taxLine +
                "<tr class='grand'><td>Total</td><td class='num'>" + money(sale.getTotal()) + "</td></tr>" +
                "<tr><td>Amount Paid</td><td class='num'>" + money(sale.getAmountPaid()) + "</td></tr>" +
                "<tr><td>Balance Due</td><td class='num'>" + money(sale.getBalanceDue()) + "</td></tr>" +
                "</table>" +
                (isInvoice ? "<div style='margin-top:10px; font-size:11px; color:#6B7688;'>Please pay by the due date to avoid overdue charges.</div>" : "") +
                "<div class='footer'>Thank you for your business.</div>" +
                "</body></html>";
    }

    /**
     * With no logo this returns an empty string, and the header simply starts with the business
     * name.
     */
    private String logoHtml() {
        return businessProfileService.logoDataUri()
                .map(uri -> "<img class='logo' src='" + uri + "' />")
                .orElse("");
    }

    /**
     * Null becomes zero and negatives are clamped to zero, so -500 is displayed and summed as 0.
     */
    private BigDecimal displayDiscount(BigDecimal amount) {
        if (amount == null) return BigDecimal.ZERO;
        return amount.max(BigDecimal.ZERO);
    }

    /**
     * Uses the same half-up, locale-grouped whole-unit formatting as formatNumber, with a UGX
     * prefix. Null shows as UGX 0.
     */
    private String money(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }

    private String escape(String s) {
        if (s == null) return "";
        // The ampersand is replaced first; otherwise the & produced for &lt; would itself become
        // &amp;lt;. For example, A<B & C renders as A&lt;B &amp; C.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
