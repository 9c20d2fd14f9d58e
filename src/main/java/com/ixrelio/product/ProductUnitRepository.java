/*
 * Spring Data finders for product units, per product with or without inactive ones, plus one JPQL
 * query that fetches the active units for a whole list of product ids at once.
 */
package com.ixrelio.product;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProductUnitRepository extends JpaRepository<ProductUnit, Long> {

    /** Active units for a single product. */
    List<ProductUnit> findByProductIdAndActiveTrue(Long productId);

    /** Every unit for a product, active and inactive. */
    List<ProductUnit> findByProductId(Long productId);

    /**
     * Loads the active units for many products in one query.
     */
    @Query("select pu from ProductUnit pu where pu.product.id in :productIds and pu.active = true")
    List<ProductUnit> findActiveByProductIds(@Param("productIds") List<Long> productIds);
}
