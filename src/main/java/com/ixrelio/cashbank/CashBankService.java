/*
 * Records money movements for cash, bank and mobile-money accounts as IN or OUT rows, and derives
 * each balance from those rows. recordIn and recordOut are the only writers; transfer composes one
 * of each, and reverseTransactionsFor deletes rows by their source, so balances follow the stored
 * rows with no separate running total. The sale and purchase services are used only to turn a
 * source ID into a customer or supplier name, and those names stay in nameCache until
 * clearSourceNameCache empties it.
 */
package com.ixrelio.cashbank;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.core.SecurityUtils;
import com.ixrelio.purchase.PurchaseService;
import com.ixrelio.sales.SaleReturnRepository;
import com.ixrelio.sales.SalesService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Cash and Bank operations — deposits, withdrawals, transfers, reversals and balances.
 */
@Service
public class CashBankService {

    private final CashBankTransactionRepository repository;
    private final AuditLogService auditLogService;
    private final SecurityUtils securityUtils;
    private final SalesService salesService;
    private final PurchaseService purchaseService;
    private final SaleReturnRepository saleReturnRepository;
    /**
     * Keys are sourceType:sourceId and values are the resolved display names; it is a concurrent
     * map so several threads can fill it without extra locking.
     */
    private final ConcurrentMap<String, String> nameCache = new ConcurrentHashMap<>();

    public CashBankService(CashBankTransactionRepository repository, AuditLogService auditLogService,
                           SecurityUtils securityUtils, @Lazy SalesService salesService,
                           @Lazy PurchaseService purchaseService, SaleReturnRepository saleReturnRepository) {
        this.repository = repository;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
        this.salesService = salesService;
        this.purchaseService = purchaseService;
        this.saleReturnRepository = saleReturnRepository;
    }

