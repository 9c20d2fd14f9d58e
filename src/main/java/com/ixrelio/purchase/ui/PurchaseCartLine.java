/*
 * Holds one editable line of a purchase cart: a fixed product, a quantity in base units that is
 * kept positive, and a unit cost that starts at the product's buying price. Optional display-unit
 * and supplier-packaging fields are stored alongside for display and never affect the quantity or
 * the total. lineTotal is unitCost × quantity in base units.
 */
package com.ixrelio.purchase.ui;

import com.ixrelio.product.Product;

import java.math.BigDecimal;

/** A working line in the purchase cart -- quantity and unit cost are editable. */
public class PurchaseCartLine {

    private final Product product;
    /**
     * Every new line starts at one unit.
     */
    private BigDecimal quantity = BigDecimal.ONE;
    private BigDecimal unitCost;

    /** The unit this line was entered in; display-only, see {@link #setDisplayUnit} and {@link #setSupplierPackaging}. */
    private String displayUnitName;
    /**
     * Null until setDisplayUnit or setSupplierPackaging is called.
     */
    private BigDecimal displayUnitQuantity;

    /** Set when the line was bought in a supplier-specific packaging. */
    private Long supplierPackagingId;
    /**
     * Set only through setSupplierPackaging; null otherwise.
     */
    private BigDecimal pricePerPurchaseUnit;

    public PurchaseCartLine(Product product) {
        this.product = product;
        // The cost is seeded from the product's buying price once, at creation, and later price
        // changes on the product do not reach this line.
        this.unitCost = product.getBuyingPrice();
    }

    public Product getProduct() {
        return product;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        // Null, zero or negative input falls back to 1, so setQuantity(0) leaves the quantity at
        // 1.
        this.quantity = quantity != null && quantity.compareTo(BigDecimal.ZERO) > 0 ? quantity : BigDecimal.ONE;
    }

    public BigDecimal getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(BigDecimal unitCost) {
        // No check is made here; lineTotal needs a non-null cost.
        this.unitCost = unitCost;
    }

    /**
     * Records what unit the user entered this line in, purely for display
     * (e.g. "4 trays x 30 eggs"). Does not change {@link #getQuantity()}.
     */
    public void setDisplayUnit(String displayUnitName, BigDecimal displayUnitQuantity) {
        this.displayUnitName = displayUnitName;
        this.displayUnitQuantity = displayUnitQuantity;
    }

    public String getDisplayUnitName() {
        return displayUnitName;
    }

    public BigDecimal getDisplayUnitQuantity() {
        return displayUnitQuantity;
    }

    /** Records the supplier-specific packaging this line was bought in, with its display unit and price per purchase unit. */
    public void setSupplierPackaging(Long supplierPackagingId, String displayUnitName, BigDecimal displayUnitQuantity, BigDecimal pricePerPurchaseUnit) {
        // These calls overwrite the same display fields as setDisplayUnit, so whichever of the two
        // runs last wins.
        this.supplierPackagingId = supplierPackagingId;
        this.displayUnitName = displayUnitName;
        this.displayUnitQuantity = displayUnitQuantity;
        this.pricePerPurchaseUnit = pricePerPurchaseUnit;
    }

    public Long getSupplierPackagingId() {
        return supplierPackagingId;
    }

    public BigDecimal getPricePerPurchaseUnit() {
        return pricePerPurchaseUnit;
    }

    /**
     * Uses the base-unit quantity, not displayUnitQuantity or pricePerPurchaseUnit: 3 units at
     * 1500 give 4500.
     */
    public BigDecimal lineTotal() {
        return unitCost.multiply(quantity);
    }
}
