/*
 * JPA entity for one service line of a sale (table sale_service_lines). ServiceSaleLineService
 * builds it from a quote and the price charged, copying the service name, the inputs and the cost
 * split at the time of sale, so later changes to the catalogue never alter a recorded sale.
 * costAtSale is the cost that counts in Profit & Loss (materials, per-job pay, other cost) and
 * profit = finalPrice - costAtSale; jobCost also holds salaried labour and overhead for the true
 * job profit. When the sale's stock is settled the stock materials actually taken are listed in
 * usedMaterials at their FIFO cost, so a void can put them back.
 */
package com.ixrelio.services;

import com.ixrelio.sales.Sale;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/** A service sold on a {@link Sale}: what was done, for whom, at what price and cost. */
@Entity
@Table(name = "sale_service_lines")
@Getter
@Setter(AccessLevel.PACKAGE)
public class SaleServiceLine {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Setter(AccessLevel.NONE)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "sale_id")
    @Setter(AccessLevel.PUBLIC)
    private Sale sale;

    /** The catalogue service; a plain id so the line outlives changes to the catalogue. */
    @Column(name = "service_id")
    private Long serviceId;

    @Column(nullable = false)
    private String serviceName;

    @Column(nullable = false, precision = 14, scale = 3)
    private BigDecimal quantity = BigDecimal.ONE;

    /** The job's duration used for the price, when the service uses one. */
    private Integer durationMinutes;

    /** Parameter values used, as "name=value;name=value". */
    @Column(length = 1000)
    private String inputSummary;

    /** The price the service's pricing model gave. */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal standardPrice = BigDecimal.ZERO;

    /** Standard price less the price charged, never negative. */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal discountAmount = BigDecimal.ZERO;

    /** What the customer pays for this line. */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal finalPrice = BigDecimal.ZERO;

    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal materialsCost = BigDecimal.ZERO;

    /** The part of materialsCost that comes from stock products. */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal stockMaterialsCost = BigDecimal.ZERO;

    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal labourCost = BigDecimal.ZERO;

    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal labourPaidPerJob = BigDecimal.ZERO;

    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal otherCost = BigDecimal.ZERO;

    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal overheadCost = BigDecimal.ZERO;

    /** Materials + all labour + other cost + overhead. */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal jobCost = BigDecimal.ZERO;

    /** Cost in the books: materials + labour paid per job + other cost. */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal costAtSale = BigDecimal.ZERO;

    /** Profit in the books: finalPrice - costAtSale. */
    @Column(nullable = false, precision = 14, scale = 2)
    private BigDecimal profit = BigDecimal.ZERO;

    private Long workerId;
    private String workerName;
    private Long supervisorId;
    private String supervisorName;

    @Column(length = 1000)
    private String notes;

    /** True once the line's stock materials have been taken out of stock. */
    @Column(nullable = false)
    private boolean stockSettled;

    /** Stock materials taken for this line, with the FIFO unit cost they were taken at. */
    @ElementCollection
    @CollectionTable(name = "sale_service_line_materials", joinColumns = @JoinColumn(name = "line_id"))
    @Setter(AccessLevel.NONE)
    private List<UsedMaterial> usedMaterials = new ArrayList<>();

    /** Price per unit of quantity, to two decimals. */
    public BigDecimal unitPrice() {
        if (quantity == null || quantity.signum() == 0) return finalPrice;
        return finalPrice.divide(quantity, 2, RoundingMode.HALF_UP);
    }

    /** True job profit: the price charged less the full job cost. */
    public BigDecimal jobProfit() {
        return finalPrice.subtract(jobCost);
    }

    /**
     * Replaces the estimated cost of the stock materials with what was actually taken, keeping
     * the other costs, and recomputes the books profit.
     */
    void applyStockCost(BigDecimal actualStockCost) {
        BigDecimal delta = actualStockCost.subtract(stockMaterialsCost);
        stockMaterialsCost = actualStockCost;
        materialsCost = materialsCost.add(delta);
        jobCost = jobCost.add(delta);
        costAtSale = costAtSale.add(delta);
        profit = finalPrice.subtract(costAtSale);
    }

    /** One stock product taken for a service line. */
    @Embeddable
    public static class UsedMaterial {
        @Column(name = "product_id", nullable = false)
        private Long productId;

        @Column(nullable = false, precision = 14, scale = 3)
        private BigDecimal quantity;

        @Column(nullable = false, precision = 14, scale = 4)
        private BigDecimal unitCost;

        protected UsedMaterial() {}

        public UsedMaterial(Long productId, BigDecimal quantity, BigDecimal unitCost) {
            this.productId = productId;
            this.quantity = quantity;
            this.unitCost = unitCost;
        }

        public Long getProductId() { return productId; }
        public BigDecimal getQuantity() { return quantity; }
        public BigDecimal getUnitCost() { return unitCost; }
    }
}
