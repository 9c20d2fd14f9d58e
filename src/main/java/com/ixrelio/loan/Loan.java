/*
 * A loan the business took from a bank. The principal was paid into disbursementAccount when the
 * loan was created; outstandingBalance starts at what must be repaid (the principal, or the total
 * repayable with simple interest when a rate is set) and drops with each payment. nextDueDate
 * moves one payment-frequency step after each regular installment. Status and the two enums are
 * stored by name, because the repository queries compare status with the literal 'ACTIVE'.
 */
package com.ixrelio.loan;

import com.ixrelio.cashbank.CashBankTransaction;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;

@Entity
@Table(name = "loans")
public class Loan {

    public enum LoanStatus { ACTIVE, PAID_OFF, DEFAULTED, CLOSED }

    /** How often an installment falls due; advance gives the due date one step later. */
    public enum PaymentFrequency {
        WEEKLY {
            @Override
            public LocalDate advance(LocalDate from) { return from.plusWeeks(1); }
        },
        MONTHLY {
            @Override
            public LocalDate advance(LocalDate from) { return from.plusMonths(1); }
        },
        QUARTERLY {
            @Override
            public LocalDate advance(LocalDate from) { return from.plusMonths(3); }
        };

        /** The due date one period after {@code from}, e.g. MONTHLY: 31 Jan gives 28/29 Feb. */
        public abstract LocalDate advance(LocalDate from);

        /**
         * How many installments fall due in a term of {@code termMonths} from {@code start}, the
         * first one period after it and the last on or before the term's end; at least one. For
         * a 12-month term: MONTHLY 12, QUARTERLY 4, WEEKLY 52.
         */
        public int installmentsIn(LocalDate start, int termMonths) {
            int count = 0;
            for (LocalDate due = advance(start); !due.isAfter(start.plusMonths(termMonths)); due = advance(due)) {
                count++;
            }
            return Math.max(count, 1);
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String bankName;

    /** Optional loan account number at the bank. */
    private String accountNumber;

    @Column(nullable = false, length = 100)
    private String loanNumber;

    @Column(nullable = false, precision = 19, scale = 2)
    private BigDecimal principalAmount;

    /** Annual simple-interest rate in percent; null or zero for an interest-free loan. */
    @Column(precision = 9, scale = 4)
    private BigDecimal interestRate;

    /** Term in months; required when an interest rate is set. */
    private Integer loanTermMonths;

    /** Principal plus interest; null for interest-free loans. */
    @Column(precision = 19, scale = 2)
    private BigDecimal totalRepayableAmount;

    @Column(precision = 19, scale = 2)
    private BigDecimal installmentAmount;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private PaymentFrequency paymentFrequency = PaymentFrequency.MONTHLY;

    @Column(nullable = false, precision = 19, scale = 2)
    private BigDecimal outstandingBalance = BigDecimal.ZERO;

    @Column(nullable = false)
    private LocalDate startDate;

    private LocalDate maturityDate;

    private LocalDate nextDueDate;

    /** The money account the principal was paid into. */
    @Enumerated(EnumType.STRING)
    @Column(length = 20)
    private CashBankTransaction.AccountType disbursementAccount;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private LoanStatus status = LoanStatus.ACTIVE;

    @Column(length = 2000)
    private String notes;

    /** Only an ACTIVE loan takes payments and shows a next due date. */
    public boolean isActive() {
        return status == LoanStatus.ACTIVE;
    }

    /** True when a positive rate gave the loan a computed total repayable. */
    public boolean hasInterestSchedule() {
        return interestRate != null && interestRate.compareTo(BigDecimal.ZERO) > 0
                && totalRepayableAmount != null;
    }

    public Long getId() { return id; }

    public String getBankName() { return bankName; }
    public void setBankName(String bankName) { this.bankName = bankName; }

    public String getAccountNumber() { return accountNumber; }
    public void setAccountNumber(String accountNumber) { this.accountNumber = accountNumber; }

    public String getLoanNumber() { return loanNumber; }
    public void setLoanNumber(String loanNumber) { this.loanNumber = loanNumber; }

    public BigDecimal getPrincipalAmount() { return principalAmount; }
    public void setPrincipalAmount(BigDecimal principalAmount) { this.principalAmount = principalAmount; }

    public BigDecimal getInterestRate() { return interestRate; }
    public void setInterestRate(BigDecimal interestRate) { this.interestRate = interestRate; }

    public Integer getLoanTermMonths() { return loanTermMonths; }
    public void setLoanTermMonths(Integer loanTermMonths) { this.loanTermMonths = loanTermMonths; }

    public BigDecimal getTotalRepayableAmount() { return totalRepayableAmount; }
    public void setTotalRepayableAmount(BigDecimal totalRepayableAmount) { this.totalRepayableAmount = totalRepayableAmount; }

    public BigDecimal getInstallmentAmount() { return installmentAmount; }
    public void setInstallmentAmount(BigDecimal installmentAmount) { this.installmentAmount = installmentAmount; }

    public PaymentFrequency getPaymentFrequency() { return paymentFrequency; }
    public void setPaymentFrequency(PaymentFrequency paymentFrequency) { this.paymentFrequency = paymentFrequency; }

    public BigDecimal getOutstandingBalance() { return outstandingBalance; }
    public void setOutstandingBalance(BigDecimal outstandingBalance) { this.outstandingBalance = outstandingBalance; }

    public LocalDate getStartDate() { return startDate; }
    public void setStartDate(LocalDate startDate) { this.startDate = startDate; }

    public LocalDate getMaturityDate() { return maturityDate; }
    public void setMaturityDate(LocalDate maturityDate) { this.maturityDate = maturityDate; }

    public LocalDate getNextDueDate() { return nextDueDate; }
    public void setNextDueDate(LocalDate nextDueDate) { this.nextDueDate = nextDueDate; }

    public CashBankTransaction.AccountType getDisbursementAccount() { return disbursementAccount; }
    public void setDisbursementAccount(CashBankTransaction.AccountType disbursementAccount) { this.disbursementAccount = disbursementAccount; }

    public LoanStatus getStatus() { return status; }
    public void setStatus(LoanStatus status) { this.status = status; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
