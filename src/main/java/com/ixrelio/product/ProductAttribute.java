/*
 * JPA entity for one key/value fact about a product, such as "Colour: Red" or "Voltage: 220V".
 * ProductAttributeService replaces a product's whole attribute list at once, keeping the order in
 * which the rows were entered.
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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "product_attributes",
        indexes = @Index(name = "idx_product_attributes_product_id", columnList = "product_id"))
public class ProductAttribute {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "product_id")
    private Product product;

    @Column(nullable = false, length = 150)
    private String attributeKey;

    @Column(length = 1000)
    private String attributeValue;

    /** Position in the list as entered on the form. */
    @Column(nullable = false)
    private int sortOrder;

    // No-argument constructor for JPA.
    public ProductAttribute() {}

    public ProductAttribute(Product product, String attributeKey, String attributeValue, int sortOrder) {
        this.product = product;
        this.attributeKey = attributeKey;
        this.attributeValue = attributeValue;
        this.sortOrder = sortOrder;
    }

    public Long getId() { return id; }
    public String getAttributeKey() { return attributeKey; }
    public String getAttributeValue() { return attributeValue; }
    public int getSortOrder() { return sortOrder; }
}
