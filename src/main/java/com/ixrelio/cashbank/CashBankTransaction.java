/*
 * One row of the cash book: a single amount moving IN to or OUT of one money account (cash, bank
 * or mobile money). Rows are never edited apart from their account, and balances are the sum of
 * IN minus OUT over the rows of an account. sourceType and sourceId tell which business record
 * caused the row (SALE 42, EXPENSE 7, MANUAL with no id...), so the row can be shown with a name
 * and removed again when that record is reversed.
 */
package com.ixrelio.cashbank;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

@Entity
@Table(name = "cash_bank_transactions", indexes = {
        @Index(name = "idx_cash_bank_tx_source", columnList = "source_type, source_id"),
        @Index(name = "idx_cash_bank_tx_date", columnList = "transaction_date")
})
public class CashBankTransaction {

    /**
     * The money accounts of the business. Stored by name; the balance query and the asset
     * register compare against these names.
     */
    public enum AccountType { CASH, BANK, MOBILE_MONEY }

    /**
     * Stored by name, because the balance query compares the column with the literal 'IN'.
     */
    public enum Direction { IN, OUT }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(name = "account_type", nullable = false, length = 20)
    private AccountType accountType;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 10)
    private Direction direction;

    /** Always positive; the direction gives the sign. */
    @Column(nullable = false, precision = 19, scale = 2)
    private BigDecimal amount;

    /** What caused the row, e.g. SALE, PURCHASE_PAYMENT, EXPENSE, MANUAL, TRANSFER. */
    @Column(name = "source_type", length = 50)
    private String sourceType;

    /** Id of the causing record; null for manual entries and transfers. */
    @Column(name = "source_id")
    private Long sourceId;

    @Column(length = 1000)
    private String description;

    /** Set when the row is built, so the ledger orders rows by when they were booked. */
    @Column(name = "transaction_date", nullable = false)
    private LocalDateTime transactionDate = LocalDateTime.now();

    public CashBankTransaction() {
    }

    public CashBankTransaction(AccountType accountType, Direction direction, BigDecimal amount,
                               String sourceType, Long sourceId, String description) {
        this.accountType = accountType;
        this.direction = direction;
        this.amount = amount;
        this.sourceType = sourceType;
        this.sourceId = sourceId;
        this.description = description;
        this.transactionDate = LocalDateTime.now();
    }

    public Long getId() { return id; }

    public AccountType getAccountType() { return accountType; }
    /** Moves the row to another account; the amount leaves one balance and joins the other. */
    public void setAccountType(AccountType accountType) { this.accountType = accountType; }

    public Direction getDirection() { return direction; }
    public BigDecimal getAmount() { return amount; }
    public String getSourceType() { return sourceType; }
    public Long getSourceId() { return sourceId; }
    public String getDescription() { return description; }
    public LocalDateTime getTransactionDate() { return transactionDate; }
}
