/*
 * JPA entity for one material row of a service offering, stored in service_materials and linked to
 * its owning ServiceOffering through service_id. ServiceCatalogService sets either the product or
 * externalName with externalUnitCost, never both, plus quantity and markup settings. Field
 * defaults match the defaults the service applies: quantity one, cost and markup zero, markup type
 * NONE, not charged to the client.
 */
package com.ixrelio.services;

import com.ixrelio.product.Product;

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
import jakarta.persistence.Table;

import java.math.BigDecimal;

/**
 * A material line in a service's cost structure: either a catalogue {@link Product}
 * or a free-typed external material without a product entry, with a markup setting.
 */
@Entity
@Table(name = "service_materials")
public class ServiceMaterial {
    /**
     * An identity column, so id stays null until the row is inserted.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) private Long id;
    /**
     * optional = false means a material cannot be persisted without an owning service; the owner
     * is loaded lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false) @JoinColumn(name = "service_id") private ServiceOffering service;

    /** The linked catalogue product, if any. */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "product_id")
    private Product product;

    /** Free-text name for an external component with no product record. */
    private String externalName;

    /**
     * Holds up to 14 digits with 3 after the decimal point; applyDetails only ever sets positive
     * values.
     */
    @Column(nullable = false, precision = 14, scale = 3) private BigDecimal quantity = BigDecimal.ONE;

    /** Cost per unit for an external component (when no product is linked). */
    @Column(precision = 12, scale = 2) private BigDecimal externalUnitCost = BigDecimal.ZERO;

    /**
     * Stored by constant name, so reordering the MarkupType constants does not change the meaning
     * of existing rows.
     */
    @Enumerated(EnumType.STRING) @Column(nullable = false) private MarkupType markupType = MarkupType.NONE;
    @Column(precision = 12, scale = 2) private BigDecimal markupValue = BigDecimal.ZERO;

    @Column(nullable = false) private boolean chargedToClient = false;

    private String notes;

    /** Display name: the product name, or the external name. */
    public String displayName() {
        // The product wins even if externalName is also set; when neither is present the result is
        // the literal "Material".
        if (product != null) return product.getName();
        return externalName != null ? externalName : "Material";
    }

    public Long getId() { return id; }
    public ServiceOffering getService() { return service; }
    public void setService(ServiceOffering service) { this.service = service; }
    public Product getProduct() { return product; }
    public void setProduct(Product product) { this.product = product; }
    public String getExternalName() { return externalName; }
    public void setExternalName(String externalName) { this.externalName = externalName; }
    public BigDecimal getQuantity() { return quantity; }
    public void setQuantity(BigDecimal quantity) { this.quantity = quantity; }
    public BigDecimal getExternalUnitCost() { return externalUnitCost; }
    public void setExternalUnitCost(BigDecimal externalUnitCost) { this.externalUnitCost = externalUnitCost; }
    public MarkupType getMarkupType() { return markupType; }
    public void setMarkupType(MarkupType markupType) { this.markupType = markupType; }
    public BigDecimal getMarkupValue() { return markupValue; }
    public void setMarkupValue(BigDecimal markupValue) { this.markupValue = markupValue; }
    public boolean isChargedToClient() { return chargedToClient; }
    public void setChargedToClient(boolean chargedToClient) { this.chargedToClient = chargedToClient; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
