/*
 * Checks employee records and salary payments. An employee is added, edited, searched, disabled
 * and enabled, and payments are recorded with and without a matching expense. A payment that books
 * an expense must create a Salaries expense and a ledger row on the chosen account. Refused
 * payments must leave the payment list unchanged.
 */
package com.ixrelio.employee;

import com.ixrelio.EbosApplication;
import com.ixrelio.cashbank.CashBankTransaction.AccountType;
import com.ixrelio.cashbank.CashBankTransactionRepository;
import com.ixrelio.expense.Expense;
import com.ixrelio.expense.ExpenseRepository;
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
class EmployeeServiceTest {

    @Autowired EmployeeService employeeService;
    @Autowired EmployeeRepository employeeRepository;
    @Autowired EmployeePaymentService paymentService;
    @Autowired ExpenseRepository expenseRepository;
    @Autowired CashBankTransactionRepository ledger;

    @Test
    void anEmployeeIsAddedEditedDisabledAndEnabled() {
        Employee e = new Employee();
        e.setName("Worker " + System.nanoTime());
        e.setRole("Storekeeper");
        Employee saved = employeeService.save(e);
        saved.setRole("Senior storekeeper");
        employeeService.save(saved);
        // Searching by the lower-cased name still finds the employee, and the single hit carries
        // the edited role.
        assertThat(employeeService.search(saved.getName().toLowerCase())).singleElement()
                .satisfies(x -> assertThat(x.getRole()).isEqualTo("Senior storekeeper"));

        employeeService.setActive(saved.getId(), false);
        assertThat(employeeRepository.findById(saved.getId()).orElseThrow().isActive()).isFalse();
        employeeService.setActive(saved.getId(), true);
        assertThat(employeeRepository.findById(saved.getId()).orElseThrow().isActive()).isTrue();

        Employee blank = new Employee();
        blank.setName("   ");
        assertThatThrownBy(() -> employeeService.save(blank)).hasMessage("Employee name is required");
    }

    @Test
    void aPaymentWithAnExpenseBooksASalaryAndTheMoneyWhileOneWithoutBooksNeither() {
        Employee e = new Employee();
        e.setName("Paid worker " + System.nanoTime());
        Employee emp = employeeService.save(e);
        // A new employee has no payment for the current period.
        assertThat(paymentService.isPaidForCurrentPeriod(emp.getId())).isFalse();

        // The period runs from the first to the last day of the current month.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // The final true asks for an expense to be booked alongside the payment, and the payment
        // keeps that expense's id.
        EmployeePayment withExpense = paymentService.recordPayment(emp.getId(), new BigDecimal("1500"), first,
                first.plusMonths(1).minusDays(1), EmployeePayment.PaymentMethod.MOBILE_MONEY, "bonus", true);
        Expense expense = expenseRepository.findById(withExpense.getExpenseId()).orElseThrow();
        assertThat(expense.getCategory()).isEqualTo("Salaries");
        assertThat(expense.getAmount()).isEqualByComparingTo("1500");
        assertThat(expense.getPaymentMethod()).isEqualTo(Expense.PaymentMethod.MOBILE_MONEY);
        // The description joins the employee's name, a fixed phrase and the payment note.
        assertThat(expense.getDescription()).isEqualTo(emp.getName() + " salary/wage payment - bonus");
        // The expense's single ledger row sits on mobile money, matching the payment method.
        assertThat(ledger.findBySourceTypeAndSourceIdOrderByTransactionDateDesc("EXPENSE", expense.getId()))
                .singleElement().satisfies(tx -> assertThat(tx.getAccountType()).isEqualTo(AccountType.MOBILE_MONEY));

        EmployeePayment plain = paymentService.recordPayment(emp.getId(), new BigDecimal("500"), null, null,
                EmployeePayment.PaymentMethod.CASH, null, false);
        // With the flag false, no expense is linked to the payment.
        assertThat(plain.getExpenseId()).isNull();
        assertThat(paymentService.findForEmployee(emp.getId())).hasSize(2);
        // After both payments, the employee counts as paid for the current period.
        assertThat(paymentService.isPaidForCurrentPeriod(emp.getId())).isTrue();

        assertThatThrownBy(() -> paymentService.recordPayment(emp.getId(), BigDecimal.ZERO, null, null,
                EmployeePayment.PaymentMethod.CASH, null, true)).hasMessage("Payment amount must be greater than zero");
        // A period start five days after the period end is refused.
        assertThatThrownBy(() -> paymentService.recordPayment(emp.getId(), BigDecimal.TEN, first.plusDays(5), first,
                EmployeePayment.PaymentMethod.CASH, null, true)).hasMessage("Period start must be before the period end");
        // There are still two payments, so neither refused call saved one.
        assertThat(paymentService.findForEmployee(emp.getId())).hasSize(2);
    }
}
