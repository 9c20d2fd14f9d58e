/*
 * Holds one editable quotation line, either tied to a Product or described by free text, and
 * derives its money figures from unit price, per-unit discount and quantity. Lines are created
 * only through the two factories, which fix whether the line is stocked. The product reference
 * never changes afterwards, while description, unit, quantity, price and discount are changed
 * through the setters.
 */
package com.ixrelio.quotation.ui;

import com.ixrelio.product.Product;

import java.math.BigDecimal;

/**
 * One line in the quotation cart — either from a stocked {@link Product} or a
 * free-text description for a one-off item. Prices are editable per line.
 */
public class QuotationCartLine {

    private final Product product;      // null when this is a custom (non-stocked) line
    private String customDescription;   // only used when product == null
    private String unitOfMeasure;
    private int quantity = 1;
    private BigDecimal unitPrice;
    private BigDecimal unitDiscount = BigDecimal.ZERO;

    private QuotationCartLine(Product product) {
        this.product = product;
    }

    /**
     * Copies the product's selling price and unit of measure once, at creation. Later product
     * changes are not picked up, and edits to the line do not touch the product.
     */
    public static QuotationCartLine forProduct(Product product) {
        QuotationCartLine line = new QuotationCartLine(product);
        line.unitPrice = product.getSellingPrice();
        line.unitOfMeasure = product.getUnitOfMeasure();
        return line;
    }

    /**
     * Starts with an empty description and a zero price; the unit of measure stays null until it
     * is set.
     */
    public static QuotationCartLine customLine() {
        QuotationCartLine line = new QuotationCartLine(null);
        line.customDescription = "";
        line.unitPrice = BigDecimal.ZERO;
        return line;
    }

    public boolean isStockedProduct() {
        return product != null;
    }

    public Product getProduct() {
        return product;
    }

    public String displayName() {
        return product != null ? product.getName() : customDescription;
    }

    public String getCustomDescription() {
        return customDescription;
    }

    public void setCustomDescription(String customDescription) {
        this.customDescription = customDescription;
    }

    public String getUnitOfMeasure() {
        return unitOfMeasure;
    }

    public void setUnitOfMeasure(String unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Clamps the quantity to at least one: passing 0 or -3 stores 1.
     */
    public void setQuantity(int quantity) {
        this.quantity = Math.max(1, quantity);
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getUnitDiscount() {
        return unitDiscount;
    }

    public void setUnitDiscount(BigDecimal unitDiscount) {
        this.unitDiscount = unitDiscount;
    }

    /** Full standard price for the line: unitPrice × quantity. */
    public BigDecimal lineStandard() {
        return unitPrice.multiply(BigDecimal.valueOf(quantity));
    }

    /**
     * The discount is per unit, so it scales with quantity just as the price does.
     */
    public BigDecimal lineDiscount() {
        return unitDiscount.multiply(BigDecimal.valueOf(quantity));
    }

    /**
     * For example, price 5,000, unit discount 500 and quantity 3 give a standard of 15,000, a
     * discount of 1,500 and a total of 13,500.
     */
    public BigDecimal lineTotal() {
        return lineStandard().subtract(lineDiscount());
    }

    /**
     * Custom lines never exceed stock. For a stocked line the quantity is compared with the
     * product's quantity on hand, so 5 against 4 on hand returns true and 4 against 4 returns
     * false.
     */
    public boolean exceedsStock() {
        return isStockedProduct()
                && java.math.BigDecimal.valueOf(quantity).compareTo(product.getQuantityOnHand()) > 0;
    }
}
