/*
 * Spring Data repository for Quotation rows. It supplies the eager listing, version-group lookups
 * and the expiry queries used by the service. The derived methods take their meaning from their
 * names, and the two @Query methods filter on status and expiry date.
 */
package com.ixrelio.quotation;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface QuotationRepository extends JpaRepository<Quotation, Long> {

    /** All quotations, newest first, with items, their products and the customer eagerly fetched. */
    @Query("select distinct q from Quotation q left join fetch q.items i left join fetch i.product left join fetch q.customer order by q.quotationDate desc")
    List<Quotation> findAllWithItemsOrderByQuotationDateDesc();

    /** Revision history for one quotation - every version that shares its group number, in order. */
    List<Quotation> findByQuotationGroupNumberOrderByVersionAsc(String quotationGroupNumber);

    /** The highest version currently in a group. */
    Quotation findFirstByQuotationGroupNumberOrderByVersionDesc(String quotationGroupNumber);

    /**
     * Returns every version of every quotation for the customer, not only the latest version in
     * each group.
     */
    List<Quotation> findByCustomerId(Long customerId);

    List<Quotation> findByStatus(Quotation.Status status);

    /** Quotations still open (SENT or DRAFT) whose expiry date falls between today and the horizon, soonest first. */
    @Query("select q from Quotation q where q.status in ('SENT','DRAFT') and q.expiryDate between :today and :horizon order by q.expiryDate asc")
    List<Quotation> findNearingExpiry(@Param("today") LocalDate today, @Param("horizon") LocalDate horizon);

    /**
     * Only SENT quotations whose expiry date is strictly before today are returned. DRAFT
     * quotations are never picked up, and a quotation expiring today is not yet overdue.
     */
    @Query("select q from Quotation q where q.status = 'SENT' and q.expiryDate < :today")
    List<Quotation> findOverdueForExpiry(@Param("today") LocalDate today);
}
