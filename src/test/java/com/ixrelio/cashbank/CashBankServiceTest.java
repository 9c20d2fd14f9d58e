/*
 * Checks the cash and bank ledger service. Manual money in and out and an account transfer must
 * shift the three balances by exactly their amounts and appear in the recent ledger with a
 * readable source. The source of a sale and of its refund must resolve to the customer's name.
 * Balances are read first and compared as differences, because other tests write to the same
 * accounts.
 */
package com.ixrelio.cashbank;

import com.ixrelio.EbosApplication;
import com.ixrelio.cashbank.CashBankTransaction.AccountType;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleRepository;
import com.ixrelio.sales.SaleReturn;
import com.ixrelio.sales.SaleReturnService;
import com.ixrelio.sales.SalesService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.test.context.ActiveProfiles;

import java.math.BigDecimal;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class CashBankServiceTest {

    @Autowired CashBankService cashBankService;
    @Autowired ProductService productService;
    @Autowired CustomerService customerService;
    @Autowired SalesService salesService;
    @Autowired SaleRepository saleRepository;
    @Autowired SaleReturnService saleReturnService;

    @Test
    void moneyInOutAndATransferMoveTheBalancesAndShowInTheLedgerWithTheirSources() {
        String tag = "cb" + System.nanoTime();
        BigDecimal cash = cashBankService.cashBalance();
        BigDecimal bank = cashBankService.bankBalance();
        BigDecimal mobile = cashBankService.mobileMoneyBalance();

        // Net effect: cash 1000 − 400 = +600, bank +400, mobile money −150.
        cashBankService.recordIn(AccountType.CASH, new BigDecimal("1000"), "MANUAL", null, tag + " capital");
        cashBankService.recordOut(AccountType.MOBILE_MONEY, new BigDecimal("150"), "MANUAL", null, tag + " airtime");
        cashBankService.transfer(AccountType.CASH, AccountType.BANK, new BigDecimal("400"), tag + " deposit");

        assertThat(cashBankService.cashBalance()).isEqualByComparingTo(cash.add(new BigDecimal("600")));
        assertThat(cashBankService.bankBalance()).isEqualByComparingTo(bank.add(new BigDecimal("400")));
        assertThat(cashBankService.mobileMoneyBalance()).isEqualByComparingTo(mobile.subtract(new BigDecimal("150")));

        // The tag prefix picks this test's rows out of the 50 most recent ones.
        List<CashBankTransaction> mine = cashBankService.getRecentTransactions(PageRequest.of(0, 50)).getContent().stream()
                .filter(t -> t.getDescription().startsWith(tag)).toList();
        // Four rows are expected: two manual entries and two rows for the single transfer, both
        // shown with the source "Transfer".
        assertThat(mine).hasSize(4);
        assertThat(mine).extracting(t -> cashBankService.getSourceDisplayName(t.getSourceType(), t.getSourceId()))
                .containsExactlyInAnyOrder("Manual entry", "Manual entry", "Transfer", "Transfer");

        // A transfer between the same account is refused, and the bank balance check below shows
        // it moved nothing.
        assertThatThrownBy(() -> cashBankService.transfer(AccountType.BANK, AccountType.BANK, BigDecimal.TEN, "x"))
                .hasMessage("Source and destination accounts must be different.");
        assertThat(cashBankService.bankBalance()).isEqualByComparingTo(bank.add(new BigDecimal("400")));
    }

    @Test
    void aRefundRowIsNamedAfterTheCustomerOfTheReturnedSale() {
        Product product = new Product();
        product.setName("Refund kettle " + System.nanoTime());
        product.setCode("RK" + System.nanoTime());
        product.setUnitOfMeasure("pcs");
        product.setBuyingPrice(new BigDecimal("40"));
        product.setSellingPrice(new BigDecimal("70"));
        product.setQuantityOnHand(new BigDecimal("10"));
        product = productService.save(product);
        Customer customer = new Customer();
        customer.setName("Refund customer " + System.nanoTime());
        customer = customerService.save(customer);

        // A cash sale of two kettles at 70 each, paid 140 in full. One kettle is then returned and
        // refunded to cash.
        Sale sale = salesService.createSale(customer.getId(), Sale.SaleType.CASH,
                List.of(new SalesService.SaleLineRequest(product.getId(), 2, null)),
                new BigDecimal("140"), AccountType.CASH, "test", false, null, null);
        // The item id comes from a fetch that loads the sale's lines, and the return request
        // refers to that line.
        Long itemId = saleRepository.findByIdWithItems(sale.getId()).orElseThrow().getItems().get(0).getId();
        SaleReturn ret = saleReturnService.createReturn(sale.getId(),
                List.of(new SaleReturnService.ReturnLineRequest(itemId, BigDecimal.ONE)), "broken", null, AccountType.CASH);

        // The sale row and the refund row both resolve to the customer's name.
        assertThat(cashBankService.getSourceDisplayName("SALE", sale.getId())).isEqualTo(customer.getName());
        assertThat(cashBankService.getSourceDisplayName("SALE_RETURN", ret.getId())).isEqualTo(customer.getName());
    }
}
