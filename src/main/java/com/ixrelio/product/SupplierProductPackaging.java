/*
 * JPA entity for one way a supplier sells a product: the supplier's own unit name (e.g. "Carton of
 * 24"), how many base units one such unit holds, the supplier's product code, order minimum, lead
 * time, the last price paid per purchase unit, a preferred flag and an active flag. The product and
 * supplier are fixed when the packaging is built. costPerBaseUnit turns a purchase-unit price into
 * a price per base unit so suppliers can be compared.
 */
package com.ixrelio.product;

import com.ixrelio.supplier.Supplier;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;

@Entity
@Table(name = "supplier_product_packagings",
        indexes = {
                @Index(name = "idx_supplier_packagings_product_id", columnList = "product_id"),
                @Index(name = "idx_supplier_packagings_supplier_id", columnList = "supplier_id")
        })
public class SupplierProductPackaging {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "product_id")
    private Product product;

    /** Loaded with the packaging: every packaging list shows the supplier's name. */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "supplier_id")
    private Supplier supplier;

    @Column(length = 100)
    private String supplierProductCode;

    @Column(nullable = false, length = 100)
    private String purchaseUnitName;

    /** 1 purchase unit = {@code conversionFactor} base units of the product. */
    @Column(nullable = false, precision = 12, scale = 4)
    private BigDecimal conversionFactor;

    /** In purchase units; null when the supplier sets no minimum. */
    @Column(precision = 14, scale = 3)
    private BigDecimal minimumOrderQuantity;

    private Integer leadTimeDays;

    /** Price per purchase unit paid on the latest purchase; null until one is recorded. */
    @Column(precision = 12, scale = 2)
    private BigDecimal lastPurchasePrice;

    private LocalDateTime lastPurchasedAt;

    @Column(nullable = false)
    private boolean preferred;

    @Column(nullable = false)
    private boolean active = true;

    @Column(length = 1000)
    private String notes;

    // No-argument constructor for JPA.
    public SupplierProductPackaging() {}

    public SupplierProductPackaging(Product product, Supplier supplier, String purchaseUnitName,
                                    BigDecimal conversionFactor) {
        this.product = product;
        this.supplier = supplier;
        this.purchaseUnitName = purchaseUnitName;
        this.conversionFactor = conversionFactor;
    }

    /**
     * Price per base unit for a given price per purchase unit, to four decimals: 12,000 for a
     * carton of 24 gives 500.0000. Null when the price is missing or the factor is not positive.
     */
    public BigDecimal costPerBaseUnit(BigDecimal pricePerPurchaseUnit) {
        if (pricePerPurchaseUnit == null || conversionFactor == null
                || conversionFactor.compareTo(BigDecimal.ZERO) <= 0) {
            return null;
        }
        return pricePerPurchaseUnit.divide(conversionFactor, 4, RoundingMode.HALF_UP);
    }

    /** Remembers the price paid per purchase unit on a purchase, and when. */
    public void recordPurchasePrice(BigDecimal pricePerPurchaseUnit) {
        this.lastPurchasePrice = pricePerPurchaseUnit;
        this.lastPurchasedAt = LocalDateTime.now();
    }

    public Long getId() { return id; }
    public Product getProduct() { return product; }
    public Supplier getSupplier() { return supplier; }
    public String getSupplierProductCode() { return supplierProductCode; }
    public void setSupplierProductCode(String supplierProductCode) { this.supplierProductCode = supplierProductCode; }
    public String getPurchaseUnitName() { return purchaseUnitName; }
    public void setPurchaseUnitName(String purchaseUnitName) { this.purchaseUnitName = purchaseUnitName; }
    public BigDecimal getConversionFactor() { return conversionFactor; }
    public void setConversionFactor(BigDecimal conversionFactor) { this.conversionFactor = conversionFactor; }
    public BigDecimal getMinimumOrderQuantity() { return minimumOrderQuantity; }
    public void setMinimumOrderQuantity(BigDecimal minimumOrderQuantity) { this.minimumOrderQuantity = minimumOrderQuantity; }
    public Integer getLeadTimeDays() { return leadTimeDays; }
    public void setLeadTimeDays(Integer leadTimeDays) { this.leadTimeDays = leadTimeDays; }
    public BigDecimal getLastPurchasePrice() { return lastPurchasePrice; }
    public LocalDateTime getLastPurchasedAt() { return lastPurchasedAt; }
    public boolean isPreferred() { return preferred; }
    public void setPreferred(boolean preferred) { this.preferred = preferred; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
