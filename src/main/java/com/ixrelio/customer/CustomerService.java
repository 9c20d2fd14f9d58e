/*
 * Application service for customers. Read methods pass straight through to CustomerRepository,
 * while save, recordPayment, deleteCustomer and restoreCustomer change a customer and then write
 * an audit entry under the current username. Deleting only clears the active flag, which is why
 * restoreCustomer can bring a customer back. recordPayment also books the money through
 * CashBankService. importCustomers maps each imported row onto a new Customer and sends it through
 * save, so imports get the same validation and audit entries.
 */
package com.ixrelio.customer;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SecurityUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CustomerService {

    private final CustomerRepository customerRepository;
    private final CashBankService cashBankService;
    private final AuditLogService auditLogService;
    private final SecurityUtils securityUtils;

    public CustomerService(CustomerRepository customerRepository,
                           CashBankService cashBankService,
                           AuditLogService auditLogService,
                           SecurityUtils securityUtils) {
        this.customerRepository = customerRepository;
        this.cashBankService = cashBankService;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
    }

    /**
     * Runs on every start once the Spring context is ready. It loads all customers and sets the
     * flag to active on rows that have none yet, so deleted customers stay deleted. Each change
     * is saved separately because the method has no
     * transaction of its own. The message is printed only when at least one customer changed.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void migrateActiveFlag() {
        List<Customer> all = customerRepository.findAll();
        boolean updated = false;
        for (Customer c : all) {
            if (c.getActive() == null) {
                c.setActive(true);
                customerRepository.save(c);
                updated = true;
            }
        }
        if (updated) {
            System.out.println("Migrated all existing customers to active=true");
        }
    }

    public List<Customer> findAll() { return customerRepository.findAll(); }

    public List<Customer> findAllActive() { return customerRepository.findByActiveTrue(); }
    /**
     * Same query as findAll; both include inactive customers.
     */
    public List<Customer> findAllIncludingInactive() { return customerRepository.findAll(); }

    public List<Customer> search(String term) { return customerRepository.findByNameContainingIgnoreCase(term); }

    public List<Customer> searchActive(String term) {
        return customerRepository.findByNameContainingIgnoreCaseAndActiveTrue(term);
    }
    /**
     * Same query as search; neither filters on the active flag.
     */
    public List<Customer> searchAll(String term) { return customerRepository.findByNameContainingIgnoreCase(term); }

    // Server-side paginated variants.
    public Page<Customer> findAllActive(Pageable pageable) {
        return customerRepository.findByActiveTrue(pageable);
    }
    public Page<Customer> findAllIncludingInactive(Pageable pageable) {
        return customerRepository.findAll(pageable);
    }
    public Page<Customer> searchActive(String term, Pageable pageable) {
        return customerRepository.findByNameContainingIgnoreCaseAndActiveTrue(term, pageable);
    }
    public Page<Customer> searchAll(String term, Pageable pageable) {
        return customerRepository.findByNameContainingIgnoreCase(term, pageable);
    }

    public List<Customer> withOutstandingBalance() { return customerRepository.findAllWithOutstandingBalance(); }

    /**
     * limit must be at least 1, because PageRequest.of rejects a smaller page size. Only the first
     * page is read, so this returns the limit largest positive balances.
     */
    public List<Customer> findTopByOutstandingBalance(int limit) {
        // Same data as findAllWithOutstandingBalance, limited server-side.
        return customerRepository.findTopByOutstandingBalance(PageRequest.of(0, limit));
    }

    public BigDecimal totalOutstandingBalance() { return customerRepository.totalOutstandingBalance(); }

    @Transactional
    public Customer save(Customer customer) {
        if (customer.getName() == null || customer.getName().isBlank()) {
            throw new IllegalArgumentException("Customer name is required");
        }
        if (customer.getCreditLimit() != null && customer.getCreditLimit().compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Credit limit cannot be negative");
        }

        boolean isNew = customer.getId() == null;
        if (isNew) {
            customer.setActive(true);
        }
        Customer saved = customerRepository.save(customer);
        String action = isNew ? "CUSTOMER_CREATE" : "CUSTOMER_UPDATE";
        String details = isNew ? "Created customer: " + saved.getName() :
                "Updated customer: " + saved.getName() + " (ID: " + saved.getId() + ")";
        auditLogService.log(securityUtils.currentUsername(), action, details, "Customer", saved.getId());
        return saved;
    }

    @Transactional
    public Customer recordPayment(Long customerId, BigDecimal amount) {
        return recordPayment(customerId, amount, CashBankTransaction.AccountType.CASH);
    }

    @Transactional
    public Customer recordPayment(Long customerId, BigDecimal amount, CashBankTransaction.AccountType account) {
        Customer customer = customerRepository.findById(customerId)
                .orElseThrow(() -> new IllegalArgumentException("Customer not found: " + customerId));
        if (amount.compareTo(BigDecimal.ZERO) <= 0) throw new IllegalArgumentException("Payment amount must be positive");
        BigDecimal newBalance = customer.getCurrentBalance().subtract(amount);
        customer.setCurrentBalance(newBalance.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : newBalance);
        Customer saved = customerRepository.save(customer);
        cashBankService.recordIn(account, amount, "CUSTOMER_PAYMENT", customerId, "Payment from " + customer.getName());
        auditLogService.log(securityUtils.currentUsername(), "CUSTOMER_PAYMENT",
                "Received payment of " + amount + " from " + customer.getName() +
                        " (new balance: " + saved.getCurrentBalance() + ")", "Customer", customerId);
        return saved;
    }

    @Transactional
    public void deleteCustomer(Long id) {
        Customer customer = customerRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Customer not found: " + id));
        customer.setActive(false);
        customerRepository.save(customer);
        auditLogService.log(securityUtils.currentUsername(), "CUSTOMER_DELETE",
                "Soft-deleted customer: " + customer.getName(), "Customer", id);
    }

    @Transactional
    public void restoreCustomer(Long id) {
        Customer customer = customerRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Customer not found: " + id));
        if (customer.isActive()) {
            throw new IllegalStateException("Customer is already active.");
        }
        customer.setActive(true);
        customerRepository.save(customer);
        auditLogService.log(securityUtils.currentUsername(), "CUSTOMER_RESTORE",
                "Restored customer: " + customer.getName(), "Customer", id);
    }

    /**
     * One row of imported data. When importCustomers maps it, blank text fields become null and a
     * missing credit limit becomes zero.
     */
    public record CustomerImportDto(
            String name,
            String businessName,
            String phone,
            String email,
            String address,
            String customerType,
            BigDecimal creditLimit,
            String notes) {}

    /**
     * successCount counts the rows saved. errors holds one message per failed row, in input order.
     */
    public record ImportResult(int successCount, List<String> errors) {}

    @Transactional
    public ImportResult importCustomers(List<CustomerImportDto> dtos) {
        List<String> errors = new ArrayList<>();
        int success = 0;
        for (CustomerImportDto dto : dtos) {
            try {
                Customer customer = new Customer();
                customer.setName(dto.name().trim());
                customer.setBusinessName(emptyToNull(dto.businessName()));
                customer.setPhone(emptyToNull(dto.phone()));
                customer.setEmail(emptyToNull(dto.email()));
                customer.setAddress(emptyToNull(dto.address()));
                customer.setCustomerType(emptyToNull(dto.customerType()));
                customer.setCreditLimit(dto.creditLimit() != null ? dto.creditLimit() : BigDecimal.ZERO);
                customer.setNotes(emptyToNull(dto.notes()));
                // Imported customers always start with a zero balance and as active.
                customer.setCurrentBalance(BigDecimal.ZERO);
                customer.setActive(true);
                save(customer);
                success++;
            } catch (Exception e) {
                errors.add("Failed to import customer '" + dto.name() + "': " + e.getMessage());
            }
        }
        return new ImportResult(success, errors);
    }

    /**
     * Null or blank input becomes null, and anything else is trimmed: "  " gives null and " Main
     * St " gives "Main St".
     */
    private String emptyToNull(String s) {
        return (s == null || s.isBlank()) ? null : s.trim();
    }
}
