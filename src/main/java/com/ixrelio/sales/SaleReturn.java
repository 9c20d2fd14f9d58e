/*
 * JPA entity for one return recorded against a sale: its number, date, reason, notes, the total
 * refunded and its lines (SaleReturnItem). Lines are added through addItem and saved with the
 * return.
 */
package com.ixrelio.sales;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "sale_returns")
@Getter
@Setter
public class SaleReturn {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "return_number", nullable = false, unique = true, length = 50)
    private String returnNumber;

    @ManyToOne(optional = false)
    @JoinColumn(name = "sale_id")
    private Sale sale;

    @Column(name = "return_date", nullable = false)
    private LocalDateTime returnDate = LocalDateTime.now();

    @Column(length = 500)
    private String reason;

    @Column(length = 2000)
    private String notes;

    /**
     * Starts at zero and is never summed from the lines here, so whoever builds the return must
     * set it.
     */
    @Column(name = "total_refund", nullable = false, precision = 19, scale = 2)
    private BigDecimal totalRefund = BigDecimal.ZERO;

    /**
     * SaleReturnItem owns the foreign key, so a line is linked only once its saleReturn is set;
     * cascade ALL saves new lines with the return, and orphanRemoval deletes a line dropped from
     * this list.
     */
    @OneToMany(mappedBy = "saleReturn", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<SaleReturnItem> items = new ArrayList<>();

    public SaleReturn() {
    }

    public void addItem(SaleReturnItem item) {
        // The back-reference must be set, because adding to the list alone leaves the required
        // sale_return_id empty and the insert fails.
        item.setSaleReturn(this);
        items.add(item);
    }
}
