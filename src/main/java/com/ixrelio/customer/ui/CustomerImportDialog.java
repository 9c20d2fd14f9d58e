/*
 * Imports customers from a CSV file into CustomerImportDto rows, through the shared CSV import
 * window, and hands them to CustomerService.importCustomers, which saves each one through save.
 * Recognised columns: name (required), business name, phone, email, address, customer type,
 * credit limit, notes.
 */
package com.ixrelio.customer.ui;

import com.ixrelio.core.CsvImportDialog;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.customer.CustomerService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * CSV import of customers, opened from the customer list.
 */
public class CustomerImportDialog extends CsvImportDialog<CustomerService.CustomerImportDto> {

    /** Header spellings accepted for each field, compared after lower-casing and dropping spaces, '_' and '-'. */
    private static final Map<String, String> HEADER_ALIASES = Map.ofEntries(
            Map.entry("name", "name"),
            Map.entry("customername", "name"),
            Map.entry("businessname", "businessName"),
            Map.entry("business", "businessName"),
            Map.entry("company", "businessName"),
            Map.entry("phone", "phone"),
            Map.entry("phonenumber", "phone"),
            Map.entry("email", "email"),
            Map.entry("emailaddress", "email"),
            Map.entry("address", "address"),
            Map.entry("customertype", "customerType"),
            Map.entry("type", "customerType"),
            Map.entry("creditlimit", "creditLimit"),
            Map.entry("notes", "notes"));

    private final CustomerService customerService = SpringContextHolder.getBean(CustomerService.class);

    public CustomerImportDialog() {
        super("customer", "The first row must name the columns. Recognised columns: Name (required), "
                + "Business Name, Phone, Email, Address, Customer Type, Credit Limit, Notes. "
                + "Imported customers start active with a zero balance.", HEADER_ALIASES);
        addColumn("Name", d -> d.name(), 140);
        addColumn("Business", d -> d.businessName(), 120);
        addColumn("Phone", d -> d.phone(), 100);
        addColumn("Email", d -> d.email(), 140);
        addColumn("Type", d -> d.customerType(), 80);
        addColumn("Credit Limit", d -> d.creditLimit() != null ? d.creditLimit().toPlainString() : "", 100);
    }

    /** A row whose credit limit is not a number is left out and reported in problems. */
    @Override
    protected CustomerService.CustomerImportDto toRow(UnaryOperator<String> field, int line, List<String> problems) {
        BigDecimal creditLimit;
        String rawLimit = field.apply("creditLimit");
        try {
            creditLimit = parseAmount(rawLimit);
        } catch (NumberFormatException e) {
            problems.add("Row " + line + ": credit limit \"" + rawLimit + "\" is not a number");
            return null;
        }
        return new CustomerService.CustomerImportDto(
                field.apply("name"),
                field.apply("businessName"),
                field.apply("phone"),
                field.apply("email"),
                field.apply("address"),
                field.apply("customerType"),
                creditLimit,
                field.apply("notes"));
    }

    @Override
    protected Outcome importRows(List<CustomerService.CustomerImportDto> rows) {
        CustomerService.ImportResult result = customerService.importCustomers(rows);
        return new Outcome(result.successCount(), result.errors());
    }

    /** Null for an empty value; grouping commas, spaces and a UGX prefix are ignored. */
    private static BigDecimal parseAmount(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String cleaned = raw.trim().replaceFirst("(?i)^UGX", "").replace(",", "").replace(" ", "");
        return new BigDecimal(cleaned);
    }
}
