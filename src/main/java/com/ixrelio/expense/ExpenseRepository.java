/*
 * Spring Data JPA repository for expenses: lists newest first, a category search, and two JPQL
 * sums over a date range (one total, one per day).
 */
package com.ixrelio.expense;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ExpenseRepository extends JpaRepository<Expense, Long> {

    List<Expense> findAllByOrderByExpenseDateDesc();

    List<Expense> findByCategoryContainingIgnoreCaseOrderByExpenseDateDesc(String category);

    /**
     * Total spent from start through end, both days included; 0 when nothing matches.
     */
    @Query("select coalesce(sum(e.amount), 0) from Expense e where e.expenseDate between :start and :end")
    BigDecimal sumBetween(@Param("start") LocalDate start, @Param("end") LocalDate end);

    /**
     * One [LocalDate expenseDate, BigDecimal total] row per day that has expenses, oldest first.
     */
    @Query("select e.expenseDate, sum(e.amount) from Expense e where e.expenseDate between :start and :end "
            + "group by e.expenseDate order by e.expenseDate")
    List<Object[]> sumByDateBetween(@Param("start") LocalDate start, @Param("end") LocalDate end);
}
