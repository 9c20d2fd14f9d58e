/*
 * Spring Data JPA repository for bundles, supplying the loaders that BundleService uses for
 * costing and availability. Both fetch-join queries load components and their products in one
 * query. The list query uses distinct so that a bundle with several components appears only once,
 * and the single lookup returns empty for an unknown id. The search method is derived from its
 * name.
 */
package com.ixrelio.bundle;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProductBundleRepository extends JpaRepository<ProductBundle, Long> {

    /** All bundles ordered by name, with their components and products eagerly fetched. */
    @Query("select distinct b from ProductBundle b "
            + "left join fetch b.components c "
            + "left join fetch c.product "
            + "order by b.name")
    List<ProductBundle> findAllWithComponents();

    /** One bundle with components and products eagerly fetched. */
    @Query("select b from ProductBundle b "
            + "left join fetch b.components c "
            + "left join fetch c.product "
            + "where b.id = :id")
    Optional<ProductBundle> findWithComponentsById(@Param("id") Long id);

    /** Search by name or code (case-insensitive). */
    List<ProductBundle> findByNameContainingIgnoreCaseOrCodeContainingIgnoreCase(String nameTerm,
                                                                                 String codeTerm);
}
