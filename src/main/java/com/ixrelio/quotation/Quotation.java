/*
 * JPA entity for one version of a quotation (proforma estimate) to a customer. Versions of the
 * same quotation share quotationGroupNumber and count up in version; a revision links back to the
 * row it came from through parentQuotationId. Besides the lines (QuotationItem) and their totals it
 * carries the validity date, terms, notes, status, follow-up counters and, once converted, the id
 * of the resulting sale. A quotation never touches stock or money itself.
 */
package com.ixrelio.quotation;

import com.ixrelio.customer.Customer;
import com.ixrelio.security.User;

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
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "quotations", indexes = {
        @Index(name = "idx_quotations_group", columnList = "quotation_group_number"),
        @Index(name = "idx_quotations_customer_id", columnList = "customer_id")
})
@Getter
@Setter
public class Quotation {

    /** Stored by name: the repository's JPQL compares the column with 'SENT' and 'DRAFT'. */
    public enum Status { DRAFT, SENT, ACCEPTED, REJECTED, EXPIRED, CONVERTED, CANCELLED }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** e.g. "Q-1700000000000-v2". */
    @Column(name = "quotation_number", nullable = false, unique = true, length = 60)
    private String quotationNumber;

    /** Shared by every version of one quotation, e.g. "Q-1700000000000". */
    @Column(name = "quotation_group_number", nullable = false, length = 50)
    private String quotationGroupNumber;

    @Column(nullable = false)
    private int version = 1;

    /** Id of the version this one was revised from; null for version 1. */
    @Column(name = "parent_quotation_id")
    private Long parentQuotationId;

    @ManyToOne(optional = false)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @ManyToOne
    @JoinColumn(name = "salesperson_id")
    private User salesperson;

    @Column(name = "quotation_date", nullable = false)
    private LocalDateTime quotationDate = LocalDateTime.now();

    @Column(name = "expiry_date")
    private LocalDate expiryDate;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private Status status = Status.DRAFT;

    @OneToMany(mappedBy = "quotation", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<QuotationItem> items = new ArrayList<>();

    @Column(nullable = false, length = 10)
    private String currency = "UGX";

    /** Sum of the lines at list price. */
    @Column(nullable = false, precision = 19, scale = 2)
    private BigDecimal subtotal = BigDecimal.ZERO;

    @Column(name = "discount_total", nullable = false, precision = 19, scale = 2)
    private BigDecimal discountTotal = BigDecimal.ZERO;

    @Column(nullable = false, precision = 19, scale = 2)
    private BigDecimal total = BigDecimal.ZERO;

    @Column(name = "payment_terms", length = 500)
    private String paymentTerms;

    @Column(name = "delivery_terms", length = 500)
    private String deliveryTerms;

    /** Printed on the quotation. */
    @Column(length = 2000)
    private String notes;

    /** Never printed; revisions prepend their reason here. */
    @Column(name = "internal_notes", length = 4000)
    private String internalNotes;

    @Column(name = "sent_at")
    private LocalDateTime sentAt;

    @Column(name = "follow_up_count", nullable = false)
    private int followUpCount;

    @Column(name = "last_follow_up_at")
    private LocalDateTime lastFollowUpAt;

    @Column(name = "converted_sale_id")
    private Long convertedSaleId;

    @Column(name = "converted_at")
    private LocalDateTime convertedAt;

    public Quotation() {
    }

    public void addItem(QuotationItem item) {
        item.setQuotation(this);
        items.add(item);
    }

    /** subtotal = sum of standard line values, discountTotal = sum of line discounts, total = the difference. */
    public void recalculateTotals() {
        BigDecimal standard = BigDecimal.ZERO;
        BigDecimal discounts = BigDecimal.ZERO;
        for (QuotationItem item : items) {
            standard = standard.add(item.lineStandard());
            discounts = discounts.add(item.discountAmount());
        }
        subtotal = standard;
        discountTotal = discounts;
        total = standard.subtract(discounts);
    }

    /** Only a draft is changed in place; any other status is revised into a new version. */
    public boolean isEditableInPlace() {
        return status == Status.DRAFT;
    }

    /** An accepted or sent quotation can become a sale. */
    public boolean isConvertible() {
        return status == Status.ACCEPTED || status == Status.SENT;
    }

    /** Marked EXPIRED, or still open (draft, sent, accepted) with an expiry date before today. */
    public boolean isExpired() {
        if (status == Status.EXPIRED) {
            return true;
        }
        boolean open = status == Status.DRAFT || status == Status.SENT || status == Status.ACCEPTED;
        return open && expiryDate != null && expiryDate.isBefore(LocalDate.now());
    }
}
