package com.ixrelio.report;

import com.ixrelio.customer.Customer;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/** A customer's statement of account over a date range: opening balance, credit activity, closing balance. */
public record CustomerStatement(
        Customer customer, LocalDate from, LocalDate to,
        BigDecimal openingBalance,
        List<StatementEntry> entries,
        BigDecimal closingBalance) {
}
