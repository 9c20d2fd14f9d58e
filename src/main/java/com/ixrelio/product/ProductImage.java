/*
 * JPA entity for one picture in a product's gallery. It stores the path that ImageStorageService
 * returned (relative to the image root), whether this is the product's default picture, and a sort
 * order for the gallery. ProductImageService keeps at most one default per product.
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
@Table(name = "product_images",
        indexes = @Index(name = "idx_product_images_product_id", columnList = "product_id"))
public class ProductImage {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "product_id")
    private Product product;

    /** Relative path under the image root, e.g. "products/<uuid>.jpg". */
    @Column(nullable = false, length = 500)
    private String imagePath;

    @Column(name = "is_default", nullable = false)
    private boolean defaultImage;

    @Column(nullable = false)
    private int sortOrder;

    // No-argument constructor for JPA.
    public ProductImage() {}

    public ProductImage(Product product, String imagePath, boolean defaultImage, int sortOrder) {
        this.product = product;
        this.imagePath = imagePath;
        this.defaultImage = defaultImage;
        this.sortOrder = sortOrder;
    }

    public Long getId() { return id; }
    public Product getProduct() { return product; }
    public String getImagePath() { return imagePath; }
    public boolean isDefault() { return defaultImage; }
    public void setDefault(boolean defaultImage) { this.defaultImage = defaultImage; }
    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
}
