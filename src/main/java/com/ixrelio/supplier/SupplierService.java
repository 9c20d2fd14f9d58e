/*
 * Keeps supplier records in step with the cash/bank ledger and the audit log. Each write saves
 * through the repository, then logs an audit entry under the current username; payments also book
 * an outgoing cash/bank movement. Deletion only clears the active flag, which the active-only
 * queries filter on, and restore sets it back. Bulk import sends each row through save and
 * collects failures per row instead of stopping at the first one.
 */
package com.ixrelio.supplier;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SecurityUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SupplierService {

    private final SupplierRepository supplierRepository;
    private final CashBankService cashBankService;
    private final AuditLogService auditLogService;
    private final SecurityUtils securityUtils;

    public SupplierService(SupplierRepository supplierRepository,
                           CashBankService cashBankService,
                           AuditLogService auditLogService,
                           SecurityUtils securityUtils) {
        this.supplierRepository = supplierRepository;
        this.cashBankService = cashBankService;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
    }

    /**
     * Runs once the application is ready. It loads every supplier and sets active to true on each
     * one that has no flag yet; a supplier cleared by deleteSupplier stays deleted. It saves each
     * changed row on its own and prints a line only if at least one row changed.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void migrateActiveFlag() {
        List<Supplier> all = supplierRepository.findAll();
        boolean updated = false;
        for (Supplier s : all) {
            if (s.getActive() == null) {
                s.setActive(true);
                supplierRepository.save(s);
                updated = true;
            }
        }
        if (updated) {
            System.out.println("Migrated all existing suppliers to active=true");
        }
    }

    /**
     * Returns the same thing as findAllIncludingInactive: every row, whatever its active flag.
     */
    public List<Supplier> findAll() {
        return supplierRepository.findAll();
    }

    public List<Supplier> findAllActive() {
        return supplierRepository.findByActiveTrue();
    }

    public List<Supplier> findAllIncludingInactive() {
        return supplierRepository.findAll();
    }

    /**
     * Same query as searchAll, so inactive suppliers match too; searchActive is the filtered form.
     */
    public List<Supplier> search(String term) {
        return supplierRepository.findByNameContainingIgnoreCase(term);
    }

    public List<Supplier> searchActive(String term) {
        return supplierRepository.findByNameContainingIgnoreCaseAndActiveTrue(term);
    }

    public List<Supplier> searchAll(String term) {
        return supplierRepository.findByNameContainingIgnoreCase(term);
    }

    public BigDecimal totalOutstandingBalance() {
        return supplierRepository.totalOutstandingBalance();
    }

    /**
     * Rejects a null or blank name before touching the database. A null id marks a new supplier,
     * which is forced active; an existing one keeps whatever active value the caller set. The
     * audit entry takes its id from the saved entity, so a new row is logged with its generated
     * id.
     */
    @Transactional
    public Supplier save(Supplier supplier) {
        if (supplier.getName() == null || supplier.getName().isBlank()) {
            throw new IllegalArgumentException("Supplier name is required");
        }
        boolean isNew = supplier.getId() == null;
        if (isNew) {
            supplier.setActive(true);
        }
        Supplier saved = supplierRepository.save(supplier);
        String action = isNew ? "SUPPLIER_CREATE" : "SUPPLIER_UPDATE";
        String details = isNew ? "Created supplier: " + saved.getName()
                : "Updated supplier: " + saved.getName() + " (ID: " + saved.getId() + ")";
        auditLogService.log(securityUtils.currentUsername(), action, details,
                "Supplier", saved.getId());
        return saved;
    }

    /**
     * Pays from CASH when no account is given.
     */
    @Transactional
    public Supplier recordPayment(Long supplierId, BigDecimal amount) {
        return recordPayment(supplierId, amount, CashBankTransaction.AccountType.CASH);
    }

    /**
     * The lookup runs before the amount check, so an unknown id fails first. A null amount throws
     * NullPointerException at compareTo.
     */
    @Transactional
    public Supplier recordPayment(Long supplierId, BigDecimal amount,
                                  CashBankTransaction.AccountType account) {
        Supplier supplier = supplierRepository.findById(supplierId)
                .orElseThrow(() -> new IllegalArgumentException("Supplier not found: " + supplierId));
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Payment amount must be positive");
        }
        // The stored balance is floored at zero, but the full amount still goes to the cash book.
        // For example, owing 100 and paying 150 leaves a balance of 0 while 150 is recorded out.
        BigDecimal newBalance = supplier.getCurrentBalance().subtract(amount);
        supplier.setCurrentBalance(newBalance.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : newBalance);
        Supplier saved = supplierRepository.save(supplier);
        cashBankService.recordOut(account, amount, "SUPPLIER_PAYMENT", supplierId,
                "Payment to " + supplier.getName());
        // The message reports the clamped balance from saved, not the raw subtraction.
        auditLogService.log(securityUtils.currentUsername(), "SUPPLIER_PAYMENT",
                "Paid " + amount + " to supplier " + supplier.getName() + " (new balance: " + saved.getCurrentBalance() + ")",
                "Supplier", supplierId);
        return saved;
    }

    /**
     * The row is kept and only active is cleared. An already inactive supplier is still saved and
     * logged again.
     */
    @Transactional
    public void deleteSupplier(Long id) {
        Supplier supplier = supplierRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Supplier not found: " + id));
        supplier.setActive(false);
        supplierRepository.save(supplier);
        auditLogService.log(securityUtils.currentUsername(), "SUPPLIER_DELETE",
                "Soft-deleted supplier: " + supplier.getName(),
                "Supplier", id);
    }

    /**
     * Unlike delete, this refuses a supplier that is already active, with IllegalStateException.
     */
    @Transactional
    public void restoreSupplier(Long id) {
        Supplier supplier = supplierRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Supplier not found: " + id));
        if (supplier.isActive()) {
            throw new IllegalStateException("Supplier is already active.");
        }
        supplier.setActive(true);
        supplierRepository.save(supplier);
        auditLogService.log(securityUtils.currentUsername(), "SUPPLIER_RESTORE",
                "Restored supplier: " + supplier.getName(),
                "Supplier", id);
    }

    /**
     * One raw import row. Name is required; the other fields are blank-to-null normalised.
     */
    public record SupplierImportDto(
            String name, String contactPerson, String phone, String email, String address, String notes
    ) {}

    /**
     * successCount counts saved rows; errors holds one message per failed row, in input order.
     */
    public record ImportResult(int successCount, List<String> errors) {}

    /**
     * Every row goes through save, so name validation and auditing apply per row. A null name
     * throws at trim, and a blank one is rejected by save; either way the row is reported in
     * errors and the loop continues.
     */
    @Transactional
    public ImportResult importSuppliers(List<SupplierImportDto> dtos) {
        List<String> errors = new ArrayList<>();
        int success = 0;
        for (SupplierImportDto dto : dtos) {
            try {
                Supplier supplier = new Supplier();
                supplier.setName(dto.name().trim());
                supplier.setContactPerson(emptyToNull(dto.contactPerson()));
                supplier.setPhone(emptyToNull(dto.phone()));
                supplier.setEmail(emptyToNull(dto.email()));
                supplier.setAddress(emptyToNull(dto.address()));
                supplier.setNotes(emptyToNull(dto.notes()));
                supplier.setCurrentBalance(BigDecimal.ZERO);
                supplier.setActive(true);
                save(supplier);
                success++;
            } catch (Exception e) {
                errors.add("Failed to import supplier '" + dto.name() + "': " + e.getMessage());
            }
        }
        return new ImportResult(success, errors);
    }

    /**
     * Null or blank becomes null; anything else is trimmed, so "  abc " becomes "abc".
     */
    private String emptyToNull(String s) {
        return (s == null || s.isBlank()) ? null : s.trim();
    }
}
