/*
 * Spring Boot integration tests, run under the "ebos-standalone" profile, for how expenses and the
 * cash/bank ledger stay in step. A saved expense is expected to get exactly one ledger row, found
 * by source type "EXPENSE" and the expense id. Editing the expense rewrites that row rather than
 * adding another, and deleting it removes both. Invalid input throws before anything is stored.
 * Each test makes its rows unique with a System.nanoTime() suffix, so data from other tests in the
 * same database cannot match its lookups.
 */
package com.ixrelio.expense;

import com.ixrelio.EbosApplication;
import com.ixrelio.cashbank.CashBankTransaction;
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
class ExpenseServiceTest {

    @Autowired ExpenseService expenseService;
    @Autowired ExpenseRepository expenseRepository;
    @Autowired CashBankTransactionRepository ledger;

    /**
     * Builds an unsaved expense dated today. A null amount string leaves the amount null instead
     * of failing in the BigDecimal constructor, so validation cases can pass an empty amount.
     */
    private static Expense expense(String category, String amount, Expense.PaymentMethod method, String description) {
        Expense e = new Expense();
        e.setCategory(category);
        e.setAmount(amount == null ? null : new BigDecimal(amount));
        e.setExpenseDate(LocalDate.now());
        e.setPaymentMethod(method);
        e.setDescription(description);
        return e;
    }

    @Test
    void anExpenseIsPaidFromItsAccountListedSearchedEditedAndDeletingItGivesTheMoneyBack() {
        // The nanoTime suffix makes the category unique, so the search below can require exactly
        // one hit.
        String category = "Rent " + System.nanoTime();
        // The month total is read before saving, so the later check only asks for an increase of
        // exactly 250, whatever other expenses this month already hold.
        BigDecimal monthBefore = expenseService.totalThisMonth();
        Expense saved = expenseService.save(expense(category, "250.00", Expense.PaymentMethod.BANK, "office"));

        // A BANK payment is expected to give one OUT row on the BANK account, described as
        // "<category>: office". The description joins the category and the expense's own
        // description with a colon.
        assertThat(ledger.findBySourceTypeAndSourceIdOrderByTransactionDateDesc("EXPENSE", saved.getId()))
                .singleElement().satisfies(tx -> {
                    assertThat(tx.getAccountType()).isEqualTo(CashBankTransaction.AccountType.BANK);
                    assertThat(tx.getDirection()).isEqualTo(CashBankTransaction.Direction.OUT);
                    assertThat(tx.getAmount()).isEqualByComparingTo("250");
                    assertThat(tx.getDescription()).isEqualTo(category + ": office");
                });
        // The search term is lowercased, so a match here means search ignores case.
        assertThat(expenseService.search(category.toLowerCase())).extracting(Expense::getId).containsExactly(saved.getId());
        assertThat(expenseService.findAll()).extracting(Expense::getId).contains(saved.getId());
        assertThat(expenseService.totalThisMonth()).isEqualByComparingTo(monthBefore.add(new BigDecimal("250")));

        saved.setDescription("office and store");
        expenseService.save(saved);
        assertThat(expenseRepository.findById(saved.getId()).orElseThrow().getDescription()).isEqualTo("office and store");
        // After saving the same id again, there is still exactly one ledger row, so an edit
        // replaces the row instead of posting a second payment.
        assertThat(ledger.findBySourceTypeAndSourceIdOrderByTransactionDateDesc("EXPENSE", saved.getId())).hasSize(1);

        expenseService.delete(saved.getId());
        assertThat(expenseRepository.findById(saved.getId())).isEmpty();
        // Deleting the expense must also delete its ledger row; that is how the money goes back to
        // the account.
        assertThat(ledger.findBySourceTypeAndSourceIdOrderByTransactionDateDesc("EXPENSE", saved.getId())).isEmpty();
    }

    @Test
    void editingAnExpensesAmountAndMethodMovesItsCashBankRow() {
        // The test starts at 8000 paid in CASH, then edits it to 9000 paid by BANK. The single
        // remaining row must show the new account and the new amount.
        Expense saved = expenseService.save(expense("Transport " + System.nanoTime(), "8000", Expense.PaymentMethod.CASH, null));
        saved.setAmount(new BigDecimal("9000"));
        saved.setPaymentMethod(Expense.PaymentMethod.BANK);
        expenseService.save(saved);

        assertThat(ledger.findBySourceTypeAndSourceIdOrderByTransactionDateDesc("EXPENSE", saved.getId()))
                .singleElement().satisfies(tx -> {
                    assertThat(tx.getAccountType()).isEqualTo(CashBankTransaction.AccountType.BANK);
                    assertThat(tx.getAmount()).isEqualByComparingTo("9000");
                });
    }

    @Test
    void anIncompleteExpenseIsRefusedAndNothingIsSaved() {
        String marker = "refused " + System.nanoTime();
        // A category of one space is refused, so the check treats blank text the same as no
        // category.
        assertThatThrownBy(() -> expenseService.save(expense(" ", "10", Expense.PaymentMethod.CASH, marker)))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("Expense category is required");
        // "0.00" is refused, which means the amount must be strictly above zero, not merely
        // non-negative.
        assertThatThrownBy(() -> expenseService.save(expense("Fuel", "0.00", Expense.PaymentMethod.CASH, marker)))
                .hasMessage("Amount must be greater than zero");
        assertThatThrownBy(() -> expenseService.save(expense("Fuel", "10", null, marker)))
                .hasMessage("Payment method is required");
        // Every refused save carried the marker as its description, so finding none in the
        // repository proves that no partial row was written.
        assertThat(expenseRepository.findAll()).noneMatch(e -> marker.equals(e.getDescription()));
        // Deleting an id that does not exist fails with the id in the message, so it is not
        // silently ignored.
        assertThatThrownBy(() -> expenseService.delete(-1L)).hasMessage("Expense not found: -1");
    }
}
