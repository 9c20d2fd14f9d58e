/*
 * JPA entity for one line of a Purchase: product, quantity in base units and cost per base unit,
 * plus the optional unit the line was entered in (e.g. "3 Carton").
 */
package com.ixrelio.purchase;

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
import java.math.RoundingMode;

import lombok.Getter;

/**
 * Lombok adds getters only; the purchase link changes through setPurchase, the rest through the
 * constructor and setDisplayUnit.
 */
@Entity
@Table(name = "purchase_items")
@Getter
public class PurchaseItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of Purchase.items, so this column is what stores which purchase a line belongs
     * to.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "purchase_id")
    private Purchase purchase;

    @ManyToOne(optional = false)
    @JoinColumn(name = "product_id")
    private Product product;

    @Column(nullable = false, precision = 14, scale = 3)
    private BigDecimal quantity;

    /**
     * Cost per base unit with four decimals, the same scale
     * SupplierProductPackaging.costPerBaseUnit returns.
     */
    @Column(name = "unit_cost", nullable = false, precision = 19, scale = 4)
    private BigDecimal unitCost;

    /**
     * The entered unit is kept for display only; lineTotal uses quantity and unitCost alone.
     */
    @Column(name = "display_unit_name", length = 50)
    private String displayUnitName;

    @Column(name = "display_unit_quantity", precision = 14, scale = 4)
    private BigDecimal displayUnitQuantity;

    public PurchaseItem() {
    }

    public PurchaseItem(Product product, BigDecimal quantity, BigDecimal unitCost) {
        this.product = product;
        this.quantity = quantity;
        // A null cost becomes zero so lineTotal can multiply without a null check.
        this.unitCost = unitCost != null ? unitCost : BigDecimal.ZERO;
    }

    /**
     * Package-private so Purchase.addItem sets it while adding to items, keeping both sides in
     * step.
     */
    void setPurchase(Purchase purchase) {
        this.purchase = purchase;
    }

    public void setDisplayUnit(String unitName, BigDecimal unitQuantity) {
        this.displayUnitName = unitName;
        this.displayUnitQuantity = unitQuantity;
    }

    /** unitCost x quantity, to two decimals. */
    public BigDecimal lineTotal() {
        // For example, 2.5 at 333.3333 gives 833.33325, rounded HALF_UP to 833.33.
        return unitCost.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
    }
}
