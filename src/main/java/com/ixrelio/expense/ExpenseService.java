/*
 * Validates and saves expenses, answers list, search and total queries through the repository, and
 * links each expense to a cash-bank outflow, reposted on every edit. Every create, update and delete also writes an
 * audit entry under the current username. Writes run in a transaction, so an exception thrown out
 * of them rolls back the repository change.
 */
package com.ixrelio.expense;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SecurityUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ExpenseService {

    private final ExpenseRepository expenseRepository;
    private final CashBankService cashBankService;
    private final AuditLogService auditLogService;
    private final SecurityUtils securityUtils;

    public ExpenseService(ExpenseRepository expenseRepository,
                          CashBankService cashBankService,
                          AuditLogService auditLogService,
                          SecurityUtils securityUtils) {
        this.expenseRepository = expenseRepository;
        this.cashBankService = cashBankService;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
    }

    public List<Expense> findAll() {
        return expenseRepository.findAllByOrderByExpenseDateDesc();
    }

    public List<Expense> search(String category) {
        return expenseRepository.findByCategoryContainingIgnoreCaseOrderByExpenseDateDesc(category);
    }

    /**
     * Sums the calendar month of the system clock, from day 1 through the month's last day. For
     * February in a leap year that is days 1 to 29.
     */
    public BigDecimal totalThisMonth() {
        YearMonth month = YearMonth.now();
        return expenseRepository.sumBetween(month.atDay(1), month.atEndOfMonth());
    }

    public BigDecimal totalBetween(LocalDate start, LocalDate end) {
        return expenseRepository.sumBetween(start, end);
    }

    /**
     * The checks run before any write, so an invalid expense throws IllegalArgumentException and
     * nothing is saved, recorded or logged.
     */
    @Transactional
    public Expense save(Expense expense) {
        if (expense.getCategory() == null || expense.getCategory().isBlank()) {
            throw new IllegalArgumentException("Expense category is required");
        }
        // Uses compareTo rather than equals, so 0.00 is rejected just like 0. Negative amounts are
        // rejected as well.
        if (expense.getAmount() == null || expense.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Amount must be greater than zero");
        }
        if (expense.getExpenseDate() == null) {
            throw new IllegalArgumentException("Expense date is required");
        }
        if (expense.getPaymentMethod() == null) {
            throw new IllegalArgumentException("Payment method is required");
        }

        // Captured before saving, because afterwards the saved entity carries an id and getId can
        // no longer tell a new expense from an existing one.
        boolean isNew = (expense.getId() == null);
        Expense saved = expenseRepository.save(expense);

        if (!isNew) {
            // An edit reverses the old outflow before the one below is posted afresh, so the
            // ledger follows a change of amount or method.
            cashBankService.reverseTransactionsFor("EXPENSE", saved.getId());
        }
        // The switch has no default, so a new PaymentMethod constant will not compile here until
        // it gets a case.
        CashBankTransaction.AccountType account = switch (expense.getPaymentMethod()) {
            case CASH -> CashBankTransaction.AccountType.CASH;
            case BANK -> CashBankTransaction.AccountType.BANK;
            case MOBILE_MONEY -> CashBankTransaction.AccountType.MOBILE_MONEY;
        };
        // Reads from the saved instance so the id is filled in. The note is the category
        // alone, or "Rent: office" when a description exists.
        cashBankService.recordOut(account, saved.getAmount(), "EXPENSE", saved.getId(),
            saved.getCategory() + (saved.getDescription() != null ? ": " + saved.getDescription() : ""));

        String action = isNew ? "EXPENSE_CREATE" : "EXPENSE_UPDATE";
        String details = isNew
                ? "Created expense: " + saved.getCategory() + " of " + saved.getAmount()
                : "Updated expense ID " + saved.getId() + ": " + saved.getCategory();
        auditLogService.log(securityUtils.currentUsername(), action, details, "Expense", saved.getId());

        return saved;
    }

    @Transactional
    public void delete(Long id) {
        // Loaded first so that a missing id fails before anything is deleted, and so that the
        // audit text can still quote the category and amount.
        Expense expense = expenseRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Expense not found: " + id));

        expenseRepository.deleteById(id);
        cashBankService.reverseTransactionsFor("EXPENSE", id);
        auditLogService.log(securityUtils.currentUsername(), "EXPENSE_DELETE",
            "Deleted expense: " + expense.getCategory() + " of " + expense.getAmount(), "Expense", id);
    }

    public List<Object[]> getDailyExpensesBetween(LocalDate start, LocalDate end) {
        return expenseRepository.sumByDateBetween(start, end);
    }
}
