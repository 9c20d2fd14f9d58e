/*
 * Spring Data repository for product storage locations: a product's locations with the primary one
 * first, the primary locations of many products at once, every location in a zone, and the
 * products stored in a zone.
 */
package com.ixrelio.product;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProductLocationRepository extends JpaRepository<ProductLocation, Long> {

    List<ProductLocation> findByProductIdOrderByPrimaryLocationDescIdAsc(Long productId);

    @Query("select l from ProductLocation l where l.product.id in :productIds and l.primaryLocation = true")
    List<ProductLocation> findPrimaryByProductIds(@Param("productIds") List<Long> productIds);

    List<ProductLocation> findByZoneId(Long zoneId);

    @Query("select distinct p from ProductLocation l join l.product p where l.zone.id = :zoneId")
    List<Product> findProductsInZone(@Param("zoneId") Long zoneId);
}
