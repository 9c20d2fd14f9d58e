/*
 * JPA entity for one sales document: its product items, its service lines, the optional customer,
 * the money figures (subtotal, discount, tax, total, amount paid, balance due), the payment
 * account, the invoice fields and the void stamp. recalculateTotals derives every figure from the
 * lines and amountPaid, so callers set amountPaid and then recalculate. A sale built without an
 * explicit status is COMPLETED; drafts are set to DRAFT by SalesService and a void sets CANCELLED.
 */
package com.ixrelio.sales;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.customer.Customer;
import com.ixrelio.services.SaleServiceLine;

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
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "sales", indexes = {
        @Index(name = "idx_sales_sale_date", columnList = "sale_date"),
        @Index(name = "idx_sales_customer_id", columnList = "customer_id")
})
@Getter
@Setter
public class Sale {

    /**
     * Stored by name: the repository's JPQL compares the column with the literals 'DRAFT' and
     * 'CANCELLED'.
     */
    public enum SaleStatus { DRAFT, COMPLETED, CANCELLED }

    public enum SaleType { CASH, CREDIT }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "sale_number", nullable = false, unique = true, length = 50)
    private String saleNumber;

    @Column(name = "sale_date", nullable = false)
    private LocalDateTime saleDate = LocalDateTime.now();

    /** Null for a walk-in sale. */
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @Enumerated(EnumType.STRING)
    @Column(name = "sale_type", nullable = false, length = 20)
    private SaleType saleType = SaleType.CASH;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private SaleStatus status = SaleStatus.COMPLETED;

    /**
     * Both collections are indexed lists (order column), so the repository can fetch items and
     * service lines in one query without Hibernate's multiple-bag restriction.
     */
    @OneToMany(mappedBy = "sale", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderColumn(name = "line_index")
    private List<SaleItem> items = new ArrayList<>();

    @OneToMany(mappedBy = "sale", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderColumn(name = "line_index")
    private List<SaleServiceLine> serviceLines = new ArrayList<>();

    /** Gross value of the lines before discounts. */
    @Column(nullable = false, precision = 19, scale = 2)
    private BigDecimal subtotal = BigDecimal.ZERO;

    @Column(name = "discount_total", nullable = false, precision = 19, scale = 2)
    private BigDecimal discountTotal = BigDecimal.ZERO;

    @Column(name = "tax_amount", precision = 19, scale = 2)
    private BigDecimal taxAmount = BigDecimal.ZERO;

    @Column(nullable = false, precision = 19, scale = 2)
    private BigDecimal total = BigDecimal.ZERO;

    @Column(name = "amount_paid", nullable = false, precision = 19, scale = 2)
    private BigDecimal amountPaid = BigDecimal.ZERO;

    @Column(name = "balance_due", nullable = false, precision = 19, scale = 2)
    private BigDecimal balanceDue = BigDecimal.ZERO;

    /** Account the sale-time payment went into; a void pays back out of it. */
    @Enumerated(EnumType.STRING)
    @Column(name = "payment_account", length = 20)
    private CashBankTransaction.AccountType paymentAccount;

    @Column(name = "invoice_generated", nullable = false)
    private boolean invoiceGenerated;

    @Column(name = "invoice_number", length = 50)
    private String invoiceNumber;

    @Column(name = "due_date")
    private LocalDate dueDate;

    @Column(name = "payment_terms", length = 500)
    private String paymentTerms;

    @Column(length = 2000)
    private String notes;

    @Column(name = "voided_at")
    private LocalDateTime voidedAt;

    @Column(name = "void_reason", length = 500)
    private String voidReason;

    public Sale() {
    }

    public void addItem(SaleItem item) {
        item.setSale(this);
        items.add(item);
    }

    public void addServiceLine(SaleServiceLine line) {
        line.setSale(this);
        serviceLines.add(line);
    }

    /** A sale is voided once it is CANCELLED or carries a void time. */
    public boolean isVoided() {
        return status == SaleStatus.CANCELLED || voidedAt != null;
    }

    /**
     * Recomputes subtotal, discount total, total and balance due from the lines, the tax amount
     * and amountPaid. Total = subtotal - discounts + tax; balance due = total - amount paid.
     */
    public void recalculateTotals() {
        BigDecimal gross = BigDecimal.ZERO;
        BigDecimal discounts = BigDecimal.ZERO;
        for (SaleItem item : items) {
            BigDecimal discount = nz(item.getDiscountAmount());
            gross = gross.add(nz(item.getFinalPrice()).add(discount));
            discounts = discounts.add(discount);
        }
        for (SaleServiceLine line : serviceLines) {
            BigDecimal discount = nz(line.getDiscountAmount());
            gross = gross.add(nz(line.getFinalPrice()).add(discount));
            discounts = discounts.add(discount);
        }
        subtotal = gross;
        discountTotal = discounts;
        total = gross.subtract(discounts).add(nz(taxAmount));
        balanceDue = total.subtract(nz(amountPaid));
    }

    /**
     * Realized (cash-basis) profit, as SaleRepository.sumProfitBetween counts it: money received
     * minus the cost of the goods and of the service lines.
     */
    public BigDecimal totalProfit() {
        BigDecimal profit = nz(amountPaid);
        for (SaleItem item : items) {
            profit = profit.subtract(nz(item.getUnitCostAtSale()));
        }
        for (SaleServiceLine line : serviceLines) {
            profit = profit.subtract(nz(line.getCostAtSale()));
        }
        return profit;
    }

    /** Profit once the sale is paid in full: the sum of the lines' profits. */
    public BigDecimal expectedProfit() {
        BigDecimal profit = BigDecimal.ZERO;
        for (SaleItem item : items) {
            profit = profit.add(nz(item.getProfit()));
        }
        for (SaleServiceLine line : serviceLines) {
            profit = profit.add(nz(line.getProfit()));
        }
        return profit;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value != null ? value : BigDecimal.ZERO;
    }
}
