/*
 * Gives access to InvoiceCounter rows, one per year. The year lookup takes a pessimistic write
 * lock that is held until the caller's transaction ends, so counter increments happen one at a
 * time across connections.
 */
package com.ixrelio.sales;

import jakarta.persistence.LockModeType;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface InvoiceCounterRepository extends JpaRepository<InvoiceCounter, Long> {

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select c from InvoiceCounter c where c.year = :year")
    Optional<InvoiceCounter> findByYear(@Param("year") int year);
}
