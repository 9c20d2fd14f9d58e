/*
 * Imports suppliers from a CSV file into SupplierImportDto rows, through the shared CSV import
 * window, and hands them to SupplierService.importSuppliers, which saves each one through save.
 * Recognised columns: name (required), contact person, phone, email, address, notes.
 */
package com.ixrelio.supplier.ui;

import com.ixrelio.core.CsvImportDialog;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.supplier.SupplierService;

import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * CSV import of suppliers, opened from the supplier list.
 */
public class SupplierImportDialog extends CsvImportDialog<SupplierService.SupplierImportDto> {

    /** Header spellings accepted for each field, compared after lower-casing and dropping spaces, '_' and '-'. */
    private static final Map<String, String> HEADER_ALIASES = Map.ofEntries(
            Map.entry("name", "name"),
            Map.entry("suppliername", "name"),
            Map.entry("contactperson", "contactPerson"),
            Map.entry("contact", "contactPerson"),
            Map.entry("phone", "phone"),
            Map.entry("phonenumber", "phone"),
            Map.entry("email", "email"),
            Map.entry("emailaddress", "email"),
            Map.entry("address", "address"),
            Map.entry("notes", "notes"));

    private final SupplierService supplierService = SpringContextHolder.getBean(SupplierService.class);

    public SupplierImportDialog() {
        super("supplier", "The first row must name the columns. Recognised columns: Name (required), "
                + "Contact Person, Phone, Email, Address, Notes. "
                + "Imported suppliers start active with a zero balance.", HEADER_ALIASES);
        addColumn("Name", d -> d.name(), 150);
        addColumn("Contact Person", d -> d.contactPerson(), 130);
        addColumn("Phone", d -> d.phone(), 110);
        addColumn("Email", d -> d.email(), 150);
        addColumn("Address", d -> d.address(), 150);
    }

    @Override
    protected SupplierService.SupplierImportDto toRow(UnaryOperator<String> field, int line, List<String> problems) {
        return new SupplierService.SupplierImportDto(
                field.apply("name"),
                field.apply("contactPerson"),
                field.apply("phone"),
                field.apply("email"),
                field.apply("address"),
                field.apply("notes"));
    }

    @Override
    protected Outcome importRows(List<SupplierService.SupplierImportDto> rows) {
        SupplierService.ImportResult result = supplierService.importSuppliers(rows);
        return new Outcome(result.successCount(), result.errors());
    }
}
