/*
 * Spring Data JPA repository for bundle sale records. Its one query returns records whose sale
 * date falls from start (inclusive) up to end (exclusive), newest first, and loads each record's
 * bundle in the same query.
 */
package com.ixrelio.bundle;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface BundleSaleRecordRepository extends JpaRepository<BundleSaleRecord, Long> {

    /**
     * Bundle sale history for a period, newest first, with the bundle eagerly fetched.
     */
    @Query("select r from BundleSaleRecord r left join fetch r.bundle "
            + "where r.saleDate >= :start and r.saleDate < :end order by r.saleDate desc")
    List<BundleSaleRecord> findWithBundleBySaleDateBetween(@Param("start") LocalDateTime start,
                                                           @Param("end") LocalDateTime end);
}
