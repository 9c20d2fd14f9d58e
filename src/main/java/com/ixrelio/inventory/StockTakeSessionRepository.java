/*
 * Loads stock take sessions together with their lines, each line's product and the users involved,
 * in a single query. Views and the service can then walk a session's lines without extra lazy
 * loads.
 */
package com.ixrelio.inventory;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface StockTakeSessionRepository extends JpaRepository<StockTakeSession, Long> {

    /**
     * distinct collapses the duplicate session rows that the join fetch of lines would otherwise
     * return, one per line.
     */
    @Query("select distinct s from StockTakeSession s left join fetch s.lines l left join fetch l.product left join fetch s.startedBy order by s.startedAt desc")
    List<StockTakeSession> findAllWithLines();

    /**
     * Also fetches approvedBy, which the list query leaves unfetched.
     */
    @Query("select s from StockTakeSession s left join fetch s.lines l left join fetch l.product left join fetch s.startedBy left join fetch s.approvedBy where s.id = :id")
    Optional<StockTakeSession> findWithLinesById(@Param("id") Long id);
}
