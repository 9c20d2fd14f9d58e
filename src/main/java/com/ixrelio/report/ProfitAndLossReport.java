/*
 * Holds a profit and loss result for a date range and derives margin percentages from it. Both
 * margin methods divide a stored figure by revenue, so they share the same zero-revenue guard.
 */
package com.ixrelio.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;

public record ProfitAndLossReport(LocalDate from, LocalDate to,
                                   BigDecimal revenue,
                                   BigDecimal costOfGoodsSold,
                                   BigDecimal grossProfit,
                                   BigDecimal totalExpenses,
                                   BigDecimal netProfit) {

    public BigDecimal grossMarginPercent() {
        // Zero revenue returns 0 instead of dividing by zero. Example: gross profit 250 on revenue
        // 1000 gives 25000 / 1000 = 25.0, kept to one decimal place with half-up rounding.
        if (revenue.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
        return grossProfit.multiply(BigDecimal.valueOf(100))
                          .divide(revenue, 1, RoundingMode.HALF_UP);
    }

    public BigDecimal netMarginPercent() {
        if (revenue.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
        return netProfit.multiply(BigDecimal.valueOf(100))
                        .divide(revenue, 1, RoundingMode.HALF_UP);
    }
}
