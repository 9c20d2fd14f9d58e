/*
 * JPA entity for a one-way link from a product to another product, with the kind of link: an
 * accessory, a substitute, a cross-sell or an upsell suggestion. The related product is loaded with
 * the link because every screen that lists links shows its name and code.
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
import jakarta.persistence.UniqueConstraint;

import java.time.LocalDateTime;

@Entity
@Table(name = "product_relationships",
        uniqueConstraints = @UniqueConstraint(name = "uk_product_relationships_link",
                columnNames = {"product_id", "related_product_id", "relationship_type"}),
        indexes = @Index(name = "idx_product_relationships_product_id", columnList = "product_id"))
public class ProductRelationship {

    /** Stored by name, so renaming a constant changes which stored rows match it. */
    public enum RelationshipType {
        ACCESSORY,   // goes with the product, e.g. a case for a phone
        SUBSTITUTE,  // can be sold instead when the product is out of stock
        CROSS_SELL,  // often bought together with the product
        UPSELL       // a better or bigger alternative to offer
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "product_id")
    private Product product;

    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "related_product_id")
    private Product relatedProduct;

    @Enumerated(EnumType.STRING)
    @Column(name = "relationship_type", nullable = false, length = 30)
    private RelationshipType relationshipType;

    @Column(nullable = false)
    private LocalDateTime createdAt = LocalDateTime.now();

    // No-argument constructor for JPA.
    public ProductRelationship() {}

    public ProductRelationship(Product product, Product relatedProduct, RelationshipType relationshipType) {
        this.product = product;
        this.relatedProduct = relatedProduct;
        this.relationshipType = relationshipType;
    }

    public Long getId() { return id; }
    public Product getRelatedProduct() { return relatedProduct; }
    public RelationshipType getRelationshipType() { return relationshipType; }
    public LocalDateTime getCreatedAt() { return createdAt; }
}
