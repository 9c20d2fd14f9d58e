/*
 * JPA entity for one sale of a bundle (table bundle_sale_records): which bundle, on which sale,
 * how many, and the revenue and cost of those bundles. BundleService stores the figures as the
 * sale screen reports them; the bundle performance report adds them up per bundle.
 */
package com.ixrelio.bundle;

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
import java.time.LocalDateTime;

/** A record of bundles sold on one sale. */
@Entity
@Table(name = "bundle_sale_records")
public class BundleSaleRecord {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "bundle_id")
    private ProductBundle bundle;

    private Long saleId;

    private String saleNumber;

    @Column(nullable = false)
    private int bundleQuantity;

    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal totalRevenue = BigDecimal.ZERO;

    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal totalCost = BigDecimal.ZERO;

    @Column(nullable = false)
    private LocalDateTime saleDate;

    /** No-argument constructor for JPA. */
    protected BundleSaleRecord() {}

    public BundleSaleRecord(ProductBundle bundle, Long saleId, String saleNumber, int bundleQuantity,
                            BigDecimal totalRevenue, BigDecimal totalCost, LocalDateTime saleDate) {
        this.bundle = bundle;
        this.saleId = saleId;
        this.saleNumber = saleNumber;
        this.bundleQuantity = bundleQuantity;
        this.totalRevenue = totalRevenue != null ? totalRevenue : BigDecimal.ZERO;
        this.totalCost = totalCost != null ? totalCost : BigDecimal.ZERO;
        this.saleDate = saleDate != null ? saleDate : LocalDateTime.now();
    }

    public Long getId() { return id; }
    public ProductBundle getBundle() { return bundle; }
    public Long getSaleId() { return saleId; }
    public String getSaleNumber() { return saleNumber; }
    public int getBundleQuantity() { return bundleQuantity; }
    public BigDecimal getTotalRevenue() { return totalRevenue; }
    public BigDecimal getTotalCost() { return totalCost; }
    public LocalDateTime getSaleDate() { return saleDate; }

    /** Revenue less cost. */
    public BigDecimal getTotalProfit() { return totalRevenue.subtract(totalCost); }
}
