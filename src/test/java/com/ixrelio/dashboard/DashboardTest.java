/*
 * Checks which dashboard widgets each role sees, and the day's summary. An owner saves a widget
 * set for cashiers, owner visibility stays complete and cannot be changed, a reset restores the
 * cashier defaults, and a signed-in cashier may not save. The second test adds a low-stock product
 * and a weekly loan and expects both in the summary lists and in the summary HTML.
 */
package com.ixrelio.dashboard;

import com.ixrelio.EbosApplication;
import com.ixrelio.cashbank.CashBankTransaction.AccountType;
import com.ixrelio.loan.Loan;
import com.ixrelio.loan.LoanService;
import com.ixrelio.messaging.BusinessSnapshotProvider;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.report.ReportPdfService;
import com.ixrelio.security.SessionContext;
import com.ixrelio.security.User;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.EnumSet;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class DashboardTest {

    @Autowired DashboardVisibilityService visibilityService;
    @Autowired SessionContext sessionContext;
    @Autowired LoanService loanService;
    @Autowired ProductService productService;
    @Autowired BusinessSnapshotProvider snapshotProvider;
    @Autowired ReportPdfService reportPdfService;

    @AfterEach
    void signOut() {
        // Logging out after each test keeps the user signed in by one test from carrying into the
        // next.
        sessionContext.logout();
    }

    @Test
    void dashboardAccessIsSavedPerRoleAndResetToTheDefaults() {
        sessionContext.login(new User("owner-" + System.nanoTime(), "x", "Owner", User.Role.OWNER));
        EnumSet<DashboardWidget> chosen = EnumSet.of(DashboardWidget.SALES_BILLED, DashboardWidget.REALIZED_PROFIT);
        visibilityService.save(User.Role.CASHIER, chosen);
        assertThat(visibilityService.visibleFor(User.Role.CASHIER)).isEqualTo(chosen);
        assertThat(visibilityService.visibleFor(User.Role.OWNER)).isEqualTo(EnumSet.allOf(DashboardWidget.class));
        // Saving a widget set for OWNER is refused with IllegalArgumentException.
        assertThatThrownBy(() -> visibilityService.save(User.Role.OWNER, chosen)).isInstanceOf(IllegalArgumentException.class);

        visibilityService.resetToDefaults(User.Role.CASHIER);
        assertThat(visibilityService.visibleFor(User.Role.CASHIER))
                .isEqualTo(DashboardVisibilityService.defaultsFor(User.Role.CASHIER))
                .contains(DashboardWidget.SALES_BILLED).doesNotContain(DashboardWidget.REALIZED_PROFIT);

        // Signing in as a cashier replaces the owner in the session, so the same save now fails
        // with SecurityException.
        sessionContext.login(new User("cashier-" + System.nanoTime(), "x", "Cashier", User.Role.CASHIER));
        assertThatThrownBy(() -> visibilityService.save(User.Role.CASHIER, chosen)).isInstanceOf(SecurityException.class);
        // The cashier's own view is the default set, because the reset above removed the saved
        // choice.
        assertThat(visibilityService.visibleForCurrentUser()).isEqualTo(DashboardVisibilityService.defaultsFor(User.Role.CASHIER));
    }

    @Test
    void theDaysSummaryShowsTheLowStockAndTheLoansDueFromTheData() {
        Product low = new Product();
        low.setName("Low soap " + System.nanoTime());
        low.setCode("LS" + System.nanoTime());
        low.setUnitOfMeasure("pcs");
        low.setBuyingPrice(new BigDecimal("10"));
        low.setSellingPrice(new BigDecimal("15"));
        // One unit on hand against a reorder level of 5 makes this product low stock.
        low.setQuantityOnHand(new BigDecimal("1"));
        low.setReorderLevel(new BigDecimal("5"));
        low = productService.save(low);

        Loan loan = new Loan();
        loan.setBankName("Dash Bank");
        loan.setLoanNumber("DL-" + System.nanoTime());
        loan.setPrincipalAmount(new BigDecimal("500"));
        loan.setInstallmentAmount(new BigDecimal("125"));
        loan.setPaymentFrequency(Loan.PaymentFrequency.WEEKLY);
        // Started four days ago and paid weekly, the loan is expected to appear in
        // loansDueWithin(7) below.
        loan.setStartDate(LocalDate.now().minusDays(4));
        loan.setDisbursementAccount(AccountType.CASH);
        loan = loanService.create(loan);

        assertThat(productService.lowStockProducts()).extracting(Product::getId).contains(low.getId());
        assertThat(loanService.loansDueWithin(7)).extracting(Loan::getId).contains(loan.getId());
        String html = reportPdfService.buildBusinessSummaryHtml(snapshotProvider.getTodaySnapshot());
        // The summary names the loan by bank and loan number and shows the 125 installment in UGX.
        assertThat(html).contains(low.getName()).contains("Dash Bank " + loan.getLoanNumber()).contains("UGX 125");
    }
}
