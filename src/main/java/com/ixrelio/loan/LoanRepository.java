/*
 * Spring Data JPA repository for Loan, combining name-derived queries with JPQL for due-date
 * windows and balance totals.
 */
package com.ixrelio.loan;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Both date-window queries use JPQL between, which includes both bounds, and match status against
 * the literal 'ACTIVE'.
 */
public interface LoanRepository extends JpaRepository<Loan, Long> {

    List<Loan> findAllByOrderByStartDateDesc();

    /**
     * Paged variant of the same ordering, for list screens.
     */
    Page<Loan> findAllByOrderByStartDateDesc(Pageable pageable);

    /**
     * Soonest next due date first.
     */
    List<Loan> findByStatusOrderByNextDueDateAsc(Loan.LoanStatus status);

    /** Active loans with an installment due between today and the given date, soonest first. */
    @Query("select l from Loan l where l.status = 'ACTIVE' and l.nextDueDate between :today and :horizon "
            + "order by l.nextDueDate asc")
    List<Loan> findDueWithin(@Param("today") LocalDate today, @Param("horizon") LocalDate horizon);

    /**
     * coalesce makes the sum 0 rather than null when no loan is active.
     */
    @Query("select coalesce(sum(l.outstandingBalance), 0) from Loan l where l.status = 'ACTIVE'")
    BigDecimal totalOutstandingBalance();

    /** Active loans with an installment due within a date window. */
    @Query("select l from Loan l where l.status = 'ACTIVE' and l.nextDueDate between :start and :end")
    List<Loan> findActiveWithNextDueDateBetween(@Param("start") LocalDate start, @Param("end") LocalDate end);

    long countByStatus(Loan.LoanStatus status);
}
