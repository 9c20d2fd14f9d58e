/*
 * JPA entity for a named storage area, such as "Main Store" or "B - Cable Section". Product
 * locations sit inside a zone, with rack, shelf and bin below it. Zone names are unique without
 * regard to case; ProductLocationService.createZone checks this before saving.
 */
package com.ixrelio.product;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

@Entity
@Table(name = "storage_zones")
public class StorageZone {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, unique = true, length = 150)
    private String name;

    @Column(length = 500)
    private String description;

    // No-argument constructor for JPA.
    public StorageZone() {}

    public StorageZone(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public Long getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }

    /**
     * Equal when the stored ids match, so a zone reloaded into a combo box is recognised as the one
     * already selected.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StorageZone other)) return false;
        return getId() != null && getId().equals(other.getId());
    }

    @Override
    public int hashCode() {
        return StorageZone.class.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
