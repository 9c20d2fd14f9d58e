/*
 * Spring Data queries over purchase batches. They serve FIFO consumption, per-product and
 * per-supplier history, and cost and quantity totals.
 */
package com.ixrelio.inventory;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PurchaseBatchRepository extends JpaRepository<PurchaseBatch, Long> {

    /**
     * Returns only batches with stock left, oldest first. The id breaks ties between batches with
     * the same timestamp, so the consume order is fully determined.
     */
    @Query("select b from PurchaseBatch b where b.product.id = :productId and b.remainingQuantity > 0 order by b.batchDate asc, b.id asc")
    List<PurchaseBatch> findConsumableForProductOrderByDateAsc(@Param("productId") Long productId);

    /**
     * Includes exhausted batches and fetches the supplier in the same query.
     */
    @Query("select b from PurchaseBatch b left join fetch b.supplier where b.product.id = :productId order by b.batchDate desc")
    List<PurchaseBatch> findByProductIdOrderByBatchDateDesc(@Param("productId") Long productId);

    /**
     * Covers every batch, exhausted or not; with no batches for the product, max yields null.
     */
    @Query("select max(b.unitCost) from PurchaseBatch b where b.product.id = :productId")
    BigDecimal maxUnitCostForProduct(@Param("productId") Long productId);

    /**
     * coalesce turns the empty case into 0, so callers get zero rather than null for a product
     * with no batches.
     */
    @Query("select coalesce(sum(b.remainingQuantity), 0) from PurchaseBatch b where b.product.id = :productId")
    BigDecimal totalRemainingForProduct(@Param("productId") Long productId);

    /** Batches derived from a single purchase document. */
    List<PurchaseBatch> findByPurchaseId(Long purchaseId);

    /** All batches received from one supplier, across every product, newest first. */
    @Query("select b from PurchaseBatch b left join fetch b.product p left join fetch b.supplier s where s.id = :supplierId order by b.batchDate desc")
    List<PurchaseBatch> findBySupplierId(@Param("supplierId") Long supplierId);
}
