/*
 * JPA entity for one product line of a Sale. The line keeps the list price and per-unit discount
 * at the time of sale and derives from them the line's discount amount, final price (line total)
 * and expected profit. unitCostAtSale holds the cost of the whole line (unit cost x quantity): the
 * constructor receives a per-unit cost, while every reader (void, returns, the profit sums of
 * SaleRepository) treats the stored value as the line's total cost. An optional display unit
 * (e.g. "2 Carton") records how the quantity was entered; quantity itself is in base units.
 */
package com.ixrelio.sales;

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

@Entity
@Table(name = "sale_items")
@Getter
public class SaleItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "sale_id")
    private Sale sale;

    @ManyToOne(optional = false)
    @JoinColumn(name = "product_id")
    private Product product;

    /** Quantity in the product's base unit. */
    @Column(nullable = false, precision = 14, scale = 3)
    private BigDecimal quantity;

    /** List selling price per base unit at the time of sale. */
    @Column(name = "unit_price", nullable = false, precision = 19, scale = 2)
    private BigDecimal unitPrice;

    /** List price minus the price actually charged, per unit; negative for a mark-up. */
    @Column(name = "unit_discount", nullable = false, precision = 19, scale = 2)
    private BigDecimal unitDiscount = BigDecimal.ZERO;

    /** unitDiscount x quantity. */
    @Column(name = "discount_amount", nullable = false, precision = 19, scale = 2)
    private BigDecimal discountAmount = BigDecimal.ZERO;

    /** Line total charged: (unitPrice - unitDiscount) x quantity. */
    @Column(name = "final_price", nullable = false, precision = 19, scale = 2)
    private BigDecimal finalPrice = BigDecimal.ZERO;

    /** Cost of the whole line at the time of sale (per-unit cost x quantity). */
    @Column(name = "unit_cost_at_sale", nullable = false, precision = 19, scale = 4)
    private BigDecimal unitCostAtSale = BigDecimal.ZERO;

    /** finalPrice - unitCostAtSale. */
    @Column(nullable = false, precision = 19, scale = 2)
    private BigDecimal profit = BigDecimal.ZERO;

    @Column(name = "display_unit_name", length = 50)
    private String displayUnitName;

    @Column(name = "display_unit_quantity", precision = 14, scale = 4)
    private BigDecimal displayUnitQuantity;

    public SaleItem() {
    }

    /**
     * @param unitPrice    list selling price per base unit
     * @param unitDiscount discount per base unit (null counts as none)
     * @param unitCost     cost per base unit (buying price or FIFO average; null counts as zero)
     */
    public SaleItem(Product product, BigDecimal quantity, BigDecimal unitPrice, BigDecimal unitDiscount,
                    BigDecimal unitCost) {
        this.product = product;
        this.quantity = quantity;
        this.unitPrice = unitPrice != null ? unitPrice : BigDecimal.ZERO;
        this.unitDiscount = unitDiscount != null ? unitDiscount : BigDecimal.ZERO;
        this.discountAmount = scale2(this.unitDiscount.multiply(quantity));
        this.finalPrice = scale2(this.unitPrice.subtract(this.unitDiscount).multiply(quantity));
        BigDecimal cost = unitCost != null ? unitCost : BigDecimal.ZERO;
        this.unitCostAtSale = cost.multiply(quantity).setScale(4, RoundingMode.HALF_UP);
        this.profit = scale2(this.finalPrice.subtract(this.unitCostAtSale));
    }

    void setSale(Sale sale) {
        this.sale = sale;
    }

    /** Records the unit the line was entered in, e.g. ("Carton", 2). */
    public void setDisplayUnit(String unitName, BigDecimal unitQuantity) {
        this.displayUnitName = unitName;
        this.displayUnitQuantity = unitQuantity;
    }

    public boolean hasCustomDisplayUnit() {
        return displayUnitName != null && !displayUnitName.isBlank() && displayUnitQuantity != null;
    }

    private static BigDecimal scale2(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }
}
