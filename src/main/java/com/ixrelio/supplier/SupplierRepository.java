/*
 * Spring Data repository for Supplier rows. It offers case-insensitive name substring searches,
 * optionally limited to active rows, and a JPQL total of all current balances.
 */
package com.ixrelio.supplier;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface SupplierRepository extends JpaRepository<Supplier, Long> {
    List<Supplier> findByNameContainingIgnoreCase(String q);

    // Find suppliers by active flag
    List<Supplier> findByActiveTrue();
    List<Supplier> findByNameContainingIgnoreCaseAndActiveTrue(String q);

    /**
     * coalesce turns the null sum of an empty table into 0. Inactive suppliers are summed too.
     */
    @Query("select coalesce(sum(s.currentBalance), 0) from Supplier s")
    BigDecimal totalOutstandingBalance();
}
