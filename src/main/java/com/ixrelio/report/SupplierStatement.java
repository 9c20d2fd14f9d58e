/*
 * A supplier statement for a period: the opening balance, dated entries carrying running balances,
 * and the closing balance that ReportService computes.
 */
package com.ixrelio.report;

import com.ixrelio.supplier.Supplier;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public record SupplierStatement(
        Supplier supplier,
        LocalDate from,
        LocalDate to,
        BigDecimal openingBalance,
        List<StatementEntry> entries,
        BigDecimal closingBalance
) {}
