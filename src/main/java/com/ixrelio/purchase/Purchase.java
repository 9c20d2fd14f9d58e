/*
 * JPA entity for one purchase from a supplier: the supplier's invoice number, date, lines
 * (PurchaseItem), total, amount paid, balance due, the account the payment came from and notes.
 * recalculateTotals derives total, balance due and the payment status (UNPAID, PARTIAL, PAID) from
 * the lines and amountPaid.
 */
package com.ixrelio.purchase;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.supplier.Supplier;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "purchases", indexes = {
        @Index(name = "idx_purchases_purchase_date", columnList = "purchase_date"),
        @Index(name = "idx_purchases_supplier_id", columnList = "supplier_id")
})
@Getter
@Setter
public class Purchase {

    /** Payment state, derived by recalculateTotals. */
    public enum Status { UNPAID, PARTIAL, PAID }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(optional = false)
    @JoinColumn(name = "supplier_id")
    private Supplier supplier;

    /** The supplier's invoice number, if any. */
    @Column(name = "invoice_number", length = 100)
    private String invoiceNumber;

    @Column(name = "purchase_date", nullable = false)
    private LocalDateTime purchaseDate = LocalDateTime.now();

    @OneToMany(mappedBy = "purchase", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<PurchaseItem> items = new ArrayList<>();

    @Column(nullable = false, precision = 19, scale = 2)
    private BigDecimal total = BigDecimal.ZERO;

    @Column(name = "amount_paid", nullable = false, precision = 19, scale = 2)
    private BigDecimal amountPaid = BigDecimal.ZERO;

    @Column(name = "balance_due", nullable = false, precision = 19, scale = 2)
    private BigDecimal balanceDue = BigDecimal.ZERO;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private Status status = Status.UNPAID;

    @Enumerated(EnumType.STRING)
    @Column(name = "payment_account", length = 20)
    private CashBankTransaction.AccountType paymentAccount;

    @Column(length = 2000)
    private String notes;

    public Purchase() {
    }

    public void addItem(PurchaseItem item) {
        item.setPurchase(this);
        items.add(item);
    }

    /** total = sum of line totals; balance due = total - amount paid; status follows from both. */
    public void recalculateTotals() {
        BigDecimal sum = BigDecimal.ZERO;
        for (PurchaseItem item : items) {
            sum = sum.add(item.lineTotal());
        }
        total = sum;
        BigDecimal paid = amountPaid != null ? amountPaid : BigDecimal.ZERO;
        balanceDue = total.subtract(paid);
        if (balanceDue.signum() <= 0) {
            status = Status.PAID;
        } else if (paid.signum() > 0) {
            status = Status.PARTIAL;
        } else {
            status = Status.UNPAID;
        }
    }
}
