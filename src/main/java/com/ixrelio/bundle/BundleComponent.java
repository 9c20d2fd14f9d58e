/*
 * JPA entity for one product in a bundle (table bundle_components): the product, how many of it
 * one bundle holds, the unit shown, and whether it may be left out when stock is short. Its cost
 * and standard value follow the product's current buying and selling prices.
 */
package com.ixrelio.bundle;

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

/** One component product of a {@link ProductBundle}. */
@Entity
@Table(name = "bundle_components")
public class BundleComponent {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "bundle_id")
    private ProductBundle bundle;

    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "product_id")
    private Product product;

    /** Quantity of the product in one bundle, in its base unit. */
    @Column(nullable = false, precision = 14, scale = 3)
    private BigDecimal quantity;

    private String unitOfMeasure;

    /** An optional component is dropped from a sale when stock cannot cover it. */
    @Column(nullable = false)
    private boolean optionalComponent;

    private String notes;

    /** No-argument constructor for JPA. */
    protected BundleComponent() {}

    public BundleComponent(Product product, BigDecimal quantity, String unitOfMeasure,
                           boolean optionalComponent, String notes) {
        this.product = product;
        this.quantity = quantity;
        this.unitOfMeasure = unitOfMeasure;
        this.optionalComponent = optionalComponent;
        this.notes = notes;
    }

    /** Current cost of this line: buying price x quantity. */
    public BigDecimal lineCost() {
        return nz(product.getBuyingPrice()).multiply(nz(quantity));
    }

    /** Current standard value of this line: selling price x quantity. */
    public BigDecimal lineStandardValue() {
        return nz(product.getSellingPrice()).multiply(nz(quantity));
    }

    private static BigDecimal nz(BigDecimal v) { return v == null ? BigDecimal.ZERO : v; }

    public Long getId() { return id; }
    public ProductBundle getBundle() { return bundle; }
    void setBundle(ProductBundle bundle) { this.bundle = bundle; }
    public Product getProduct() { return product; }
    public BigDecimal getQuantity() { return quantity; }
    public void setQuantity(BigDecimal quantity) { this.quantity = quantity; }
    public String getUnitOfMeasure() { return unitOfMeasure; }
    public boolean isOptionalComponent() { return optionalComponent; }
    public void setOptionalComponent(boolean optionalComponent) { this.optionalComponent = optionalComponent; }
    public String getNotes() { return notes; }
}
