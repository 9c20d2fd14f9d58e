/*
 * Manages the business's bank loans: creating and correcting them, recording payments, and
 * answering balance and due-date queries. create and updateFull run validate, then applyFinancials
 * to derive total repayable, installment and outstanding balance, then set dates, save, and post a
 * matching cash/bank entry and an audit record within one transaction. recordPayment lowers the
 * outstanding balance, moves the next due date for regular installments, marks the loan PAID_OFF
 * at zero, and records the payment plus an outgoing cash/bank entry and an audit entry. Whether a
 * loan may still be fully corrected depends only on whether any LoanPayment rows exist for it.
 */
package com.ixrelio.loan;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SecurityUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LoanService {

    private final LoanRepository loanRepository;
    private final LoanPaymentRepository loanPaymentRepository;
    private final CashBankService cashBankService;
    private final AuditLogService auditLogService;
    private final SecurityUtils securityUtils;

    public LoanService(LoanRepository loanRepository,
                       LoanPaymentRepository loanPaymentRepository,
                       CashBankService cashBankService,
                       AuditLogService auditLogService,
                       SecurityUtils securityUtils) {
        this.loanRepository = loanRepository;
        this.loanPaymentRepository = loanPaymentRepository;
        this.cashBankService = cashBankService;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
    }

    public List<Loan> findAll() {
        return loanRepository.findAllByOrderByStartDateDesc();
    }

    /**
     * PageRequest.of takes a zero-based page and throws IllegalArgumentException for a negative
     * page or a size below 1.
     */
    public Page<Loan> findAllPage(int page, int size) {
        return loanRepository.findAllByOrderByStartDateDesc(
                PageRequest.of(page, size));
    }

    public List<Loan> findActive() {
        return loanRepository.findByStatusOrderByNextDueDateAsc(Loan.LoanStatus.ACTIVE);
    }

    public List<Loan> findAllActive() {
        return loanRepository.findByStatusOrderByNextDueDateAsc(Loan.LoanStatus.ACTIVE);
    }

    public List<LoanPayment> paymentsForLoan(Long loanId) {
        return loanPaymentRepository.findByLoanIdOrderByPaymentDateDesc(loanId);
    }

    /**
     * Window runs from today through today plus days, both inclusive, using the system clock; days
     * 0 returns only loans due today.
     */
    public List<Loan> loansDueWithin(int days) {
        return loanRepository.findDueWithin(LocalDate.now(), LocalDate.now().plusDays(days));
    }

    public BigDecimal totalOutstandingBalance() {
        return loanRepository.totalOutstandingBalance();
    }

    public long countActiveLoans() {
        return loanRepository.countByStatus(Loan.LoanStatus.ACTIVE);
    }

    /** True while no payments have been recorded against the given loan yet. */
    public boolean isFullyEditable(Long loanId) {
        // Editability depends only on whether payment rows exist, not on the loan's status or
        // balance.
        return loanPaymentRepository.findByLoanIdOrderByPaymentDateDesc(loanId).isEmpty();
    }

    /**
     * Simple (non-compounding) interest:
     * total repayable = principal + (principal x rate% x term/12).
     */
    public BigDecimal computeTotalRepayable(BigDecimal principal, BigDecimal annualRatePercent, int termMonths) {
        // Example: principal 10000, rate 12, term 18 gives rateFraction 0.120000, termInYears
        // 1.500000 and interest 1800.00, so 11800.00. The six-place rounding of the term matters
        // for odd terms: 7 months becomes 0.583333, giving 699.9996, which rounds to 700.00.
        BigDecimal rateFraction = annualRatePercent.divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP);
        BigDecimal termInYears = BigDecimal.valueOf(termMonths)
                .divide(BigDecimal.valueOf(12), 6, RoundingMode.HALF_UP);
        BigDecimal interest = principal.multiply(rateFraction).multiply(termInYears).setScale(2, RoundingMode.HALF_UP);
        return principal.add(interest);
    }

    @Transactional
    public Loan create(Loan loan) {
        // validate runs first so missing fields fail with a clear message before applyFinancials,
        // which overwrites installmentAmount for interest-bearing loans.
        validate(loan);
        applyFinancials(loan);
        loan.setStatus(Loan.LoanStatus.ACTIVE);
        // The maturity date is derived only when none was supplied and a term is known.
        if (loan.getMaturityDate() == null && loan.getLoanTermMonths() != null) {
            loan.setMaturityDate(loan.getStartDate().plusMonths(loan.getLoanTermMonths()));
        }
        // The first installment falls one payment-frequency step after the start date, not on it.
        loan.setNextDueDate(loan.getPaymentFrequency().advance(loan.getStartDate()));

        // Saved first so the generated id can tag the cash/bank entry; the disbursement adds the
        // principal, not the total repayable, to the chosen account.
        Loan saved = loanRepository.save(loan);
        cashBankService.recordIn(saved.getDisbursementAccount(), saved.getPrincipalAmount(),
                "LOAN_DISBURSEMENT", saved.getId(), "Loan disbursement - " + saved.getLoanNumber());
        auditLogService.log(securityUtils.currentUsername(), "LOAN_CREATE",
                "Created loan " + saved.getLoanNumber() + " from " + saved.getBankName()
                        + " principal: " + saved.getPrincipalAmount()
                        + (saved.hasInterestSchedule() ? ", total repayable: " + saved.getTotalRepayableAmount() : ""),
                "Loan", saved.getId());
        return saved;
    }

    /**
     * Correct a loan that was set up wrongly, e.g. wrong bank or loan number.
     * Only allowed while no payments have been recorded against it yet.
     */
    @Transactional
    public Loan updateFull(Long loanId, Loan changes) {
        Loan loan = get(loanId);
        // Checked before validation, so a loan with any payment is refused whatever the changes
        // contain.
        if (!isFullyEditable(loanId)) {
            throw new IllegalStateException(
                    "This loan already has payments recorded against it, so its principal, loan number, frequency, "
                            + "interest rate, installment amount, and disbursement account can no longer be changed. "
                            + "Only bank, account number, maturity date, and notes can still be edited.");
        }
        validate(changes);

        // validate has already rejected null or blank bank names and loan numbers, so trim cannot
        // hit null here.
        loan.setBankName(changes.getBankName().trim());
        loan.setAccountNumber(changes.getAccountNumber());
        loan.setLoanNumber(changes.getLoanNumber().trim());
        loan.setPrincipalAmount(changes.getPrincipalAmount());
        loan.setInterestRate(changes.getInterestRate());
        loan.setLoanTermMonths(changes.getLoanTermMonths());
        loan.setPaymentFrequency(changes.getPaymentFrequency());
        loan.setInstallmentAmount(changes.getInstallmentAmount());
        loan.setStartDate(changes.getStartDate());
        loan.setNotes(changes.getNotes());
        loan.setDisbursementAccount(changes.getDisbursementAccount());
        applyFinancials(loan);
        // An explicit maturity date wins; otherwise start plus term; otherwise null, so clearing
        // the term also clears a derived maturity.
        loan.setMaturityDate(changes.getMaturityDate() != null ? changes.getMaturityDate()
                : (loan.getLoanTermMonths() != null ? loan.getStartDate().plusMonths(loan.getLoanTermMonths()) : null));
        // Recomputed from the new start date; this point is reached only when no payment has yet
        // moved the due date.
        loan.setNextDueDate(loan.getPaymentFrequency().advance(loan.getStartDate()));

        Loan saved = loanRepository.save(loan);
        // The old LOAN_DISBURSEMENT row is reversed and posted afresh, so it follows a corrected
        // principal or account.
        cashBankService.reverseTransactionsFor("LOAN_DISBURSEMENT", saved.getId());
        cashBankService.recordIn(saved.getDisbursementAccount(), saved.getPrincipalAmount(),
                "LOAN_DISBURSEMENT", saved.getId(), "Loan disbursement - " + saved.getLoanNumber());

        auditLogService.log(securityUtils.currentUsername(), "LOAN_UPDATE",
                "Corrected loan " + saved.getLoanNumber() + " from " + saved.getBankName()
                        + " principal: " + saved.getPrincipalAmount()
                        + (saved.hasInterestSchedule() ? ", total repayable: " + saved.getTotalRepayableAmount() : ""),
                "Loan", saved.getId());
        return saved;
    }

    /** Computes total repayable + installment and seeds the outstanding balance accordingly. */
    private void applyFinancials(Loan loan) {
        // With a positive rate, the installment is the total repayable split evenly over the
        // installments the payment frequency fits in the term, rounded to cents; for example
        // 11800.00 / 18 monthly installments gives 655.56. The balance starts at the full total,
        // interest included.
        if (loan.getInterestRate() != null && loan.getInterestRate().compareTo(BigDecimal.ZERO) > 0) {
            if (loan.getLoanTermMonths() == null || loan.getLoanTermMonths() <= 0) {
                throw new IllegalArgumentException("Loan term (months) is required to calculate interest and the installment.");
            }
            BigDecimal totalRepayable = computeTotalRepayable(loan.getPrincipalAmount(), loan.getInterestRate(), loan.getLoanTermMonths());
            int installments = loan.getPaymentFrequency().installmentsIn(loan.getStartDate(), loan.getLoanTermMonths());
            BigDecimal installment = totalRepayable.divide(BigDecimal.valueOf(installments), 2, RoundingMode.HALF_UP);
            loan.setTotalRepayableAmount(totalRepayable);
            loan.setInstallmentAmount(installment);
            loan.setOutstandingBalance(totalRepayable);
        } else {
            // Interest-free loans keep the installment the caller supplied and owe just the
            // principal.
            loan.setTotalRepayableAmount(null);
            loan.setOutstandingBalance(loan.getPrincipalAmount());
        }
    }

    @Transactional
    public Loan updateDetails(Long loanId, String bankName, String accountNumber,
                              BigDecimal interestRate, LocalDate maturityDate, String notes) {
        Loan loan = get(loanId);
        if (bankName == null || bankName.isBlank()) {
            throw new IllegalArgumentException("Bank name is required");
        }
        loan.setBankName(bankName.trim());
        loan.setAccountNumber(accountNumber);
        loan.setInterestRate(interestRate);
        loan.setMaturityDate(maturityDate);
        loan.setNotes(notes);
        Loan saved = loanRepository.save(loan);
        auditLogService.log(securityUtils.currentUsername(), "LOAN_UPDATE",
                "Updated details of loan " + saved.getLoanNumber() + " (bank: " + saved.getBankName() + ")",
                "Loan", saved.getId());
        return saved;
    }

    @Transactional
    public void setStatus(Long loanId, Loan.LoanStatus status) {
        Loan loan = get(loanId);
        loan.setStatus(status);
        Loan saved = loanRepository.save(loan);
        auditLogService.log(securityUtils.currentUsername(), "LOAN_STATUS_CHANGE",
                "Changed status of loan " + saved.getLoanNumber() + " to " + status,
                "Loan", saved.getId());
    }

    /**
     * Record a loan payment and (optionally) advance the next due date.
     *
     * @param extraPayment when {@code false} the payment is a regular installment and
     *                     {@code nextDueDate} is advanced by the payment frequency; an extra
     *                     payment leaves the schedule unchanged.
     */
    @Transactional
    public LoanPayment recordPayment(Long loanId, BigDecimal amount, boolean extraPayment, String notes,
                                   CashBankTransaction.AccountType paidFrom) {
        Loan loan = get(loanId);
        if (!loan.isActive()) {
            throw new IllegalStateException("This loan is " + loan.getStatus() + " and can no longer take payments.");
        }
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Payment amount must be greater than zero");
        }
        // Overpayment clamps the balance to zero. For example, a balance of 500 paid with 650
        // becomes 0 and the loan PAID_OFF, yet the payment and the cash/bank entry both record the
        // full 650.
        BigDecimal newBalance = loan.getOutstandingBalance().subtract(amount);
        if (newBalance.compareTo(BigDecimal.ZERO) < 0) {
            newBalance = BigDecimal.ZERO;
        }
        loan.setOutstandingBalance(newBalance);
        if (!extraPayment) {
            // A regular installment advances from the current due date, or from today when none is
            // set; an extra payment leaves the schedule alone.
            LocalDate anchor = loan.getNextDueDate() != null ? loan.getNextDueDate() : LocalDate.now();
            loan.setNextDueDate(loan.getPaymentFrequency().advance(anchor));
        }
        // Any payment that reaches exactly zero, including through the clamp, closes the loan.
        if (newBalance.compareTo(BigDecimal.ZERO) == 0) {
            loan.setStatus(Loan.LoanStatus.PAID_OFF);
        }
        // The loan is saved before the payment row that references it.
        loanRepository.save(loan);

        LoanPayment payment = new LoanPayment();
        payment.setLoan(loan);
        payment.setAmount(amount);
        payment.setExtraPayment(extraPayment);
        payment.setNotes(notes);
        LoanPayment saved = loanPaymentRepository.save(payment);
        // The payment is recorded as cash leaving the paying account (cash by default).
        cashBankService.recordOut(paidFrom != null ? paidFrom : CashBankTransaction.AccountType.CASH,
                amount, "LOAN_PAYMENT", loanId,
                (extraPayment ? "Extra payment" : "Installment")
                        + " - " + loan.getBankName() + " loan " + loan.getLoanNumber()
                        + (notes != null && !notes.isBlank() ? " (" + notes + ")" : ""));

        // The audit entry points at the new payment row, whose id exists only after the save
        // above.
        auditLogService.log(securityUtils.currentUsername(), "LOAN_PAYMENT",
                (extraPayment ? "Extra payment" : "Installment") + " of " + amount
                        + " on loan " + loan.getLoanNumber()
                        + " (new balance: " + newBalance + ")",
                "LoanPayment", saved.getId());
        return saved;
    }

    private Loan get(Long id) {
        // An unknown id surfaces as IllegalArgumentException carrying that id.
        return loanRepository.findById(id).orElseThrow(() -> new IllegalArgumentException("Loan not found: " + id));
    }

    /**
     * Checks run in this order, so the caller sees the first failing rule only. Interest-bearing
     * loans need a positive term, while interest-free loans need a positive installment. A
     * maturity date equal to the start date passes, because only a date strictly before it is
     * rejected.
     */
    private void validate(Loan loan) {
        if (loan.getBankName() == null || loan.getBankName().isBlank()) {
            throw new IllegalArgumentException("Bank name is required");
        }
        if (loan.getLoanNumber() == null || loan.getLoanNumber().isBlank()) {
            throw new IllegalArgumentException("Loan number is required");
        }
        if (loan.getPrincipalAmount() == null || loan.getPrincipalAmount().compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Principal amount must be greater than zero");
        }
        boolean hasInterest = loan.getInterestRate() != null && loan.getInterestRate().compareTo(BigDecimal.ZERO) > 0;
        if (hasInterest) {
            // installmentAmount is computed in applyFinancials() once term + rate are known.
            if (loan.getLoanTermMonths() == null || loan.getLoanTermMonths() <= 0) {
                throw new IllegalArgumentException("Loan term (months) is required when an interest rate is set");
            }
        } else if (loan.getInstallmentAmount() == null || loan.getInstallmentAmount().compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Installment amount must be greater than zero");
        }
        if (loan.getPaymentFrequency() == null) {
            throw new IllegalArgumentException("Payment frequency is required");
        }
        if (loan.getStartDate() == null) {
            throw new IllegalArgumentException("Start date is required");
        }
        if (loan.getMaturityDate() != null && loan.getMaturityDate().isBefore(loan.getStartDate())) {
            throw new IllegalArgumentException("Maturity date must be after the start date");
        }
        if (loan.getDisbursementAccount() == null) {
            throw new IllegalArgumentException("Disbursement account is required");
        }
    }
}
