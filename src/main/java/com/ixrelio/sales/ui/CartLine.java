/*
 * Holds one product in the cart with a quantity and an editable unit price, and computes every
 * total on demand from the current fields. The standard, discount and profit figures compare the
 * line against the product's own selling and buying prices. Two flags report stock and
 * minimum-price breaches for the caller to act on.
 */
package com.ixrelio.sales.ui;

import com.ixrelio.product.Product;

import java.math.BigDecimal;

/**
 * A single line in the in-progress POS cart.
 */
public class CartLine {

    private final Product product;
    private BigDecimal quantity = BigDecimal.ONE;
    private BigDecimal unitPrice;

    // Human-readable unit label (e.g. "Box") and how many base units one of it represents.
    private String displayUnitName;
    private BigDecimal displayUnitQuantity;

    public CartLine(Product product) {
        this.product = product;
        // The price defaults to the product's selling price, so a new line shows no discount until
        // setUnitPrice changes it.
        this.unitPrice = product.getSellingPrice();
    }

    public Product getProduct() { return product; }

    public BigDecimal getQuantity() { return quantity; }

    public void setQuantity(BigDecimal quantity) {
        // Null, zero or negative input falls back to 1, so a line never holds a non-positive
        // quantity; setting -2 gives 1.
        this.quantity = quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0
                ? quantity : BigDecimal.ONE;
    }

    public BigDecimal getUnitPrice() { return unitPrice; }

    public void setUnitPrice(BigDecimal unitPrice) { this.unitPrice = unitPrice; }

    public void setDisplayUnit(String displayUnitName, BigDecimal displayUnitQuantity) {
        this.displayUnitName = displayUnitName;
        this.displayUnitQuantity = displayUnitQuantity;
    }

    public String getDisplayUnitName() { return displayUnitName; }

    public BigDecimal getDisplayUnitQuantity() { return displayUnitQuantity; }

    public BigDecimal lineTotal() {
        return unitPrice.multiply(quantity);
    }

    /** What the line would cost at the product's normal selling price (before any per-line edit). */
    public BigDecimal lineStandard() {
        return product.getSellingPrice().multiply(quantity);
    }

    /** The discount applied to this line relative to the standard price, if any. */
    public BigDecimal lineDiscount() {
        BigDecimal discount = lineStandard().subtract(lineTotal());
        // A price raised above standard is reported as zero discount: standard 1000 with unit
        // price 1200 gives 0, not -200.
        return discount.compareTo(BigDecimal.ZERO) > 0 ? discount : BigDecimal.ZERO;
    }

    public BigDecimal lineProfit() {
        BigDecimal cost = product.getBuyingPrice().multiply(quantity);
        return lineTotal().subtract(cost);
    }

    /**
     * @return true if the quantity in this line exceeds the product's quantity on hand.
     */
    public boolean exceedsStock() {
        // Compares the stored quantity directly with quantity on hand; displayUnitQuantity takes
        // no part in the check.
        return quantity.compareTo(product.getQuantityOnHand()) > 0;
    }

    /** @return true if the per-line price has been set below the product's minimum selling price. */
    public boolean isPriceBelowFloor() {
        return unitPrice.compareTo(product.getMinSellingPrice()) < 0;
    }
}
