/*
 * JPA entity for one line of a SaleReturn: which sale item came back, how many base units, the
 * per-unit cost they were restocked at and the amount refunded for the line. The quantities of all
 * lines for one sale item are summed to cap further returns.
 */
package com.ixrelio.sales;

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

@Entity
@Table(name = "sale_return_items")
@Getter
public class SaleReturnItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "sale_return_id")
    private SaleReturn saleReturn;

    @ManyToOne(optional = false)
    @JoinColumn(name = "sale_item_id")
    private SaleItem saleItem;

    /** Base units returned. */
    @Column(nullable = false, precision = 14, scale = 3)
    private BigDecimal quantity;

    /** Per-unit cost the returned units were restocked at. */
    @Column(name = "unit_cost", nullable = false, precision = 19, scale = 4)
    private BigDecimal unitCost;

    @Column(name = "refund_amount", nullable = false, precision = 19, scale = 2)
    private BigDecimal refundAmount;

    public SaleReturnItem() {
    }

    public SaleReturnItem(SaleItem saleItem, BigDecimal quantity, BigDecimal unitCost, BigDecimal refundAmount) {
        this.saleItem = saleItem;
        this.quantity = quantity;
        this.unitCost = unitCost;
        this.refundAmount = refundAmount;
    }

    void setSaleReturn(SaleReturn saleReturn) {
        this.saleReturn = saleReturn;
    }
}
