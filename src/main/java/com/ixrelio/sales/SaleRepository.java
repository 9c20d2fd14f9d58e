/*
 * Reads sales through Spring Data JPA. Finder methods return Sale entities with their items, each
 * item's product, the service lines and the customer loaded in one query. Aggregate queries return
 * money sums and grouped report rows for a date range. Most range queries use a half-open window,
 * where start is included and end is excluded. The derived finder and the two report queries
 * instead use an inclusive between. Sums wrap their values in coalesce, so an empty range yields
 * zero rather than null.
 */
package com.ixrelio.sales;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SaleRepository extends JpaRepository<Sale, Long> {

    /**
     * The fetch joins repeat a sale once per joined item and service line, so distinct collapses
     * them back to one Sale each.
     */
    @Query("select distinct s from Sale s left join fetch s.items i left join fetch i.product left join fetch s.serviceLines left join fetch s.customer order by s.saleDate desc")
    List<Sale> findAllWithItemsOrderBySaleDateDesc();

    /** Sales in the half-open range [start, end), newest first, with items, services and customer fetched. */
    @Query("select distinct s from Sale s left join fetch s.items i left join fetch i.product left join fetch s.serviceLines left join fetch s.customer where s.saleDate >= :start and s.saleDate < :end order by s.saleDate desc")
    List<Sale> findAllWithItemsBySaleDateBetweenOrderBySaleDateDesc(@Param("start") LocalDateTime start,
                                                                    @Param("end") LocalDateTime end);

    /** Paged, range-bounded sale history. */
    @Query(value = "select distinct s from Sale s left join fetch s.items i left join fetch i.product left join fetch s.serviceLines left join fetch s.customer where s.saleDate >= :start and s.saleDate < :end order by s.saleDate desc",
            countQuery = "select count(s) from Sale s where s.saleDate >= :start and s.saleDate < :end")
    Page<Sale> findPagedBySaleDateBetween(@Param("start") LocalDateTime start,
                                          @Param("end") LocalDateTime end,
                                          Pageable pageable);

    /**
     * Derived query with no fetch joins, so lines and customer load lazily; Spring Data's Between
     * includes both start and end.
     */
    List<Sale> findBySaleDateBetween(LocalDateTime start, LocalDateTime end);

    List<Sale> findByCustomerId(Long customerId);

    /**
     * Same fetch as the full listing but for one customer, newest first, returning every match at
     * once.
     */
    @Query("select distinct s from Sale s left join fetch s.items i left join fetch i.product left join fetch s.serviceLines left join fetch s.customer where s.customer.id = :customerId order by s.saleDate desc")
    List<Sale> findAllByCustomerIdWithItems(@Param("customerId") Long customerId);

    /**
     * The query has no order by, so ordering comes only from the Pageable's sort. The count query
     * skips the joins, so the page total counts sales rather than joined rows.
     */
    @Query(value = "select distinct s from Sale s left join fetch s.items i left join fetch i.product left join fetch s.serviceLines left join fetch s.customer where s.customer.id = :customerId",
            countQuery = "select count(s) from Sale s where s.customer.id = :customerId")
    Page<Sale> findByCustomerIdWithItems(@Param("customerId") Long customerId, Pageable pageable);

    /**
     * Sums totals of the sales in [start, end) that were not cancelled; drafts are included, as in
     * the expected-profit sum below, unlike the cash and balance sums.
     */
    @Query("select coalesce(sum(s.total), 0) from Sale s where s.saleDate >= :start and s.saleDate < :end and s.status <> 'CANCELLED'")
    BigDecimal sumTotalBetween(@Param("start") LocalDateTime start, @Param("end") LocalDateTime end);

    /** Cash collected across sales (amount actually received). */
    @Query("select coalesce(sum(s.amountPaid), 0) from Sale s where s.saleDate >= :start and s.saleDate < :end and s.status <> 'CANCELLED' and s.status <> 'DRAFT'")
    BigDecimal sumCashCollectedBetween(@Param("start") LocalDateTime start, @Param("end") LocalDateTime end);

    /** Outstanding balance — money still owed and not paid, counted independently of cash collected. */
    @Query("select coalesce(sum(s.balanceDue), 0) from Sale s where s.saleDate >= :start and s.saleDate < :end and s.status <> 'CANCELLED' and s.status <> 'DRAFT'")
    BigDecimal sumBalanceOutstandingBetween(@Param("start") LocalDateTime start, @Param("end") LocalDateTime end);

    /**
     * Profit on the money received: cash collected minus the cost of goods and the
     * cost of service lines. Expenses are not subtracted here.
     */
    @Query("select coalesce((select sum(s.amountPaid) from Sale s where s.saleDate >= :start and s.saleDate < :end and s.status <> 'CANCELLED' and s.status <> 'DRAFT'), 0) - coalesce((select sum(si.unitCostAtSale) from SaleItem si where si.sale.saleDate >= :start and si.sale.saleDate < :end and si.sale.status <> 'CANCELLED' and si.sale.status <> 'DRAFT'), 0) - coalesce((select sum(sl.costAtSale) from SaleServiceLine sl where sl.sale.saleDate >= :start and sl.sale.saleDate < :end and sl.sale.status <> 'CANCELLED' and sl.sale.status <> 'DRAFT'), 0)")
    BigDecimal sumProfitBetween(@Param("start") LocalDateTime start, @Param("end") LocalDateTime end);

    /** Expected profit for items and services sold, regardless of payment. */
    @Query("select coalesce((select sum(si.profit) from SaleItem si where si.sale.saleDate >= :start and si.sale.saleDate < :end and si.sale.status <> 'CANCELLED'), 0) + coalesce((select sum(sl.profit) from SaleServiceLine sl where sl.sale.saleDate >= :start and sl.sale.saleDate < :end and sl.sale.status <> 'CANCELLED'), 0)")
    BigDecimal sumExpectedProfitBetween(@Param("start") LocalDateTime start, @Param("end") LocalDateTime end);

    /**
     * Single-sale load with no distinct; the Optional is empty for an unknown id.
     */
    @Query("select s from Sale s left join fetch s.items i left join fetch i.product left join fetch s.serviceLines left join fetch s.customer where s.id = :id")
    Optional<Sale> findByIdWithItems(@Param("id") Long id);

    /**
     * Each row is an Object[] of calendar day, summed sale total and summed item profit, oldest
     * day first. Here between includes the end instant, and sales with no items drop out. Profit is
     * summed per sale in a subquery, so a sale with several items counts its total once.
     */
    @Query("select function('date', s.saleDate) as saleDate, sum(s.total) as total, sum((select sum(si.profit) from SaleItem si where si.sale = s)) as profit from Sale s where s.saleDate between :start and :end and s.status <> 'CANCELLED' and s.items is not empty group by function('date', s.saleDate) order by saleDate")
    List<Object[]> findDailyTotalsAndProfitBetween(@Param("start") LocalDateTime start,
                                                   @Param("end") LocalDateTime end);

    /**
     * Rows are customer id, name, phone, email, summed total, summed item profit and sale count,
     * highest total first; sales without a customer are left out.
     */
    @Query("select s.customer.id, s.customer.name, s.customer.phone, s.customer.email, sum(s.total) as totalSales, sum((select sum(si.profit) from SaleItem si where si.sale = s)) as totalProfit, count(s) as saleCount from Sale s where s.saleDate between :start and :end and s.customer is not null and s.status <> 'CANCELLED' and s.items is not empty group by s.customer.id, s.customer.name, s.customer.phone, s.customer.email order by totalSales desc")
    List<Object[]> findCustomerRankingsBetween(@Param("start") LocalDateTime start,
                                               @Param("end") LocalDateTime end);

    List<Sale> findByStatusOrderBySaleDateDesc(Sale.SaleStatus status);

    /**
     * Matches only the calendar date of saleDate and skips cancelled sales; the Pageable caps the
     * count, e.g. PageRequest.of(0, 5) gives the five latest.
     */
    @Query("select s from Sale s where date(s.saleDate) = :date and s.status <> 'CANCELLED' order by s.saleDate desc")
    List<Sale> findLastSalesOfDay(@Param("date") LocalDate date, Pageable pageable);

    /**
     * Same day filter ordered by total descending, so the first page holds the day's largest
     * sales.
     */
    @Query("select s from Sale s where date(s.saleDate) = :date and s.status <> 'CANCELLED' order by s.total desc")
    List<Sale> findTopSalesOfDay(@Param("date") LocalDate date, Pageable pageable);

    Optional<Sale> findBySaleNumber(String saleNumber);
}
