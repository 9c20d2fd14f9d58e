/*
 * Spring Data repository for product gallery images: a product's images in gallery order, and the
 * default images of many products in one query.
 */
package com.ixrelio.product;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProductImageRepository extends JpaRepository<ProductImage, Long> {

    List<ProductImage> findByProductIdOrderBySortOrderAscIdAsc(Long productId);

    /** Every image of the listed products, each product's default first, then in gallery order. */
    @Query("select i from ProductImage i where i.product.id in :productIds "
            + "order by i.product.id, i.defaultImage desc, i.sortOrder asc, i.id asc")
    List<ProductImage> findByProductIdsDefaultFirst(@Param("productIds") List<Long> productIds);
}
