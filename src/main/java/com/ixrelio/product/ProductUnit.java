/*
 * JPA entity for one named packaging unit of a product. It holds the unit's size in base units,
 * whether it applies to buying, selling or both, an optional selling price of its own, and an
 * active flag. A unit is tied to its product when constructed, and no setter can move it to
 * another product. An inactive unit keeps its row, but the repository's active-only finders leave
 * it out.
 */
package com.ixrelio.product;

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

/**
 * A packaging unit a {@link Product} can be bought, sold, or both in.
 *
 * <p>conversion_factor is stored in base units: 1 of this unit = factor
 * base units. So a Carton with factor 6 = 6 base units.
 */
@Entity
@Table(name = "product_units",
        indexes = {
                @Index(name = "idx_product_units_product_id", columnList = "product_id"),
                @Index(name = "idx_product_units_active", columnList = "active")
        })
public class ProductUnit {

    public enum UnitRole {
        PURCHASE,  // only used when buying from a vendor
        SALES,     // only used when selling to a customer
        BOTH       // offered in either context
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // optional = false makes the product required. LAZY means the product is not fetched together
    // with the unit.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "product_id")
    private Product product;

    @Column(nullable = false)
    private String unitName;

    /** 1 of this unit = {@code conversionFactor} base units. e.g. a Carton with factor 6 = 6 base units. */
    @Column(nullable = false, precision = 12, scale = 4)
    private BigDecimal conversionFactor;

    // Stored as the constant's name text, so renaming a constant changes which stored rows match
    // it.
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private UnitRole role;

    /**
     * Optional selling price of this unit; null when none is set.
     */
    @Column(precision = 12, scale = 2)
    private BigDecimal overrideSellingPrice;

    // New units start active. Setting this to false keeps the row but excludes it from the
    // active-only finders.
    @Column(nullable = false)
    private boolean active = true;

    // No-argument constructor for JPA.
    public ProductUnit() {}

    public ProductUnit(Product product, String unitName, BigDecimal conversionFactor,
                       UnitRole role, BigDecimal overrideSellingPrice) {
        this.product = product;
        this.unitName = unitName;
        this.conversionFactor = conversionFactor;
        this.role = role;
        this.overrideSellingPrice = overrideSellingPrice;
    }

    // BOTH counts for sales and for purchases, while a PURCHASE unit returns false here.
    public boolean appliesToSales() {
        return role == UnitRole.SALES || role == UnitRole.BOTH;
    }

    public boolean appliesToPurchases() {
        return role == UnitRole.PURCHASE || role == UnitRole.BOTH;
    }

    public Long getId() { return id; }
    public Product getProduct() { return product; }
    public String getUnitName() { return unitName; }
    public void setUnitName(String unitName) { this.unitName = unitName; }
    public BigDecimal getConversionFactor() { return conversionFactor; }
    public void setConversionFactor(BigDecimal conversionFactor) { this.conversionFactor = conversionFactor; }
    public UnitRole getRole() { return role; }
    public void setRole(UnitRole role) { this.role = role; }
    public BigDecimal getOverrideSellingPrice() { return overrideSellingPrice; }
    public void setOverrideSellingPrice(BigDecimal overrideSellingPrice) { this.overrideSellingPrice = overrideSellingPrice; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
}
