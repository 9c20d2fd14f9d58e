/*
 * Spring Data JPA repository for Customer. Derived finders filter by a case-insensitive name
 * substring and by the active flag, each in list and paged form, and three JPQL queries rank or
 * total outstanding balances.
 */
package com.ixrelio.customer;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface CustomerRepository extends JpaRepository<Customer, Long> {
    List<Customer> findByNameContainingIgnoreCase(String name);

    Page<Customer> findByActiveTrue(Pageable pageable);

    Page<Customer> findByNameContainingIgnoreCaseAndActiveTrue(String name, Pageable pageable);

    Page<Customer> findByNameContainingIgnoreCase(String name, Pageable pageable);

    @Query("select c from Customer c where c.currentBalance > 0 order by c.currentBalance desc")
    List<Customer> findAllWithOutstandingBalance();

    /**
     * Same query as findAllWithOutstandingBalance. The Pageable's size sets how many rows are
     * returned, starting from the highest balance.
     */
    @Query("select c from Customer c where c.currentBalance > 0 order by c.currentBalance desc")
    List<Customer> findTopByOutstandingBalance(Pageable pageable);

    /**
     * Sums every customer's balance, active or not. coalesce returns 0 instead of null when there
     * are no rows.
     */
    @Query("select coalesce(sum(c.currentBalance), 0) from Customer c")
    BigDecimal totalOutstandingBalance();

    List<Customer> findByActiveTrue();
    List<Customer> findByNameContainingIgnoreCaseAndActiveTrue(String name);
}
