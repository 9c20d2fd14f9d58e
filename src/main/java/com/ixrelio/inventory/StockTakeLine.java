/*
 * One product's row within a stock take session. It keeps the system quantity frozen at session
 * start next to the count entered later. The gap between them is what approval turns into an
 * adjustment.
 */
package com.ixrelio.inventory;

import com.ixrelio.product.Product;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;

@Entity
@Table(name = "stock_take_lines")
public class StockTakeLine {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of the link to the session, assigned through setSession.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "session_id")
    private StockTakeSession session;

    /**
     * Loaded eagerly, because every use of a line shows or adjusts its product.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "product_id")
    private Product product;

    /** Snapshot of {@code product.quantityOnHand} at the moment the session started - not live, so variance and audit trails stay meaningful. */
    @Column(nullable = false, precision = 14, scale = 3)
    private BigDecimal systemQuantity;

    /** Null until the user records a count during {@code IN_PROGRESS}; a stock take line must have a count before the session can leave {@code IN_PROGRESS}. */
    @Column(precision = 14, scale = 3)
    private BigDecimal physicalQuantity;

    /**
     * Free-text note for the line, separate from the session's notes.
     */
    private String notes;

    public StockTakeLine() {
    }

    /**
     * Starts with no physical count, so isCounted is false until recordCount sets one.
     */
    public StockTakeLine(Product product, BigDecimal systemQuantity) {
        this.product = product;
        this.systemQuantity = systemQuantity;
    }

    public boolean isCounted() {
        return physicalQuantity != null;
    }

    /** Positive = more stock found than the system recorded, negative = less / shrinkage. Zero until counted. */
    public BigDecimal variance() {
        // Example: system 10 and physical 7 gives -3, which becomes the adjustment delta that
        // removes 3 units on approval. Physical 12 gives +2.
        return isCounted() ? physicalQuantity.subtract(systemQuantity) : BigDecimal.ZERO;
    }

    /**
     * Uses compareTo, so a count equal to the snapshot at a different scale (10 vs 10.000) counts
     * as no variance.
     */
    public boolean hasVariance() {
        return isCounted() && variance().compareTo(BigDecimal.ZERO) != 0;
    }

    public Long getId() { return id; }

    public StockTakeSession getSession() { return session; }
    public void setSession(StockTakeSession session) { this.session = session; }

    public Product getProduct() { return product; }
    public BigDecimal getSystemQuantity() { return systemQuantity; }
    public BigDecimal getPhysicalQuantity() { return physicalQuantity; }
    /**
     * Passing null clears the count and returns the line to uncounted.
     */
    public void setPhysicalQuantity(BigDecimal physicalQuantity) { this.physicalQuantity = physicalQuantity; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
