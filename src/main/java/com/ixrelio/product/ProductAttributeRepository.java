/*
 * Spring Data repository for product attributes, read per product in the order they were entered.
 */
package com.ixrelio.product;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProductAttributeRepository extends JpaRepository<ProductAttribute, Long> {

    List<ProductAttribute> findByProductIdOrderBySortOrderAscIdAsc(Long productId);
}
