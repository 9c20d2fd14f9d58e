/*
 * JPA entity for one rate-card row of a time-based service (table service_rates): the charge for
 * one unit of time. A service has at most one rate per unit; ServicePricingService combines them
 * into the cheapest charge for a job's duration.
 */
package com.ixrelio.services;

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

/** The charge for one {@link TimeUnitType} of a time-based {@link ServiceOffering}. */
@Entity
@Table(name = "service_rates")
public class ServiceRate {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "service_id")
    private ServiceOffering service;

    @Enumerated(EnumType.STRING)
    @Column(name = "time_unit", nullable = false)
    private TimeUnitType unit;

    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal rate;

    /** No-argument constructor for JPA. */
    protected ServiceRate() {}

    public ServiceRate(TimeUnitType unit, BigDecimal rate) {
        this.unit = unit;
        this.rate = rate;
    }

    public Long getId() { return id; }
    public ServiceOffering getService() { return service; }
    void setService(ServiceOffering service) { this.service = service; }
    public TimeUnitType getUnit() { return unit; }
    public BigDecimal getRate() { return rate; }
}
