/*
 * One payment of salary or wages to an employee, optionally for a stated period. When the payment
 * was booked as an expense too, expenseId holds that Expense's id (the expense is what reaches
 * the cash book).
 */
package com.ixrelio.employee;

import com.ixrelio.expense.Expense;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

@Entity
@Table(name = "employee_payments")
public class EmployeePayment {

    /** The same three ways to pay as an expense, which a linked expense takes over. */
    public enum PaymentMethod {
        CASH, BANK, MOBILE_MONEY;

        public Expense.PaymentMethod toExpensePaymentMethod() {
            return switch (this) {
                case CASH -> Expense.PaymentMethod.CASH;
                case BANK -> Expense.PaymentMethod.BANK;
                case MOBILE_MONEY -> Expense.PaymentMethod.MOBILE_MONEY;
            };
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** The repository's findByEmployeeId... matches on this link's id. */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "employee_id")
    private Employee employee;

    @Column(nullable = false, precision = 19, scale = 2)
    private BigDecimal amount;

    /** Optional period the payment covers, both ends inclusive. */
    private LocalDate periodStart;

    private LocalDate periodEnd;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private PaymentMethod paymentMethod;

    @Column(length = 1000)
    private String notes;

    /** Id of the Salaries expense booked with this payment, or null. */
    private Long expenseId;

    /** Set when the row is built. */
    @Column(nullable = false)
    private LocalDateTime paymentDate = LocalDateTime.now();

    public Long getId() { return id; }

    public Employee getEmployee() { return employee; }
    public void setEmployee(Employee employee) { this.employee = employee; }

    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }

    public LocalDate getPeriodStart() { return periodStart; }
    public void setPeriodStart(LocalDate periodStart) { this.periodStart = periodStart; }

    public LocalDate getPeriodEnd() { return periodEnd; }
    public void setPeriodEnd(LocalDate periodEnd) { this.periodEnd = periodEnd; }

    public PaymentMethod getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(PaymentMethod paymentMethod) { this.paymentMethod = paymentMethod; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public Long getExpenseId() { return expenseId; }
    public void setExpenseId(Long expenseId) { this.expenseId = expenseId; }

    public LocalDateTime getPaymentDate() { return paymentDate; }
}
