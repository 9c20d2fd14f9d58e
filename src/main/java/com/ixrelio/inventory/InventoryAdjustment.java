/*
 * A record of one manual or stock-take stock correction: the product, its quantity before and
 * after, the signed change, the reason and who made it. The matching StockMovement points back at
 * this row through reference type ADJUSTMENT and this id. sourceStockTakeSessionId is set only
 * when a stock take approval produced the adjustment.
 */
package com.ixrelio.inventory;

import com.ixrelio.product.Product;
import com.ixrelio.security.User;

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

@Entity
@Table(name = "inventory_adjustments")
public class InventoryAdjustment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** e.g. ADJ-1718000000000. */
    @Column(nullable = false, length = 50)
    private String adjustmentNumber;

    /** Lazy; both repository queries fetch-join it. */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "product_id")
    private Product product;

    @Column(nullable = false, precision = 14, scale = 3)
    private BigDecimal previousQuantity;

    /** Signed change: positive adds stock, negative removes it. */
    @Column(nullable = false, precision = 14, scale = 3)
    private BigDecimal adjustmentQuantity;

    @Column(nullable = false, precision = 14, scale = 3)
    private BigDecimal newQuantity;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 50)
    private AdjustmentReason reason;

    /** Required when the reason is OTHER. */
    @Column(length = 1000)
    private String otherReasonExplanation;

    @Column(length = 2000)
    private String notes;

    /** Null when the user id given matched no user. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "performed_by_id")
    private User performedBy;

    /** The stock take session this adjustment came from; null for manual adjustments. */
    private Long sourceStockTakeSessionId;

    /** Set when the row is built. */
    @Column(nullable = false)
    private LocalDateTime adjustmentDate = LocalDateTime.now();

    public Long getId() { return id; }

    public String getAdjustmentNumber() { return adjustmentNumber; }
    public void setAdjustmentNumber(String adjustmentNumber) { this.adjustmentNumber = adjustmentNumber; }

    public Product getProduct() { return product; }
    public void setProduct(Product product) { this.product = product; }

    public BigDecimal getPreviousQuantity() { return previousQuantity; }
    public void setPreviousQuantity(BigDecimal previousQuantity) { this.previousQuantity = previousQuantity; }

    public BigDecimal getAdjustmentQuantity() { return adjustmentQuantity; }
    public void setAdjustmentQuantity(BigDecimal adjustmentQuantity) { this.adjustmentQuantity = adjustmentQuantity; }

    public BigDecimal getNewQuantity() { return newQuantity; }
    public void setNewQuantity(BigDecimal newQuantity) { this.newQuantity = newQuantity; }

    public AdjustmentReason getReason() { return reason; }
    public void setReason(AdjustmentReason reason) { this.reason = reason; }

    public String getOtherReasonExplanation() { return otherReasonExplanation; }
    public void setOtherReasonExplanation(String otherReasonExplanation) { this.otherReasonExplanation = otherReasonExplanation; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public User getPerformedBy() { return performedBy; }
    public void setPerformedBy(User performedBy) { this.performedBy = performedBy; }

    public Long getSourceStockTakeSessionId() { return sourceStockTakeSessionId; }
    public void setSourceStockTakeSessionId(Long sourceStockTakeSessionId) { this.sourceStockTakeSessionId = sourceStockTakeSessionId; }

    public LocalDateTime getAdjustmentDate() { return adjustmentDate; }
}
