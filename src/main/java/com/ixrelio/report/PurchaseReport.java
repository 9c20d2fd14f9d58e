/*
 * Holds purchase totals for a date range together with the purchases themselves, and derives a
 * count and an average from that list.
 */
package com.ixrelio.report;

import com.ixrelio.purchase.Purchase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;

/**
 * Purchase activity over a date range: total purchased, total paid to suppliers, and outstanding balance.
 */
public record PurchaseReport(LocalDate from, LocalDate to,
                              List<Purchase> purchases,
                              BigDecimal totalPurchases,
                              BigDecimal totalPaid,
                              BigDecimal totalBalanceDue) {

    public int purchaseCount() { return purchases.size(); }

    public BigDecimal averagePurchaseValue() {
        // An empty list returns 0 rather than dividing by zero; otherwise 1000 over 3 purchases is
        // 333.33, rounded half-up to whole units as 333.
        if (purchases.isEmpty()) return BigDecimal.ZERO;
        return totalPurchases.divide(BigDecimal.valueOf(purchases.size()), 0, RoundingMode.HALF_UP);
    }
}
