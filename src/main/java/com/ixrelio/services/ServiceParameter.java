/*
 * JPA entity for one named input of a multi-parameter service (table service_parameters), such as
 * Hours, People or Rooms. The cashier fills in a value (defaultValue is offered); the rate prices
 * the value when parameters are added up. sortOrder keeps the order the parameters were entered.
 */
package com.ixrelio.services;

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

/** A named pricing input of a MULTI_PARAMETER {@link ServiceOffering}. */
@Entity
@Table(name = "service_parameters")
public class ServiceParameter {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "service_id")
    private ServiceOffering service;

    @Column(nullable = false)
    private String name;

    private String unitLabel;

    /** Price per unit of the value, used when parameters are added up. */
    @Column(nullable = false, precision = 14, scale = 4)
    private BigDecimal rate = BigDecimal.ZERO;

    @Column(nullable = false, precision = 14, scale = 4)
    private BigDecimal defaultValue = BigDecimal.ONE;

    @Column(nullable = false)
    private int sortOrder;

    /** No-argument constructor for JPA. */
    protected ServiceParameter() {}

    public ServiceParameter(String name, String unitLabel, BigDecimal rate, BigDecimal defaultValue, int sortOrder) {
        this.name = name;
        this.unitLabel = unitLabel;
        this.rate = rate;
        this.defaultValue = defaultValue;
        this.sortOrder = sortOrder;
    }

    public Long getId() { return id; }
    public ServiceOffering getService() { return service; }
    void setService(ServiceOffering service) { this.service = service; }
    public String getName() { return name; }
    public String getUnitLabel() { return unitLabel; }
    public BigDecimal getRate() { return rate; }
    public BigDecimal getDefaultValue() { return defaultValue; }
    public int getSortOrder() { return sortOrder; }
}
