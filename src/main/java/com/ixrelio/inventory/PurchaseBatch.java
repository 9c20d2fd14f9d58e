/*
 * Persistent FIFO cost layer. Each row holds how much of one receipt of a product is still
 * unconsumed and what each unit cost. consume and restore change only remainingQuantity, bounded
 * between zero and originalQuantity; the other fields are fixed once built, since there are no
 * setters.
 */
package com.ixrelio.inventory;

import com.ixrelio.product.Product;
import com.ixrelio.supplier.Supplier;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * A single inbound stock event for a product, carrying its own unit cost.
 * The set of un-{@code isExhausted()} batches for a product forms that
 * product's FIFO pool, consumed from {@code remainingQuantity} starting
 * from the oldest batch ({@code batchDate} ascending).
 */
@Entity
@Table(name = "purchase_batches")
public class PurchaseBatch {

    /**
     * Stored by name (EnumType.STRING), so renaming a constant changes how existing rows map.
     */
    public enum Source { PURCHASE, OPENING_STOCK, ADJUSTMENT, RETURN }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "product_id")
    private Product product;

    /** Null when the batch has no supplier. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "supplier_id")
    private Supplier supplier;

    /**
     * A plain id with no relationship mapping. It links the batch to a purchase document and is
     * what findByPurchaseId matches.
     */
    private Long purchaseId;

    /** Origin of the stock. */
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 50)
    private Source source;

    /**
     * Set when the object is built in Java and used as the FIFO ordering key, so an earlier-built
     * batch is consumed first.
     */
    @Column(nullable = false)
    private LocalDateTime batchDate = LocalDateTime.now();

    /**
     * Quantities keep three decimal places; unit cost keeps four.
     */
    @Column(nullable = false, precision = 14, scale = 3)
    private BigDecimal originalQuantity;

    @Column(nullable = false, precision = 14, scale = 3)
    private BigDecimal remainingQuantity;

    @Column(nullable = false, precision = 14, scale = 4)
    private BigDecimal unitCost;

    @Column(length = 255)
    private String notes;

    public PurchaseBatch() {
    }

    /**
     * remainingQuantity starts equal to the full quantity, so a new batch is unconsumed and counts
     * toward the pool at once.
     */
    public PurchaseBatch(Product product, Supplier supplier, Long purchaseId, Source source, BigDecimal quantity, BigDecimal unitCost, String notes) {
        this.product = product;
        this.supplier = supplier;
        this.purchaseId = purchaseId;
        this.source = source;
        this.originalQuantity = quantity;
        this.remainingQuantity = quantity;
        this.unitCost = unitCost;
        this.notes = notes;
    }

    /**
     * The <= test also treats a negative remaining quantity as exhausted.
     */
    public boolean isExhausted() {
        return remainingQuantity.compareTo(BigDecimal.ZERO) <= 0;
    }

    /** Consumes {@code requested} from this batch's remaining quantity, capped at what's actually left, and returns the amount consumed. */
    public BigDecimal consume(BigDecimal requested) {
        // Example: requested 5 with 3 left takes 3 and leaves 0; requested 2 with 3 left takes 2
        // and leaves 1. A zero or negative request subtracts nothing, but that value is still
        // returned.
        BigDecimal take = requested.min(remainingQuantity);
        if (take.compareTo(BigDecimal.ZERO) > 0) {
            remainingQuantity = remainingQuantity.subtract(take);
        }
        return take;
    }

    /** Adds {@code quantity} back to this batch's remaining quantity, capped so it never exceeds the original quantity originally received. */
    public void restore(BigDecimal quantity) {
        // Example: original 10, remaining 4, restore 8 gives 12, which is capped to 10, so the
        // surplus 2 is silently dropped.
        remainingQuantity = remainingQuantity.add(quantity).min(originalQuantity);
    }

    public Long getId() { return id; }
    public Product getProduct() { return product; }
    public Supplier getSupplier() { return supplier; }
    public Long getPurchaseId() { return purchaseId; }
    public Source getSource() { return source; }
    public LocalDateTime getBatchDate() { return batchDate; }
    public BigDecimal getOriginalQuantity() { return originalQuantity; }
    public BigDecimal getRemainingQuantity() { return remainingQuantity; }
    public BigDecimal getUnitCost() { return unitCost; }
    public String getNotes() { return notes; }
}