    /**
     * Books an incoming (IN) transaction. Non-positive or null amounts are ignored.
     */
    @Transactional
    public void recordIn(CashBankTransaction.AccountType accountType, BigDecimal amount,
                         String sourceType, Long sourceId, String description) {
        // Zero, negative or null amounts return silently with nothing saved or audited, e.g. an
        // amount of -5 leaves the balance unchanged.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        CashBankTransaction tx = new CashBankTransaction(
                accountType, CashBankTransaction.Direction.IN, amount, sourceType, sourceId, description);
        repository.save(tx);
        // Only manual and transfer entries get an audit entry here; rows from other source types
        // are saved without one.
        if ("MANUAL".equals(sourceType) || "TRANSFER".equals(sourceType)) {
            auditLogService.log(securityUtils.currentUsername(), "CASHBANK_IN",
                    "Deposit of " + amount + " to " + accountType
                            + " - " + (description != null ? description : ""),
                    sourceType, sourceId);
        }
    }

    /**
     * Books an outgoing (OUT) transaction. Non-positive or null amounts are ignored.
     */
    @Transactional
    public void recordOut(CashBankTransaction.AccountType accountType, BigDecimal amount,
                          String sourceType, Long sourceId, String description) {
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        CashBankTransaction tx = new CashBankTransaction(
                accountType, CashBankTransaction.Direction.OUT, amount, sourceType, sourceId, description);
        repository.save(tx);
        if ("MANUAL".equals(sourceType) || "TRANSFER".equals(sourceType)) {
            auditLogService.log(securityUtils.currentUsername(), "CASHBANK_OUT",
                    "Withdrawal of " + amount + " from " + accountType
                            + " - " + (description != null ? description : ""),
                    sourceType, sourceId);
        }
    }

    /**
     * Transfers money between accounts — creates two linked transactions (OUT from source, IN to destination).
     */
    @Transactional
    public void transfer(CashBankTransaction.AccountType fromAccount,
                         CashBankTransaction.AccountType toAccount,
                         BigDecimal amount, String description) {
        // Checked before the amount, so same-account calls always throw even with a null or zero
        // amount, while a valid pair with a non-positive amount just returns.
        if (fromAccount == toAccount) {
            throw new IllegalArgumentException("Source and destination accounts must be different.");
        }
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        // The ref appears only in the description text; both rows carry sourceType TRANSFER and a
        // null sourceId. Example: description Float gives Float (ref: TRANSFER_<millis>) from CASH
        // to BANK.
        String transferRef = "TRANSFER_" + System.currentTimeMillis();
        String fullDesc = (description != null ? description : "Transfer") + " (ref: " + transferRef + ")";
        // Both rows are saved within this method's transaction, so an exception on the IN side
        // rolls back the OUT. Each call also writes its own CASHBANK_OUT or CASHBANK_IN audit
        // entry, giving three entries per transfer together with the one below.
        recordOut(fromAccount, amount, "TRANSFER", null, fullDesc + " from " + fromAccount + " to " + toAccount);
        recordIn(toAccount, amount, "TRANSFER", null, fullDesc + " from " + fromAccount + " to " + toAccount);
        auditLogService.log(securityUtils.currentUsername(), "CASHBANK_TRANSFER",
                "Transferred " + amount + " from " + fromAccount + " to " + toAccount
                        + (description != null ? " - " + description : ""),
                "TRANSFER", null);
    }

    /**
     * Reversal — removes all cash/bank rows linked to the given source.
     */
    @Transactional
    public void reverseTransactionsFor(String sourceType, Long sourceId) {
        // A reversal deletes rows rather than posting counter-entries; the balance query only sums
        // rows that remain, so their effect disappears.
        List<CashBankTransaction> transactions = repository
                .findBySourceTypeAndSourceIdOrderByTransactionDateDesc(sourceType, sourceId);
        repository.deleteAll(transactions);
        // Logged even when no rows matched, as Reversed 0.
        auditLogService.log(securityUtils.currentUsername(), "CASHBANK_REVERSE",
                "Reversed " + transactions.size() + " cash/bank transaction(s) for " + sourceType + " #" + sourceId,
                sourceType, sourceId);
    }

    /**
     * Computed fresh from all rows of the account on each call; an account with no rows gives
     * zero.
     */
    public BigDecimal cashBalance() {
        return repository.balanceFor(CashBankTransaction.AccountType.CASH);
    }

    public BigDecimal bankBalance() {
        return repository.balanceFor(CashBankTransaction.AccountType.BANK);
    }

    public BigDecimal mobileMoneyBalance() {
        return repository.balanceFor(CashBankTransaction.AccountType.MOBILE_MONEY);
    }

    public List<CashBankTransaction> recentTransactions() {
        return repository.findAllByOrderByTransactionDateDesc();
    }

    public Page<CashBankTransaction> getRecentTransactions(Pageable pageable) {
        return repository.findAllByOrderByTransactionDateDesc(pageable);
    }

    public Page<CashBankTransaction> getTransactionsBetween(LocalDateTime start, LocalDateTime end, Pageable pageable) {
        return repository.findByTransactionDateBetween(start, end, pageable);
    }

    public List<CashBankTransaction> transactionsFor(CashBankTransaction.AccountType accountType) {
        return repository.findByAccountTypeOrderByTransactionDateDesc(accountType);
    }

    /**
     * Updates the account type for a transaction identified by its source and source ID.
     */
    @Transactional
    public void updateTransactionAccount(Long sourceId, String sourceType, CashBankTransaction.AccountType newAccount) {
        // Throws when nothing matches. Changing the account moves the amount from one balance to
        // the other, since balances are summed per account type. The argument order is sourceId
        // then sourceType.
        CashBankTransaction tx = repository.findBySourceTypeAndSourceId(sourceType, sourceId)
                .orElseThrow(() -> new IllegalArgumentException(
                        "No transaction found for source " + sourceType + " and ID " + sourceId));
        tx.setAccountType(newAccount);
        repository.save(tx);
    }

    /**
     * Finds a transaction by source type and source ID.
     */
    public Optional<CashBankTransaction> findTransactionBySourceAndId(String sourceType, Long sourceId) {
        return repository.findBySourceTypeAndSourceId(sourceType, sourceId);
    }

    /**
     * Returns a human-readable display name for the source of a transaction.
     * - Types starting with "SALE" -> customer name (or "Walk-in" if missing)
     * - Types starting with "PURCHASE" -> supplier name (or "Unknown Supplier" if missing)
     * - "MANUAL" without ID -> "Manual entry"
     * - "TRANSFER" without ID -> "Transfer"
     * - For other sourceTypes, returns the type itself.
     *
     * Results are cached per source type and ID until clearSourceNameCache() is called.
     */
    public String getSourceDisplayName(String sourceType, Long sourceId) {
        // Entries without an ID are labelled directly and never cached; any other type without an
        // ID returns its own name.
        if (sourceId == null) {
            // For manual/transfer entries
            if ("MANUAL".equals(sourceType)) return "Manual entry";
            if ("TRANSFER".equals(sourceType)) return "Transfer";
            return sourceType;
        }

        // Example: SALE and 42 give the key SALE:42.
        String key = sourceType + ":" + sourceId;
        // Whatever the function returns is stored, fallbacks included, so a failed or blank lookup
        // keeps showing Walk-in or Unknown Supplier until the cache is cleared.
        return nameCache.computeIfAbsent(key, k -> {
            try {
                // Prefix match, so any type beginning with SALE or PURCHASE uses the same lookup.
                if (sourceType.startsWith("SALE")) {
                    // SALE_RETURN rows carry the return's id, so the sale is found through the return.
                    Long saleId = "SALE_RETURN".equals(sourceType)
                            ? saleReturnRepository.findById(sourceId).map(r -> r.getSale().getId()).orElse(null) : sourceId;
                    String name = saleId != null ? salesService.getCustomerName(saleId) : null;
                    return (name != null && !name.isBlank()) ? name : "Walk-in";
                } else if (sourceType.startsWith("PURCHASE")) {
                    String name = purchaseService.getSupplierName(sourceId);
                    return (name != null && !name.isBlank()) ? name : "Unknown Supplier";
                }
            } catch (Exception e) {
                // Fall back to generic label on error
                if (sourceType.startsWith("SALE")) {
                    return "Walk-in";
                } else if (sourceType.startsWith("PURCHASE")) {
                    return "Unknown Supplier";
                }
                return sourceType + " (error)";
            }
            // Reached for types that match neither prefix, e.g. MANUAL with ID 7 gives MANUAL.
            return sourceType;
        });
    }

    /**
     * Clears the source name cache so the next lookup fetches fresh names.
     */
    public void clearSourceNameCache() {
        // Nothing else in this class removes entries.
        nameCache.clear();
    }
}
