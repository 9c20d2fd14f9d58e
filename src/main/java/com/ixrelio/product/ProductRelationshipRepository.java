/*
 * Spring Data repository for product-to-product links, read per product with the related product
 * loaded in the same query.
 */
package com.ixrelio.product;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProductRelationshipRepository extends JpaRepository<ProductRelationship, Long> {

    @Query("select r from ProductRelationship r join fetch r.relatedProduct rp "
            + "where r.product.id = :productId order by r.relationshipType, rp.name")
    List<ProductRelationship> findByProductIdWithRelated(@Param("productId") Long productId);

    boolean existsByProductIdAndRelatedProductIdAndRelationshipType(
            Long productId, Long relatedProductId, ProductRelationship.RelationshipType relationshipType);
}
