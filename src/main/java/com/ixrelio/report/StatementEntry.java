/*
 * One statement line: a dated charge or payment and the balance right after it.
 */
package com.ixrelio.report;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public record StatementEntry(
        LocalDateTime date,
        String description,
        BigDecimal charge,
        BigDecimal payment,
        BigDecimal runningBalance
) {}
