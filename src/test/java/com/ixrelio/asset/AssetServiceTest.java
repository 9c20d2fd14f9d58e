package com.ixrelio.asset;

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

/**
 * Both tests boot the full stand-alone context and check AssetService results through
 * AssetRepository and the cash book repository.
 */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class AssetServiceTest {

    @Autowired AssetService assetService;
    @Autowired AssetRepository assetRepository;
    @Autowired CashBankTransactionRepository ledger;

    @Test
    void aBoughtAssetIsPaidForSoldReversedAndDeletedWithTheCashBookFollowing() {
        // Walks one purchased, depreciating asset through its life: each step changes what is
        // stored in the cash book under SOURCE_PURCHASE and SOURCE_SALE for the asset's id.
        Asset a = new Asset();
        // The spaces around the name check that create trims it.
        a.setName("  Van " + System.nanoTime() + " ");
        a.setOrigin(Asset.Origin.PURCHASED);
        a.setValueMethod(Asset.ValueMethod.DEPRECIATING);
        a.setOriginalCost(new BigDecimal("1000"));
        a.setAnnualRatePercent(new BigDecimal("20"));
        // Acquired 730 days ago, two full years of 365 days, which gives the depreciation worked
        // out at the sale below.
        a.setAcquisitionDate(LocalDate.now().minusDays(730));
        a.setFundingSource(Asset.FundingSource.BANK);
        Asset van = assetService.create(a);
        Long id = van.getId();

        assertThat(van.getName()).doesNotStartWith(" ");
        // A BANK funding source is expected to give the BANK payment account and a single BANK
        // outflow for the full cost.
        assertThat(van.getPaymentAccount()).isEqualTo(AccountType.BANK);
        assertThat(ledger.findBySourceTypeAndSourceIdOrderByTransactionDateDesc(AssetService.SOURCE_PURCHASE, id))
                .singleElement().satisfies(tx -> {
                    assertThat(tx.getAccountType()).isEqualTo(AccountType.BANK);
                    assertThat(tx.getDirection()).isEqualTo(CashBankTransaction.Direction.OUT);
                    assertThat(tx.getAmount()).isEqualByComparingTo("1000");
                });

        // Paid in cash after all, at a higher cost: the old outflow is replaced.
        van.setFundingSource(Asset.FundingSource.CASH);
        van.setOriginalCost(new BigDecimal("1200"));
        // singleElement after the update shows that the old outflow is replaced, not added to.
        assetService.update(id, van);
        assertThat(ledger.findBySourceTypeAndSourceIdOrderByTransactionDateDesc(AssetService.SOURCE_PURCHASE, id))
                .singleElement().satisfies(tx -> {
                    assertThat(tx.getAccountType()).isEqualTo(AccountType.CASH);
                    assertThat(tx.getAmount()).isEqualByComparingTo("1200");
                });
        // A depreciating asset's value cannot be set by hand; the second test shows that a FIXED
        // asset's value can.
        assertThatThrownBy(() -> assetService.updateValue(id, BigDecimal.ONE, null)).isInstanceOf(IllegalStateException.class);

        Asset sold = assetService.sell(id, new BigDecimal("900"), LocalDate.now(), AccountType.MOBILE_MONEY);
        assertThat(sold.getStatus()).isEqualTo(Asset.Status.SOLD);
        // 720.00 matches straight-line depreciation of the updated cost: 20% of 1200 is 240 a
        // year, two years make 480, and 1200 − 480 = 720.
        assertThat(sold.getValueAtSale()).isEqualByComparingTo("720.00");
        assertThat(ledger.findBySourceTypeAndSourceIdOrderByTransactionDateDesc(AssetService.SOURCE_SALE, id))
                .singleElement().satisfies(tx -> assertThat(tx.getAmount()).isEqualByComparingTo("900"));
        // The false flag leaves sold assets out of the page, so the sold asset's id must not
        // appear.
        assertThat(assetService.findPage(0, 500, false).getContent()).extracting(Asset::getId).doesNotContain(id);
        // A sold asset cannot be deleted until its sale is reversed.
        assertThatThrownBy(() -> assetService.delete(id)).isInstanceOf(IllegalStateException.class);

        // Reversing the sale makes the asset ACTIVE again, clears the sale price and removes the
        // sale's cash book entry.
        Asset back = assetService.reverseSale(id);
        assertThat(back.getStatus()).isEqualTo(Asset.Status.ACTIVE);
        assertThat(back.getSalePrice()).isNull();
        assertThat(ledger.findBySourceTypeAndSourceIdOrderByTransactionDateDesc(AssetService.SOURCE_SALE, id)).isEmpty();

        // Deleting the asset also removes its purchase outflow, so none of its cash book entries
        // remain.
        assetService.delete(id);
        assertThat(assetRepository.findById(id)).isEmpty();
        assertThat(ledger.findBySourceTypeAndSourceIdOrderByTransactionDateDesc(AssetService.SOURCE_PURCHASE, id)).isEmpty();
    }

    @Test
    void anExistingAssetMovesNoMoneyCanBeRevaluedAndIncompleteOnesAreRefused() {
        Asset a = new Asset();
        a.setName("Counter " + System.nanoTime());
        a.setOrigin(Asset.Origin.EXISTING);
        a.setValueMethod(Asset.ValueMethod.FIXED);
        a.setFixedValue(new BigDecimal("5000"));
        Asset counter = assetService.create(a);
        assertThat(ledger.findBySourceTypeAndSourceIdOrderByTransactionDateDesc(AssetService.SOURCE_PURCHASE, counter.getId())).isEmpty();
        // A FIXED asset's current value is the fixed value as given.
        assertThat(counter.currentValue()).isEqualByComparingTo("5000");

        assetService.updateValue(counter.getId(), new BigDecimal("4500"), null);
        assertThat(assetService.get(counter.getId()).currentValue()).isEqualByComparingTo("4500");
        assertThatThrownBy(() -> assetService.updateValue(counter.getId(), new BigDecimal("-1"), null))
                .hasMessage("Value cannot be negative.");

        Asset nameless = new Asset();
        nameless.setOrigin(Asset.Origin.PURCHASED);
        nameless.setValueMethod(Asset.ValueMethod.DEPRECIATING);
        // Leaving out the name fails first, even though cost, date and funding are also missing.
        assertThatThrownBy(() -> assetService.create(nameless)).hasMessage("Asset name is required.");
        Asset unfunded = new Asset();
        unfunded.setName("Unfunded " + System.nanoTime());
        unfunded.setOrigin(Asset.Origin.PURCHASED);
        unfunded.setValueMethod(Asset.ValueMethod.FIXED);
        unfunded.setOriginalCost(BigDecimal.TEN);
        unfunded.setAcquisitionDate(LocalDate.now());
        // A purchased asset with a cost and a date but no funding source is refused.
        assertThatThrownBy(() -> assetService.create(unfunded)).hasMessage("Choose where the money for this asset came from.");
        // The refused create leaves no row behind with that name.
        assertThat(assetRepository.findAll()).noneMatch(x -> unfunded.getName().equals(x.getName()));
    }
}
