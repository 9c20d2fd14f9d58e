/*
 * Spring Data repository for product tags, with a case-insensitive name lookup, a list sorted by
 * name, and a JPQL join that returns only the tag ids linked to one product.
 */
package com.ixrelio.product;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProductTagRepository extends JpaRepository<ProductTag, Long> {
    Optional<ProductTag> findByNameIgnoreCase(String name);
    List<ProductTag> findAllByOrderByNameAsc();

    /** Tag IDs of a product, queried without loading the tags collection on Product itself. */
    @Query("select t.id from Product p join p.tags t where p.id = :productId")
    List<Long> findTagIdsByProductId(@Param("productId") Long productId);
}
