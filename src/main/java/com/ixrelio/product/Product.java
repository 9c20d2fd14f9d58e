/*
 * JPA entity for one catalogue item. It holds the identifying texts (code, barcode, name, common
 * name, brand), the category, the base unit of measure, buying, selling and minimum selling prices,
 * the stock on hand and reorder level in base units, an optional image path, fiscal codes and an
 * active flag used for soft delete. Tags are linked through a join table. touch() stamps the last
 * change time, and stockValue, isLowStock and isPriceAcceptable are the stock and price rules the
 * rest of the program reads.
 */
package com.ixrelio.product;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A product in the catalogue. Quantities are in the base unit ({@link #getUnitOfMeasure()});
 * alternative packaging units live in {@link ProductUnit}.
 */
@Entity
@Table(name = "products",
        indexes = {
                @Index(name = "idx_products_name", columnList = "name"),
                @Index(name = "idx_products_barcode", columnList = "barcode"),
                @Index(name = "idx_products_active", columnList = "active")
        })
@Getter
@Setter
public class Product {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Unique product code, e.g. BEV-COCA-4821 (see ProductService.generateUniqueCode). */
    @Column(nullable = false, unique = true, length = 100)
    private String code;

    /** Optional; the form stores an empty text when none is given, so it is not unique. */
    @Column(length = 100)
    private String barcode;

    @Column(nullable = false)
    private String name;

    /** Everyday or local name staff may search by. */
    private String commonName;

    @Column(length = 2000)
    private String description;

    /** Loaded with the product: lists, reports and cards all show the category name. */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "category_id")
    private Category category;

    private String brand;

    /** Name of the base unit every quantity is counted in, e.g. "pcs" or "kg". */
    @Column(length = 50)
    private String unitOfMeasure;

    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal buyingPrice = BigDecimal.ZERO;

    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal sellingPrice = BigDecimal.ZERO;

    /** Lowest unit price a sale may use; see isPriceAcceptable. */
    @Column(nullable = false, precision = 12, scale = 2)
    private BigDecimal minSellingPrice = BigDecimal.ZERO;

    @Column(nullable = false, precision = 14, scale = 3)
    private BigDecimal quantityOnHand = BigDecimal.ZERO;

    @Column(nullable = false, precision = 14, scale = 3)
    private BigDecimal reorderLevel = BigDecimal.ZERO;

    /** Relative path under the image store; gallery images are kept in ProductImage. */
    private String imagePath;

    @Column(length = 2000)
    private String notes;

    /** Code of the active fiscal provider's tax category (FiscalProvider.TaxCategory.code()). */
    @Column(length = 50)
    private String fiscalTaxCategory;

    @Column(length = 100)
    private String fiscalCommodityCode;

    @Column(length = 50)
    private String fiscalUnitCode;

    /** Plain id of the usual supplier, with no relationship mapping. */
    @Column(name = "supplier_id")
    private Long supplierId;

    /** False once soft-deleted; inactive products stay stored but leave the default lists. */
    @Column(nullable = false)
    private boolean active = true;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "product_tag_links",
            joinColumns = @JoinColumn(name = "product_id"),
            inverseJoinColumns = @JoinColumn(name = "tag_id"))
    private Set<ProductTag> tags = new HashSet<>();

    @Column(updatable = false)
    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;

    public Product() {}

    @PrePersist
    void onCreate() {
        if (createdAt == null) createdAt = LocalDateTime.now();
        if (updatedAt == null) updatedAt = createdAt;
    }

    /** Stamps the last-change time; called after every stock or price change. */
    public void touch() {
        this.updatedAt = LocalDateTime.now();
    }

    /** Stock on hand valued at the buying price; a missing figure counts as zero. */
    public BigDecimal stockValue() {
        BigDecimal qty = quantityOnHand != null ? quantityOnHand : BigDecimal.ZERO;
        BigDecimal cost = buyingPrice != null ? buyingPrice : BigDecimal.ZERO;
        return qty.multiply(cost);
    }

    /** True when stock on hand has fallen to the reorder level or below it. */
    public boolean isLowStock() {
        BigDecimal qty = quantityOnHand != null ? quantityOnHand : BigDecimal.ZERO;
        BigDecimal level = reorderLevel != null ? reorderLevel : BigDecimal.ZERO;
        return qty.compareTo(level) <= 0;
    }

    /**
     * True when the unit price is not below the minimum selling price. A product without a minimum
     * accepts any price that is not negative; a null price is never acceptable.
     */
    public boolean isPriceAcceptable(BigDecimal unitPrice) {
        if (unitPrice == null) return false;
        BigDecimal floor = minSellingPrice != null ? minSellingPrice : BigDecimal.ZERO;
        return unitPrice.compareTo(floor) >= 0;
    }

    /**
     * Two products are equal when they carry the same stored id, so a product reloaded by a later
     * query matches the one a view kept selected. Unsaved products equal only themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Product other)) return false;
        return getId() != null && getId().equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Constant per class, so the hash stays the same when a new product receives its id.
        return Product.class.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
