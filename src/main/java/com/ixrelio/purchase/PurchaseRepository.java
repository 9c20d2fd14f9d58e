/*
 * Queries that load purchases for the service and reports, mostly fetch-joining the item
 * collection so callers can read lines after loading. Date filters come in two styles: the listing
 * queries use a half-open range, while the supplier ranking uses an inclusive between. Results are
 * ordered newest first except the ranking, which sorts by total spend.
 */
package com.ixrelio.purchase;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** Spring Data access to {@link Purchase} rows. */
public interface PurchaseRepository extends JpaRepository<Purchase, Long> {

    /**
     * Loads every purchase with no limit; distinct keeps one Purchase per row despite the item
     * join.
     */
    @Query("select distinct p from Purchase p left join fetch p.items order by p.purchaseDate desc")
    List<Purchase> findAllWithItemsOrderByPurchaseDateDesc();

    /**
     * The end bound is exclusive, so passing midnight of the next day covers a whole calendar day
     * without double-counting.
     */
    @Query("select distinct p from Purchase p left join fetch p.items "
            + "where p.purchaseDate >= :start and p.purchaseDate < :end "
            + "order by p.purchaseDate desc")
    List<Purchase> findAllWithItemsByPurchaseDateBetweenOrderByPurchaseDateDesc(
            @Param("start") LocalDateTime start, @Param("end") LocalDateTime end);

    /**
     * The separate count query leaves out the fetch join so the page total counts purchases, not
     * purchase-item rows.
     */
    @Query(value = "select distinct p from Purchase p left join fetch p.items "
            + "where p.purchaseDate >= :start and p.purchaseDate < :end "
            + "order by p.purchaseDate desc",
            countQuery = "select count(p) from Purchase p where p.purchaseDate >= :start and p.purchaseDate < :end")
    Page<Purchase> findPagedByPurchaseDateBetween(
            @Param("start") LocalDateTime start, @Param("end") LocalDateTime end, Pageable pageable);

    /**
     * Derived query on the supplier's id; items are not fetched here.
     */
    java.util.List<Purchase> findBySupplierId(Long supplierId);

    /**
     * Fetches items and each item's product in one query; the Optional is empty when the id does
     * not exist.
     */
    @Query("select p from Purchase p left join fetch p.items i left join fetch i.product where p.id = :id")
    java.util.Optional<Purchase> findWithItemsById(@Param("id") Long id);

    /**
     * List of [supplierId, supplierName, supplierPhone, supplierEmail, totalPurchased, purchaseCount],
     * ordered by total purchased (descending).
     */
    @Query("select p.supplier.id, p.supplier.name, p.supplier.phone, p.supplier.email, "
            + "sum(p.total) as totalPurchased, count(p) as purchaseCount "
            + "from Purchase p where p.purchaseDate between :start and :end "
            + "group by p.supplier.id, p.supplier.name, p.supplier.phone, p.supplier.email "
            + "order by totalPurchased desc")
    List<Object[]> findSupplierRankingsBetween(@Param("start") LocalDateTime start,
                                               @Param("end") LocalDateTime end);
}
