/*
 * Spring Data repository for EmployeePayment records, giving newest-first lists of all payments or
 * of one employee's payments.
 */
package com.ixrelio.employee;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface EmployeePaymentRepository extends JpaRepository<EmployeePayment, Long> {
    List<EmployeePayment> findByEmployeeIdOrderByPaymentDateDesc(Long employeeId);
    List<EmployeePayment> findAllByOrderByPaymentDateDesc();
}
