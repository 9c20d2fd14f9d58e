/*
 * One line of the stock ledger: a signed quantity change of one product (positive adds stock,
 * negative removes it) with the kind of movement and the document that caused it. referenceType
 * and referenceId name that document (SALE 12, PURCHASE 4, ADJUSTMENT 9, OPENING_STOCK 3, MANUAL
 * with no id...), so its lines can be found again. Rows are written once and never changed.
 */
package com.ixrelio.inventory;

import com.ixrelio.product.Product;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

@Entity
@Table(name = "stock_movements", indexes = {
        @Index(name = "idx_stock_movements_product", columnList = "product_id"),
        @Index(name = "idx_stock_movements_reference", columnList = "reference_type, reference_id")
})
public class StockMovement {

    /**
     * Stored by name, because the last-sold query compares the column with the literal 'SOLD'.
     */
    public enum MovementType {
        /** Stock coming in: a purchase or opening stock. */
        RECEIVED,
        /** Stock leaving through a sale. */
        SOLD,
        /** Stock coming back: a customer return or a voided sale. */
        RETURN,
        /** A manual or stock-take correction. */
        ADJUSTMENT,
        /** Stock written off as damaged. */
        DAMAGED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lazy; the full feed fetch-joins it, and a product's own history never reads it.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "product_id")
    private Product product;

    @Enumerated(EnumType.STRING)
    @Column(name = "movement_type", nullable = false, length = 30)
    private MovementType movementType;

    /** Signed change: +10 received, -3 sold. */
    @Column(nullable = false, precision = 14, scale = 3)
    private BigDecimal quantity;

    /** Kind of source document, e.g. SALE, SALE_VOID, SALE_RETURN, PURCHASE, ADJUSTMENT, MANUAL. */
    @Column(name = "reference_type", length = 50)
    private String referenceType;

    /** Id of the source document; null when it has none. */
    @Column(name = "reference_id")
    private Long referenceId;

    @Column(length = 1000)
    private String notes;

    /** Set when the row is built; the ledger orders by it. */
    @Column(name = "movement_date", nullable = false)
    private LocalDateTime movementDate = LocalDateTime.now();

    public StockMovement() {
    }

    public StockMovement(Product product, MovementType movementType, BigDecimal quantity,
                         String referenceType, Long referenceId, String notes) {
        this.product = product;
        this.movementType = movementType;
        this.quantity = quantity;
        this.referenceType = referenceType;
        this.referenceId = referenceId;
        this.notes = notes;
        this.movementDate = LocalDateTime.now();
    }

    public Long getId() { return id; }
    public Product getProduct() { return product; }
    public MovementType getMovementType() { return movementType; }
    public BigDecimal getQuantity() { return quantity; }
    public String getReferenceType() { return referenceType; }
    public Long getReferenceId() { return referenceId; }
    public String getNotes() { return notes; }
    public LocalDateTime getMovementDate() { return movementDate; }
}
