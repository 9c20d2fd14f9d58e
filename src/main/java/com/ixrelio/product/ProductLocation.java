/*
 * JPA entity for one place where a product is kept: a storage zone plus optional rack, shelf and
 * bin names, free notes and a primary flag. A product may have several locations; the primary one
 * is what cards, pick requests and the product form show. ProductLocationService keeps at most one
 * primary location per product.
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

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

@Entity
@Table(name = "product_locations",
        indexes = {
                @Index(name = "idx_product_locations_product_id", columnList = "product_id"),
                @Index(name = "idx_product_locations_zone_id", columnList = "zone_id")
        })
public class ProductLocation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "product_id")
    private Product product;

    /** Loaded with the location: every list of locations shows the zone name. */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "zone_id")
    private StorageZone zone;

    @Column(length = 100)
    private String rack;

    @Column(length = 100)
    private String shelf;

    @Column(length = 100)
    private String bin;

    @Column(nullable = false)
    private boolean primaryLocation;

    @Column(length = 1000)
    private String notes;

    @Column(nullable = false)
    private LocalDateTime updatedAt = LocalDateTime.now();

    // No-argument constructor for JPA.
    public ProductLocation() {}

    public ProductLocation(Product product) {
        this.product = product;
    }

    /**
     * The zone followed by whichever of rack, shelf and bin are filled in, e.g.
     * "Main Store, Rack A, Shelf 2, Bin 5" or just "Main Store".
     */
    public String displayPath() {
        List<String> parts = new ArrayList<>();
        if (zone != null && zone.getName() != null) parts.add(zone.getName());
        addLabelled(parts, "Rack", rack);
        addLabelled(parts, "Shelf", shelf);
        addLabelled(parts, "Bin", bin);
        return String.join(", ", parts);
    }

    /** Adds "Label value", unless the value is blank or already starts with the label. */
    private static void addLabelled(List<String> parts, String label, String value) {
        if (value == null || value.isBlank()) return;
        String v = value.trim();
        parts.add(v.toLowerCase().startsWith(label.toLowerCase()) ? v : label + " " + v);
    }

    public Long getId() { return id; }
    public Product getProduct() { return product; }
    public StorageZone getZone() { return zone; }
    public void setZone(StorageZone zone) { this.zone = zone; }
    public String getRack() { return rack; }
    public void setRack(String rack) { this.rack = rack; }
    public String getShelf() { return shelf; }
    public void setShelf(String shelf) { this.shelf = shelf; }
    public String getBin() { return bin; }
    public void setBin(String bin) { this.bin = bin; }
    public boolean isPrimaryLocation() { return primaryLocation; }
    public void setPrimaryLocation(boolean primaryLocation) { this.primaryLocation = primaryLocation; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public void touch() { this.updatedAt = LocalDateTime.now(); }
}
