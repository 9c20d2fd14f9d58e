/*
 * One repayment made on a loan. A regular installment moved the loan's next due date on; an extra
 * payment left the schedule alone. The money itself is in the cash book as a LOAN_PAYMENT row.
 */
package com.ixrelio.loan;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

@Entity
@Table(name = "loan_payments")
public class LoanPayment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** The repository's findByLoanId... matches on this link's id. */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "loan_id")
    private Loan loan;

    @Column(nullable = false, precision = 19, scale = 2)
    private BigDecimal amount;

    /** False for a regular installment, true for a payment outside the schedule. */
    @Column(nullable = false)
    private boolean extraPayment;

    @Column(length = 1000)
    private String notes;

    /** Set when the row is built. */
    @Column(nullable = false)
    private LocalDateTime paymentDate = LocalDateTime.now();

    public Long getId() { return id; }

    public Loan getLoan() { return loan; }
    public void setLoan(Loan loan) { this.loan = loan; }

    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }

    public boolean isExtraPayment() { return extraPayment; }
    public void setExtraPayment(boolean extraPayment) { this.extraPayment = extraPayment; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public LocalDateTime getPaymentDate() { return paymentDate; }
}
