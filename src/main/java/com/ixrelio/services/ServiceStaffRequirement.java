/*
 * JPA entity for one staff role a service needs (table service_staff_requirements): how many
 * people, for how many hours per unit of quantity (or for the job's duration when followsDuration
 * is set) and at what cost per hour. payPerJob marks casual / per-job pay, which counts against
 * the sale's profit in the books; salaried staff count only in the true job cost.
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

import lombok.Getter;
import lombok.Setter;

/** Labour a {@link ServiceOffering} needs, used to cost it. */
@Entity
@Table(name = "service_staff_requirements")
@Getter
@Setter
public class ServiceStaffRequirement {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Setter(lombok.AccessLevel.NONE)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "service_id")
    @Setter(lombok.AccessLevel.PACKAGE)
    private ServiceOffering service;

    @Column(nullable = false)
    private String roleName;

    @Column(nullable = false)
    private int headcount = 1;

    /** Hours per person per unit of quantity; ignored when followsDuration is set. */
    @Column(nullable = false, precision = 10, scale = 3)
    private BigDecimal hoursPerUnit = BigDecimal.ZERO;

    /** When set, each person works the job's duration instead of hoursPerUnit. */
    @Column(nullable = false)
    private boolean followsDuration;

    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal costRatePerHour = BigDecimal.ZERO;

    /** Casual / per-job pay: counts as a cost of the sale in the books. */
    @Column(nullable = false)
    private boolean payPerJob;
}
