/*
 * JPA entity for a product bundle (table product_bundles): a named set of catalogue products sold
 * together. The header says how the bundle is priced (a fixed price, component cost plus a markup,
 * or the sum of the components' selling prices) and, for a promotional bundle, the window and
 * price of the promotion. BundleService replaces the components by clearing the list and adding
 * new ones, then saves only the bundle, so components cascade and orphans are removed. Components
 * load eagerly because every list of bundles shows their cost and price.
 */
package com.ixrelio.bundle;

import com.ixrelio.product.Category;

import jakarta.persistence.CascadeType;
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
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/** Several products sold together as one item. */
@Entity
@Table(name = "product_bundles")
@Getter
@Setter
public class ProductBundle {

    /** A permanent bundle is always on sale while active; a promotional one only in its window. */
    public enum BundleType { PERMANENT, PROMOTIONAL }

    /** How the bundle's selling price is worked out. */
    public enum PricingMethod { FIXED, CALCULATED, SUM_OF_SELLING_PRICES }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Setter(AccessLevel.NONE)
    private Long id;

    @Column(nullable = false)
    private String name;

    @Column(nullable = false)
    private String code;

    @Column(length = 2000)
    private String description;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "category_id")
    private Category category;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private BundleType bundleType = BundleType.PERMANENT;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private PricingMethod pricingMethod = PricingMethod.FIXED;

    /** FIXED: the bundle's selling price. */
    @Column(precision = 14, scale = 2)
    private BigDecimal fixedPrice;

    /** CALCULATED: markup percentage over the component cost. */
    @Column(precision = 8, scale = 2)
    private BigDecimal markupPercent;

    /** PROMOTIONAL: first and last day of the promotion; null means open-ended. */
    private LocalDate promoStartDate;
    private LocalDate promoEndDate;

    /** PROMOTIONAL: the price during the promotion, overriding the pricing method. */
    @Column(precision = 14, scale = 2)
    private BigDecimal promoPrice;

    @Column(nullable = false)
    private boolean active = true;

    @Column(length = 2000)
    private String notes;

    @OneToMany(mappedBy = "bundle", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @OrderBy("id")
    @Setter(AccessLevel.NONE)
    private List<BundleComponent> components = new ArrayList<>();

    public void addComponent(BundleComponent component) {
        component.setBundle(this);
        components.add(component);
    }

    /** True when today falls within the promotion dates (a missing date leaves that side open). */
    public boolean isWithinPromoWindow() {
        LocalDate today = LocalDate.now();
        return (promoStartDate == null || !today.isBefore(promoStartDate))
                && (promoEndDate == null || !today.isAfter(promoEndDate));
    }

    /** Active, and for a promotional bundle also within its promotion window. */
    public boolean isCurrentlyAvailable() {
        return active && (bundleType != BundleType.PROMOTIONAL || isWithinPromoWindow());
    }
}
