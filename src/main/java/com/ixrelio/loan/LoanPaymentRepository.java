/*
 * Spring Data JPA repository for LoanPayment rows, listing one loan's payments newest first.
 */
package com.ixrelio.loan;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LoanPaymentRepository extends JpaRepository<LoanPayment, Long> {
    List<LoanPayment> findByLoanIdOrderByPaymentDateDesc(Long loanId);
}
