/*
 * Turns a Quotation into a customer-facing PDF. It builds one self-contained HTML string, with
 * inline CSS, the business header from configuration, a customer/meta table, the item rows,
 * totals, an optional terms block and a footer. OpenHTMLToPDF renders that string into an
 * in-memory buffer, and the bytes are then written to a file named after the quotation number. The
 * business details and the output folder are fixed at construction, and every call reads them
 * without changing them. All failures, including file-system errors, reach callers as one
 * RuntimeException. openFile is a thin pass-through to FileOpener so callers can show the result.
 */
package com.ixrelio.quotation;

import com.ixrelio.core.FileOpener;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.format.DateTimeFormatter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Renders a printable/shareable Quotation as a PDF using OpenHTMLToPDF.
 *
 * <p>A quotation is meant to go straight to a customer, so it carries the business's own
 * name/address/phone as a header (from {@code app.business.name/address/phone}), a "Valid until"
 * date, and a terms/notes block. Files are written to a {@code quotations/} subfolder of the
 * reports directory.</p>
 */
@Service
public class QuotationPdfService {

    /**
     * Month abbreviations come from the JVM default locale, because no locale is given to the
     * formatter.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy");

    /**
     * The path is resolved when the bean is created, but the folder itself is created only on the
     * first generateQuotationPdf call.
     */
    private final Path quotationsDir;
    private final String businessName;
    private final String businessAddress;
    private final String businessPhone;

    /**
     * The reports directory falls back to a folder under the user's home when no property is set.
     * The three business properties have no default, so Spring cannot create this bean unless they
     * are configured.
     */
    public QuotationPdfService(
            @Value("${app.storage.reports-dir:#{systemProperties['user.home'] + '/ixrelio/data/reports'}}") String reportsDirPath,
            @Value("${app.business.name}") String businessName,
            @Value("${app.business.address}") String businessAddress,
            @Value("${app.business.phone}") String businessPhone) {
        this.quotationsDir = Path.of(reportsDirPath).resolve("quotations");
        this.businessName = businessName;
        this.businessAddress = businessAddress;
        this.businessPhone = businessPhone;
    }

