/*
 * Records employee payments and answers whether an employee has been paid for the current period.
 * recordPayment checks its input and, when asked, books a matching Salaries expense through
 * ExpenseService. It then saves the payment with that expense's id and writes an audit entry under
 * the current username from SecurityUtils. The list methods return payments newest first.
 * isPaidForCurrentPeriod builds on findForEmployee, so it looks at every payment that employee
 * has.
 */
package com.ixrelio.employee;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.core.SecurityUtils;
import com.ixrelio.expense.Expense;
import com.ixrelio.expense.ExpenseService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class EmployeePaymentService {

    private final EmployeePaymentRepository employeePaymentRepository;
    private final EmployeeRepository employeeRepository;
    private final ExpenseService expenseService;
    private final AuditLogService auditLogService;
    private final SecurityUtils securityUtils;

    public EmployeePaymentService(EmployeePaymentRepository employeePaymentRepository,
                                  EmployeeRepository employeeRepository,
                                  ExpenseService expenseService,
                                  AuditLogService auditLogService,
                                  SecurityUtils securityUtils) {
        this.employeePaymentRepository = employeePaymentRepository;
        this.employeeRepository = employeeRepository;
        this.expenseService = expenseService;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
    }

    public List<EmployeePayment> findAll() {
        return employeePaymentRepository.findAllByOrderByPaymentDateDesc();
    }

    public List<EmployeePayment> findForEmployee(Long employeeId) {
        return employeePaymentRepository.findByEmployeeIdOrderByPaymentDateDesc(employeeId);
    }

    /**
     * True if "today" falls within the explicit period range of one of the employee's
     * payments, or if one of the payments was recorded in the current month.
     */
    public boolean isPaidForCurrentPeriod(Long employeeId) {
        // today is read once, so the range check and the month check both use the same date even
        // if midnight passes during the scan.
        LocalDate today = LocalDate.now();
        YearMonth currentMonth = YearMonth.from(today);

        return findForEmployee(employeeId).stream()
                .anyMatch(p -> {
                    // The explicit range counts only when both ends are set, and it is inclusive
                    // at both ends. Example: a payment made last month whose period covers today
                    // returns true here, as does one whose period ends today.
                    if (p.getPeriodStart() != null && p.getPeriodEnd() != null
                            && !today.isBefore(p.getPeriodStart()) && !today.isAfter(p.getPeriodEnd())) {
                        return true;
                    }
                    // Otherwise the month of the payment date decides. A payment dated this month
                    // counts even when its period lies wholly in the past, and a payment with only
                    // one period end set is judged this way. An employee with no payments gives
                    // false.
                    return YearMonth.from(p.getPaymentDate().toLocalDate()).equals(currentMonth);
                });
    }

    /**
     * Records a payment. When {@code createLinkedExpense} is true, a matching Expense is
     * created in category "Salaries" and linked to the payment.
     */
    @Transactional
    public EmployeePayment recordPayment(Long employeeId,
                                         BigDecimal amount,
                                         LocalDate periodStart,
                                         LocalDate periodEnd,
                                         EmployeePayment.PaymentMethod method,
                                         String notes,
                                         boolean createLinkedExpense) {
        // The employee is looked up before any input is checked, so an unknown id fails with
        // "Employee not found" even when the amount is also invalid.
        Employee employee = employeeRepository.findById(employeeId)
                .orElseThrow(() -> new IllegalArgumentException("Employee not found: " + employeeId));

        // compareTo is used instead of equals, so zero at any scale, such as 0.00, is rejected;
        // 0.01 passes.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Payment amount must be greater than zero");
        }
        // The order check applies only when both dates are given, so an open-ended or missing
        // period passes. A start equal to the end is allowed because isAfter is false.
        if (periodStart != null && periodEnd != null && periodStart.isAfter(periodEnd)) {
            throw new IllegalArgumentException("Period start must be before the period end");
        }
        if (method == null) {
            throw new IllegalArgumentException("Payment method is required");
        }

        EmployeePayment payment = new EmployeePayment();
        payment.setEmployee(employee);
        payment.setAmount(amount);
        payment.setPeriodStart(periodStart);
        payment.setPeriodEnd(periodEnd);
        payment.setPaymentMethod(method);
        payment.setNotes(notes);

        // The expense is saved before the payment so that its generated id can be stored on the
        // payment within the same save.
        if (createLinkedExpense) {
            Expense expense = new Expense();
            expense.setCategory("Salaries");
            expense.setAmount(amount);
            expense.setExpenseDate(LocalDate.now());
            expense.setPaymentMethod(method.toExpensePaymentMethod());
            // Example: notes "bonus" give "<name> salary/wage payment - bonus", while null or
            // blank notes leave the suffix off.
            expense.setDescription(employee.getName() + " salary/wage payment"
                    + (notes != null && !notes.isBlank() ? " - " + notes : ""));
            Expense savedExpense = expenseService.save(expense);
            payment.setExpenseId(savedExpense.getId());
        }

        EmployeePayment saved = employeePaymentRepository.save(payment);
        // Logged after the save so that saved.getId() holds the generated id. The expense link
        // appears in the message only when an expense was created.
        auditLogService.log(securityUtils.currentUsername(), "EMPLOYEE_PAYMENT",
                "Recorded payment of " + amount + " to " + employee.getName()
                        + (createLinkedExpense ? " (linked to Expense #" + payment.getExpenseId() + ")" : ""),
                "EmployeePayment", saved.getId());
        return saved;
    }
}
