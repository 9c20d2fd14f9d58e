/*
 * Exercises LoanService end to end against the application's Spring context, reading results back
 * through LoanRepository and the cash/bank ledger. Each test builds an unsaved Loan with the loan
 * helper, passes it to create, and then checks the derived totals, installment, balance and dates.
 * Some tests go on to correct the loan with updateFull, record payments and close it. Ledger
 * entries are looked up by source type ("LOAN_DISBURSEMENT", "LOAN_PAYMENT") and the loan id, so
 * the test can see how each service call moved money.
 */
package com.ixrelio.loan;

import com.ixrelio.EbosApplication;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.cashbank.CashBankTransaction.AccountType;
import com.ixrelio.cashbank.CashBankTransactionRepository;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import java.math.BigDecimal;
import java.time.LocalDate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class LoanServiceTest {

    @Autowired LoanService loanService;
    @Autowired LoanRepository loanRepository;
    /**
     * Ledger entries are matched to a loan only through their source type string and the loan id,
     * not through a direct link.
     */
    @Autowired CashBankTransactionRepository ledger;

    /**
     * Builds an unsaved Loan from strings so tests can write amounts as literals; a null string
     * leaves that amount null, which create treats as an absent rate, term or installment.
     * Frequency is always MONTHLY here, so callers that need another one must set it afterwards.
     */
    private static Loan loan(String bank, String number, String principal, String rate, Integer term, String installment,
                             LocalDate start, AccountType account) {
        Loan l = new Loan();
        l.setBankName(bank);
        l.setLoanNumber(number);
        l.setPrincipalAmount(principal == null ? null : new BigDecimal(principal));
        l.setInterestRate(rate == null ? null : new BigDecimal(rate));
        l.setLoanTermMonths(term);
        l.setInstallmentAmount(installment == null ? null : new BigDecimal(installment));
        l.setPaymentFrequency(Loan.PaymentFrequency.MONTHLY);
        l.setStartDate(start);
        l.setDisbursementAccount(account);
        return l;
    }

    @Test
    void aLoanIsDisbursedCorrectedPaidDownAndClosedWithItsScheduleFollowing() {
        // nanoTime gives each run a loan number that an earlier run is unlikely to hold.
        String number = "LN-" + System.nanoTime();
        // Puts the first due date (start plus one month) about two days after today, which places
        // it inside the seven-day window checked below.
        LocalDate start = LocalDate.now().minusMonths(1).plusDays(2);
        Loan created = loanService.create(loan("Alpha Bank", number, "10000", "12", 18, null, start, AccountType.CASH));

        // The asserted total matches 10000 at 12 over 18 months: 10000 × 0.12 × 18/12 = 1800
        // interest, so 11800.
        assertThat(created.getTotalRepayableAmount()).isEqualByComparingTo("11800");
        // 11800 / 18 = 655.555…, which is asserted at two decimals as 655.56.
        assertThat(created.getInstallmentAmount()).isEqualByComparingTo("655.56");
        assertThat(created.getOutstandingBalance()).isEqualByComparingTo("11800");
        assertThat(created.getNextDueDate()).isEqualTo(start.plusMonths(1));
        assertThat(created.getMaturityDate()).isEqualTo(start.plusMonths(18));
        assertThat(loanService.loansDueWithin(7)).extracting(Loan::getId).contains(created.getId());

        // Corrected before any payment: the disbursement moves to the bank account.
        Loan corrected = loanService.updateFull(created.getId(),
                loan("Alpha Bank Ltd", number, "10000", "12", 18, null, start, AccountType.BANK));
        assertThat(corrected.getBankName()).isEqualTo("Alpha Bank Ltd");
        // singleElement shows that the correction rewrote the one disbursement entry, moving it to
        // BANK, instead of adding a second one.
        assertThat(ledger.findBySourceTypeAndSourceIdOrderByTransactionDateDesc("LOAN_DISBURSEMENT", created.getId()))
                .singleElement().satisfies(tx -> {
                    assertThat(tx.getAccountType()).isEqualTo(AccountType.BANK);
                    assertThat(tx.getDirection()).isEqualTo(CashBankTransaction.Direction.IN);
                    assertThat(tx.getAmount()).isEqualByComparingTo("10000");
                });

        loanService.recordPayment(created.getId(), new BigDecimal("655.56"), false, "first", AccountType.BANK);
        // This payment passes no note and no account; the ledger check below shows its entry lands
        // in CASH.
        loanService.recordPayment(created.getId(), new BigDecimal("1000"), true, null, null);
        Loan afterTwo = loanRepository.findById(created.getId()).orElseThrow();
        // 11800 − 655.56 − 1000 = 10144.44.
        assertThat(afterTwo.getOutstandingBalance()).isEqualByComparingTo("10144.44");
        assertThat(afterTwo.getNextDueDate()).isEqualTo(start.plusMonths(2));
        assertThat(loanService.paymentsForLoan(created.getId())).extracting(LoanPayment::getAmount)
                .usingElementComparator(BigDecimal::compareTo)
                .containsExactlyInAnyOrder(new BigDecimal("655.56"), new BigDecimal("1000"));
        assertThat(ledger.findBySourceTypeAndSourceIdOrderByTransactionDateDesc("LOAN_PAYMENT", created.getId()))
                .extracting(CashBankTransaction::getAccountType)
                .containsExactlyInAnyOrder(AccountType.BANK, AccountType.CASH);
        // Once payments exist, a full update is refused with IllegalStateException.
        assertThatThrownBy(() -> loanService.updateFull(created.getId(),
                loan("Other", number, "1", null, null, "1", start, AccountType.CASH)))
                .isInstanceOf(IllegalStateException.class);

        // 20000 is more than the 10144.44 still owed, yet the balance is asserted to stop at zero
        // rather than go negative.
        loanService.recordPayment(created.getId(), new BigDecimal("20000"), true, "payoff", AccountType.BANK);
        Loan closed = loanRepository.findById(created.getId()).orElseThrow();
        assertThat(closed.getOutstandingBalance()).isEqualByComparingTo("0");
        assertThat(closed.getStatus()).isEqualTo(Loan.LoanStatus.PAID_OFF);
        // A PAID_OFF loan takes no further payments.
        assertThatThrownBy(() -> loanService.recordPayment(created.getId(), BigDecimal.TEN, false, null, null))
                .isInstanceOf(IllegalStateException.class);
    }

    @Test
    void aWeeklyLoansInstallmentIsItsTotalSplitOverTheWeeksOfTheTerm() {
        Loan weekly = loan("Gamma Bank", "LW-" + System.nanoTime(), "10000", "12", 12, null, LocalDate.of(2026, 1, 1), AccountType.CASH);
        weekly.setPaymentFrequency(Loan.PaymentFrequency.WEEKLY);
        Loan created = loanService.create(weekly);

        // Twelve months at 12 on 10000 gives 1200 interest, so 11200; the weekly installment
        // splits that over 52 weeks.
        assertThat(created.getTotalRepayableAmount()).isEqualByComparingTo("11200");
        assertThat(created.getInstallmentAmount()).isEqualByComparingTo("215.38"); // 11200 / 52
        // The first weekly due date is one week after the 2026-01-01 start.
        assertThat(created.getNextDueDate()).isEqualTo(LocalDate.of(2026, 1, 8));
    }

    @Test
    void correctingThePrincipalBeforeAnyPaymentCorrectsItsDisbursement() {
        String number = "LP-" + System.nanoTime();
        Loan created = loanService.create(loan("Beta Bank", number, "50000", null, null, "5000", LocalDate.now(), AccountType.BANK));
        // Only the principal changes, from 50000 to 60000, and no payment has been made yet.
        loanService.updateFull(created.getId(), loan("Beta Bank", number, "60000", null, null, "5000", LocalDate.now(), AccountType.BANK));

        // The single disbursement entry now carries 60000, so the correction replaced the amount
        // rather than adding the difference.
        assertThat(ledger.findBySourceTypeAndSourceIdOrderByTransactionDateDesc("LOAN_DISBURSEMENT", created.getId()))
                .singleElement().satisfies(tx -> {
                    assertThat(tx.getAccountType()).isEqualTo(AccountType.BANK);
                    assertThat(tx.getAmount()).isEqualByComparingTo("60000");
                });
    }

    @Test
    void anInterestFreeLoanOwesItsPrincipalAndBadInputIsRefused() {
        String number = "LZ-" + System.nanoTime();
        Loan free = loanService.create(loan("Sacco", number, "3000", null, null, "1000", LocalDate.now(), AccountType.MOBILE_MONEY));
        // With no rate the loan has no repayable total, and the balance equals the principal.
        assertThat(free.getTotalRepayableAmount()).isNull();
        assertThat(free.getOutstandingBalance()).isEqualByComparingTo("3000");

        assertThatThrownBy(() -> loanService.create(loan(" ", number + "x", "3000", null, null, "1000", LocalDate.now(), AccountType.CASH)))
                .hasMessage("Bank name is required");
        assertThatThrownBy(() -> loanService.create(loan("B", number + "x", "3000", "10", null, null, LocalDate.now(), AccountType.CASH)))
                .hasMessage("Loan term (months) is required when an interest rate is set");
        assertThatThrownBy(() -> loanService.create(loan("B", number + "x", "3000", null, null, "0", LocalDate.now(), AccountType.CASH)))
                .hasMessage("Installment amount must be greater than zero");
        // The refused creations left no row behind for the number with the "x" suffix.
        assertThat(loanService.findAll()).noneMatch(l -> (number + "x").equals(l.getLoanNumber()));
        assertThatThrownBy(() -> loanService.recordPayment(free.getId(), BigDecimal.ZERO, false, null, null))
                .hasMessage("Payment amount must be greater than zero");
    }
}
