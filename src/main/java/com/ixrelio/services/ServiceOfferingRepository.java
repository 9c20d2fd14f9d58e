/*
 * Spring Data repository for ServiceOffering. Its JPQL queries fetch-join collections in a single
 * round trip, so list and edit screens can read rates and details without further lazy loads. The
 * derived methods provide the case-insensitive code lookups used for uniqueness checks.
 */
package com.ixrelio.services;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ServiceOfferingRepository extends JpaRepository<ServiceOffering, Long> {

    /**
     * Catalogue list rows: the service header plus its rates, fetch-joined in one query.
     * {@code distinct} de-duplicates the join.
     */
    @Query("select distinct s from ServiceOffering s left join fetch s.rates order by s.name")
    List<ServiceOffering> findAllWithRates();

    /** Active services only. */
    @Query("select distinct s from ServiceOffering s left join fetch s.rates where s.active = true order by s.name")
    List<ServiceOffering> findActiveWithRates();

    /**
     * The term is matched as a case-insensitive substring of name, code or category; coalesce lets
     * services with no category still match on name or code. A % or _ in the term acts as a LIKE
     * wildcard.
     */
    @Query("select distinct s from ServiceOffering s left join fetch s.rates " +
            "where lower(s.name) like lower(concat('%', :term, '%')) " +
            "or lower(s.code) like lower(concat('%', :term, '%')) " +
            "or lower(coalesce(s.category, '')) like lower(concat('%', :term, '%')) " +
            "order by s.name")
    List<ServiceOffering> searchWithRates(@Param("term") String term);

    /** Full cost-structure fetch: the offering plus every managed collection. */
    @Query("select distinct s from ServiceOffering s "
            + "left join fetch s.rates "
            + "left join fetch s.parameters "
            + "left join fetch s.materials m "
            + "left join fetch m.product "
            + "left join fetch s.staff "
            + "where s.id = :id")
    Optional<ServiceOffering> findWithDetailsById(@Param("id") Long id);

    /**
     * validateHeader uses this to detect a duplicate code held by another service.
     */
    Optional<ServiceOffering> findByCodeIgnoreCase(String code);

    /**
     * Drives the probing loop in generateUniqueCode.
     */
    boolean existsByCodeIgnoreCase(String code);
}
