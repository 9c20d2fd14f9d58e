/*
 * Immutable record of today's figures, the account balances, stock value, debt totals, low stock
 * items and loans due. The provider builds it, and the owner messages read from it.
 */
package com.ixrelio.messaging;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Typed snapshot of the current business state for use in message rendering.
 */
public record BusinessSnapshot(
        BigDecimal todaysSales,
        BigDecimal todaysProfit,
        BigDecimal todaysExpenses,
        BigDecimal cashBalance,
        BigDecimal bankBalance,
        BigDecimal mobileMoneyBalance,
        BigDecimal totalStockValue,
        BigDecimal supplierDebtOwed,
        BigDecimal customerDebtOwed,
        List<LowStockItem> lowStockItems,
        List<LoanDue> loansDue
) {
    public record LowStockItem(String name, BigDecimal quantityRemaining) {}
    public record LoanDue(String description, BigDecimal amountDue, LocalDate dueDate) {}
}
