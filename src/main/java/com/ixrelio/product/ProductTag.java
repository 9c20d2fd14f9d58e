/*
 * JPA entity for a free-form product tag such as "organic" or "fragile". Names are unique without
 * regard to case (ProductTagService checks before saving). Products hold their tags through the
 * product_tag_links join table; a tag keeps no list of its products.
 */
package com.ixrelio.product;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "product_tags")
public class ProductTag {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true, length = 100)
    private String name;

    @Column(length = 500)
    private String description;

    // No-argument constructor for JPA.
    public ProductTag() {}

    public ProductTag(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public Long getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }

    /** Same stored id means the same tag, so a product's tag set holds each tag once. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProductTag other)) return false;
        return getId() != null && getId().equals(other.getId());
    }

    @Override
    public int hashCode() {
        return ProductTag.class.hashCode();
    }
}