    /** Builds the quotation PDF and writes it to the quotations folder, named after the quotation number. */
    public File generateQuotationPdf(Quotation quotation) {
        try {
            // This is a no-op when the folder already exists, so it is safe to repeat on every
            // call.
            Files.createDirectories(quotationsDir);

            String html = buildHtml(quotation);

            // A file with the same quotation number is overwritten. Because each revision gets its
            // own "-vN" number, regenerating only replaces the PDF of that same version.
            File outputFile = quotationsDir.resolve(quotation.getQuotationNumber() + ".pdf").toFile();

            // Rendering into memory first means a failure during builder.run() throws before the
            // output file is opened. An earlier PDF for this number is then left intact, and no
            // empty file is created.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            PdfRendererBuilder builder = new PdfRendererBuilder();
            builder.useFastMode();
            // No base URI is passed, so the document relies only on its own inline styles and
            // text, with no external resources.
            builder.withHtmlContent(html, null);
            builder.toStream(buffer);
            builder.run();

            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                fos.write(buffer.toByteArray());
            }

            return outputFile;
        } catch (Exception e) {
            // This wraps checked IO errors and renderer failures alike, and keeps the cause so the
            // original stack trace survives.
            throw new RuntimeException("Could not generate quotation PDF: " + e.getMessage(), e);
        }
    }

    public boolean openFile(File file) {
        return FileOpener.open(file);
    }

    private String buildHtml(Quotation quotation) {
        StringBuilder itemsHtml = new StringBuilder();
        // Each line becomes one table row in the same column order as the header. A null unit of
        // measure prints as an empty cell.
        for (QuotationItem item : quotation.getItems()) {
            String unit = item.getUnitOfMeasure() != null ? item.getUnitOfMeasure() : "";
            itemsHtml.append("<tr>")
                    .append("<td>").append(escape(item.displayName())).append("</td>")
                    .append("<td class='num'>").append(item.getQuantity()).append("</td>")
                    .append("<td>").append(escape(unit)).append("</td>")
                    .append("<td class='num'>").append(money(item.getUnitPrice(), quotation.getCurrency())).append("</td>")
                    .append("<td class='num'>").append(money(item.discountAmount(), quotation.getCurrency())).append("</td>")
                    .append("<td class='num'>").append(money(item.lineTotal(), quotation.getCurrency())).append("</td>")
                    .append("</tr>");
        }

        // The customer name is always printed. Business name, phone and address each add a
        // line-broken entry only when non-null, so an empty string still produces a blank line.
        String customerBlock =
                "<strong>" + escape(quotation.getCustomer().getName()) + "</strong>"
                        + (quotation.getCustomer().getBusinessName() != null ? "<br/>" + escape(quotation.getCustomer().getBusinessName()) : "")
                        + (quotation.getCustomer().getPhone() != null ? "<br/>" + escape(quotation.getCustomer().getPhone()) : "")
                        + (quotation.getCustomer().getAddress() != null ? "<br/>" + escape(quotation.getCustomer().getAddress()) : "");

        return "<html><head><meta charset='UTF-8'/>"
                + "<style>"
                + "body { font-family: Helvetica, Arial, sans-serif; font-size: 12px; color: #1E2B3C; }"
                + "h1 { font-size: 20px; margin-bottom: 0; }"
                + "h2 { font-size: 14px; margin: 0 0 4px 0; }"
                + ".muted { color: #6B7688; font-size: 11px; }"
                + ".header { margin-bottom: 20px; }"
                + ".meta-table { width: 100%; margin-top: 8px; }"
                + ".meta-table td { border: none; vertical-align: top; padding: 2px 0; }"
                + "table.items { width: 100%; border-collapse: collapse; margin-top: 16px; }"
                + ".items th, .items td { padding: 6px 8px; border-bottom: 1px solid #E3E7ED; text-align: left; }"
                + ".items th { background-color: #F4F6F9; font-size: 11px; text-transform: uppercase; }"
                + ".num { text-align: right; }"
                + ".totals { width: 260px; margin-left: auto; margin-top: 16px; }"
                + ".totals td { border: none; padding: 3px 8px; }"
                + ".totals .grand { font-weight: bold; font-size: 14px; border-top: 1px solid #1E2B3C; }"
                + ".terms { margin-top: 24px; }"
                + ".terms h2 { font-size: 12px; text-transform: uppercase; color: #6B7688; }"
                + ".signature { margin-top: 50px; width: 240px; border-top: 1px solid #1E2B3C; padding-top: 4px; font-size: 10px; color: #6B7688; }"
                + ".footer { margin-top: 30px; font-size: 10px; color: #6B7688; text-align: center; }"
                + "</style></head><body>"

                + "<div class='header'>"
                + "<h1>" + escape(businessName) + "</h1>"
                + "<div class='muted'>" + escape(businessAddress) + (businessPhone != null && !businessPhone.isBlank() ? " &#183; " + escape(businessPhone) : "") + "</div>"
                + "</div>"

                + "<table class='meta-table'><tr>"
                + "<td style='width:50%;'><span class='muted'>Quotation for</span><br/>" + customerBlock + "</td>"
                + "<td style='width:50%; text-align:right;'>"
                + "<strong>Quotation #:</strong> " + escape(quotation.getQuotationNumber()) + "<br/>"
                + "<strong>Date:</strong> " + quotation.getQuotationDate().format(DATE_FORMAT) + "<br/>"
                + "<strong>Valid until:</strong> " + quotation.getExpiryDate().format(DATE_FORMAT) + "<br/>"
                + "<strong>Currency:</strong> " + escape(quotation.getCurrency())
                + "</td></tr></table>"

                + "<table class='items'>"
                + "<thead><tr><th>Item</th><th class='num'>Qty</th><th>Unit</th>"
                + "<th class='num'>Unit Price</th><th class='num'>Discount</th><th class='num'>Total</th></tr></thead>"
                + "<tbody>" + itemsHtml + "</tbody></table>"

                + "<table class='totals'>"
                + "<tr><td>Subtotal</td><td class='num'>" + money(quotation.getSubtotal(), quotation.getCurrency()) + "</td></tr>"
                + "<tr><td>Discount</td><td class='num'>" + money(quotation.getDiscountTotal(), quotation.getCurrency()) + "</td></tr>"
                + "<tr class='grand'><td>Total</td><td class='num'>" + money(quotation.getTotal(), quotation.getCurrency()) + "</td></tr>"
                + "</table>"

                + buildTermsSection(quotation)

                + "<div class='signature'>Authorized signature</div>"
                + "<div class='footer'>This quotation is valid until " + quotation.getExpiryDate().format(DATE_FORMAT) + ". Prices are subject to change after this date.</div>"
                + "</body></html>";
    }

    /**
     * The wrapper div is always emitted, even when all three fields are blank, so the signature
     * spacing stays the same. Each heading appears only with non-blank text beneath it.
     */
    private String buildTermsSection(Quotation quotation) {
        StringBuilder sb = new StringBuilder("<div class='terms'>");
        if (quotation.getPaymentTerms() != null && !quotation.getPaymentTerms().isBlank()) {
            sb.append("<h2>Payment Terms</h2><div>").append(escape(quotation.getPaymentTerms())).append("</div>");
        }
        if (quotation.getDeliveryTerms() != null && !quotation.getDeliveryTerms().isBlank()) {
            sb.append("<h2>Delivery Terms</h2><div>").append(escape(quotation.getDeliveryTerms())).append("</div>");
        }
        if (quotation.getNotes() != null && !quotation.getNotes().isBlank()) {
            sb.append("<h2>Notes</h2><div>").append(escape(quotation.getNotes())).append("</div>");
        }
        sb.append("</div>");
        return sb.toString();
    }

    /**
     * Amounts are rounded to whole units with grouping separators, and null prints as zero. For
     * example, 1234567.5 becomes "UGX 1,234,568" in an English default locale, since BigDecimal
     * formatting rounds half up. The prefix is the given currency code, or UGX when none is given.
     */
    private String money(BigDecimal amount, String currency) {
        String prefix = currency != null && !currency.isBlank() ? escape(currency) : "UGX";
        if (amount == null) return prefix + " 0";
        return prefix + " " + String.format("%,.0f", amount);
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped again. For example, "A & B <x>" becomes "A &amp; B &lt;x&gt;". Null becomes the
     * empty string.
     */
    private String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
