/*
 * Loads inventory adjustments newest first, fetching each one's product and performedBy in the
 * same query; the left joins keep adjustments whose performedBy is null. One method returns all
 * adjustments, the other filters them by product id.
 */
package com.ixrelio.inventory;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface InventoryAdjustmentRepository extends JpaRepository<InventoryAdjustment, Long> {

    @Query("select a from InventoryAdjustment a left join fetch a.product left join fetch a.performedBy order by a.adjustmentDate desc")
    List<InventoryAdjustment> findAllWithDetails();

    @Query("select a from InventoryAdjustment a left join fetch a.product left join fetch a.performedBy where a.product.id = :productId order by a.adjustmentDate desc")
    List<InventoryAdjustment> findByProductIdWithDetails(Long productId);
}
