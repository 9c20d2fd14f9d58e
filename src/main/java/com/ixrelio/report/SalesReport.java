/*
 * Holds a sales report's date range, the sales found and their precomputed totals, and derives a
 * count and an average from the list on demand.
 */
package com.ixrelio.report;

import com.ixrelio.sales.Sale;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;

public record SalesReport(
        LocalDate from,
        LocalDate to,
        List<Sale> sales,
        BigDecimal totalSales,
        BigDecimal totalDiscount,
        BigDecimal totalProfit,
        BigDecimal totalExpectedProfit,
        BigDecimal totalCashCollected,
        BigDecimal totalOutstanding
) {
    public int saleCount() {
        return sales.size();
    }

    /**
     * Rounds to whole units with HALF_UP, e.g. 1001 over 2 sales gives 500.5, reported as 501; no
     * sales returns ZERO rather than dividing by zero.
     */
    public BigDecimal averageSaleValue() {
        if (sales.isEmpty()) return BigDecimal.ZERO;
        return totalSales.divide(BigDecimal.valueOf(sales.size()), 0, RoundingMode.HALF_UP);
    }
}
