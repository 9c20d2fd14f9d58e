/*
 * Builds a BusinessSnapshot by asking each domain service for one figure or list and packing the
 * results into the record. Every call is made anew on each request, so nothing is cached between
 * snapshots. Products and loans are reduced to the snapshot's small nested records by the two
 * mapping helpers.
 */
package com.ixrelio.messaging;

import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.expense.ExpenseService;
import com.ixrelio.loan.Loan;
import com.ixrelio.loan.LoanService;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.sales.SalesService;
import com.ixrelio.supplier.SupplierService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class BusinessSnapshotProviderImpl implements BusinessSnapshotProvider {

    private final SalesService salesService;
    private final CashBankService cashBankService;
    private final ProductService productService;
    private final CustomerService customerService;
    private final SupplierService supplierService;
    private final ExpenseService expenseService;
    private final LoanService loanService;

    public BusinessSnapshotProviderImpl(SalesService salesService,
                                         CashBankService cashBankService,
                                         ProductService productService,
                                         CustomerService customerService,
                                         SupplierService supplierService,
                                         ExpenseService expenseService,
                                         LoanService loanService) {
        this.salesService = salesService;
        this.cashBankService = cashBankService;
        this.productService = productService;
        this.customerService = customerService;
        this.supplierService = supplierService;
        this.expenseService = expenseService;
        this.loanService = loanService;
    }

    @Override
    public BusinessSnapshot getTodaySnapshot() {
        BigDecimal todaysSales = salesService.todaysSalesTotal();
        BigDecimal todaysProfit = salesService.todaysProfit();
        // Passing today as both bounds asks for a single day's expenses.
        BigDecimal todaysExpenses = expenseService.totalBetween(LocalDate.now(), LocalDate.now());
        BigDecimal cashBalance = cashBankService.cashBalance();
        BigDecimal bankBalance = cashBankService.bankBalance();
        BigDecimal mobileMoneyBalance = cashBankService.mobileMoneyBalance();
        BigDecimal totalStockValue = productService.totalInventoryValue();
        BigDecimal supplierDebtOwed = supplierService.totalOutstandingBalance();
        BigDecimal customerDebtOwed = customerService.totalOutstandingBalance();

        List<BusinessSnapshot.LowStockItem> lowStockItems = productService.lowStockProducts().stream()
                .map(this::toLowStockItem)
                .toList();

        // The window of 7 is fixed here and not taken from the messaging settings.
        List<BusinessSnapshot.LoanDue> loansDue = loanService.loansDueWithin(7).stream()
                .map(this::toLoanDue)
                .toList();

        return new BusinessSnapshot(
                todaysSales,
                todaysProfit,
                todaysExpenses,
                cashBalance,
                bankBalance,
                mobileMoneyBalance,
                totalStockValue,
                supplierDebtOwed,
                customerDebtOwed,
                lowStockItems,
                loansDue
        );
    }

    /**
     * Keeps only the product name, with the quantity on hand as the remaining quantity.
     */
    private BusinessSnapshot.LowStockItem toLowStockItem(Product p) {
        return new BusinessSnapshot.LowStockItem(p.getName(), p.getQuantityOnHand());
    }

    /**
     * Describes the loan as bank name followed by loan number, and uses the installment amount as
     * the amount due on the next due date.
     */
    private BusinessSnapshot.LoanDue toLoanDue(Loan loan) {
        return new BusinessSnapshot.LoanDue(
                loan.getBankName() + " " + loan.getLoanNumber(),
                loan.getInstallmentAmount(),
                loan.getNextDueDate()
        );
    }
}
