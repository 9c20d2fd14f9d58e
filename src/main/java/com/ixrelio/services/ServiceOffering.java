/*
 * JPA entity for one service in the catalogue (table service_offerings). The header holds the
 * pricing model and its prices, the cost settings and optional fiscal codes; four child
 * collections hold the time rates, the parameters, the materials and the staff the service needs.
 * ServiceCatalogService clears and refills the collections and saves only the offering, so every
 * collection cascades and removes orphans. The collections are Sets so that
 * ServiceOfferingRepository.findWithDetailsById can fetch-join all four in one query.
 */
package com.ixrelio.services;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * A service the business sells (cleaning, repairs, hire, consulting ...), with the way it is
 * priced and what it costs to deliver.
 */
@Entity
@Table(name = "service_offerings")
@Getter
@Setter
public class ServiceOffering {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Setter(AccessLevel.NONE)
    private Long id;

    /** Unique code such as SRV-0001; ServiceCatalogService checks it ignoring case. */
    @Column(nullable = false, unique = true)
    private String code;

    @Column(nullable = false)
    private String name;

    private String category;

    @Column(length = 2000)
    private String description;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private PricingModel pricingModel;

    /** FIXED: the price per job; other models: a set-up price charged once per line. */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal basePrice = BigDecimal.ZERO;

    /** PER_UNIT: price per unit; MULTI_PARAMETER with MULTIPLY: price per combination. */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal unitPrice = BigDecimal.ZERO;

    /** What one unit is called (person, room, m2 ...). */
    private String unitLabel;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private ParameterCombine parameterCombine = ParameterCombine.ADD;

    /** The least a line of this service is charged. */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal minimumCharge = BigDecimal.ZERO;

    /** The lowest price per unit the operator may charge. */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal floorPrice = BigDecimal.ZERO;

    /** TIME_BASED: durations are rounded up to a multiple of this many minutes. */
    @Column(nullable = false)
    private int billingIncrementMinutes = 1;

    /** Duration offered when the service is picked; null when none is set. */
    private Integer defaultDurationMinutes;

    /** COST_PLUS: markup percentage on the job cost. */
    @Column(nullable = false, precision = 8, scale = 2)
    private BigDecimal costPlusMarkupPercent = BigDecimal.ZERO;

    /** Overhead as a percentage of the direct cost (materials, labour, other). */
    @Column(nullable = false, precision = 8, scale = 2)
    private BigDecimal overheadPercent = BigDecimal.ZERO;

    /** Any other direct cost per unit of quantity. */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal otherCostPerUnit = BigDecimal.ZERO;

    private String fiscalTaxCategory;
    private String fiscalCommodityCode;
    private String fiscalUnitCode;

    /** Only active services can be sold. */
    @Column(nullable = false)
    private boolean active = true;

    @Column(length = 2000)
    private String notes;

    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    @Setter(AccessLevel.NONE)
    private Set<ServiceRate> rates = new LinkedHashSet<>();

    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("sortOrder")
    @Setter(AccessLevel.NONE)
    private Set<ServiceParameter> parameters = new LinkedHashSet<>();

    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    @Setter(AccessLevel.NONE)
    private Set<ServiceMaterial> materials = new LinkedHashSet<>();

    @OneToMany(mappedBy = "service", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    @Setter(AccessLevel.NONE)
    private Set<ServiceStaffRequirement> staff = new LinkedHashSet<>();

    public void addRate(ServiceRate rate) {
        rate.setService(this);
        rates.add(rate);
    }

    public void addParameter(ServiceParameter parameter) {
        parameter.setService(this);
        parameters.add(parameter);
    }

    public void addMaterial(ServiceMaterial material) {
        material.setService(this);
        materials.add(material);
    }

    public void addStaff(ServiceStaffRequirement requirement) {
        requirement.setService(this);
        staff.add(requirement);
    }
}
