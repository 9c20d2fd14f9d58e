/*
 * Reads returns recorded against sales, with their lines, each line's sale item and product
 * loaded. Also keeps a running sum of quantity already returned per sale item, which the return
 * service checks before accepting more.
 */
package com.ixrelio.sales;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SaleReturnRepository extends JpaRepository<SaleReturn, Long> {

    /**
     * distinct removes the duplicate SaleReturn rows that the join to items produces; the newest
     * return comes first.
     */
    @Query("select distinct r from SaleReturn r left join fetch r.items i left join fetch i.saleItem si left join fetch si.product where r.sale.id = :saleId order by r.returnDate desc")
    List<SaleReturn> findBySaleIdWithItems(@Param("saleId") Long saleId);

    /**
     * Total quantity already returned against one sale line, across every return.
     * Used to enforce that multiple partial returns cannot exceed what was sold.
     */
    @Query("select coalesce(sum(i.quantity), 0) from SaleReturnItem i where i.saleItem.id = :saleItemId")
    BigDecimal totalReturnedForSaleItem(@Param("saleItemId") Long saleItemId);

    /** Whether a sale has any processed return. */
    @Query("select case when count(r) > 0 then true else false end from SaleReturn r where r.sale.id = :saleId")
    boolean hasReturnsForSale(@Param("saleId") Long saleId);
}
