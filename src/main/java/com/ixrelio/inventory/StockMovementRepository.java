/*
 * Spring Data access to the stock movement ledger. It serves per-product history, the full feed
 * with products loaded, last-sale dates, and lookup of the lines left behind by one source
 * document.
 */
package com.ixrelio.inventory;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface StockMovementRepository extends JpaRepository<StockMovement, Long> {

    /**
     * Derived query; the product is not fetch-joined here, unlike the full feed below.
     */
    List<StockMovement> findByProductIdOrderByMovementDateDesc(Long productId);

    /**
     * Fetch-joins each movement's product so views can read it without a lazy load per row.
     */
    @Query("select m from StockMovement m left join fetch m.product order by m.movementDate desc")
    List<StockMovement> findAllWithProductOrderByMovementDateDesc();

    /** Most recent SOLD movement per product, returned as [productId, maxMovementDate] pairs. */
    @Query("select m.product.id, max(m.movementDate) from StockMovement m where m.movementType = 'SOLD' group by m.product.id")
    List<Object[]> lastSoldDatePerProduct();

    /** Every ledger line a single source document left behind. */
    List<StockMovement> findByReferenceTypeAndReferenceId(String referenceType, Long referenceId);
}
