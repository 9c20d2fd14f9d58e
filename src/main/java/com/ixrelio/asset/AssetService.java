/*
 * Runs every change to an asset and keeps the cash book in step with it. Each write loads the row,
 * checks that it is ACTIVE where required, validates and normalises the incoming fields, and
 * saves. It then posts or reverses cash book entries keyed by SOURCE_PURCHASE or SOURCE_SALE plus
 * the asset id, and finally writes an audit entry. Purchase entries follow movesMoney: create
 * posts one, update reverses the old one and posts afresh, and delete reverses it. sell posts an
 * IN entry only for a positive price, and reverseSale reverses that entry and clears the sale
 * fields.
 */
package com.ixrelio.asset;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SecurityUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the asset register and its link to the cash book.
 *
 * The link exists only for PURCHASED assets whose funding source moved money. {@link #update}
 * reverses the old purchase transactions and posts fresh ones, so the cash book matches the
 * asset's own fields. Existing assets never touch the cash book.
 */
@Service
public class AssetService {

    /** The source a purchase is posted under in the cash book. */
    static final String SOURCE_PURCHASE = "ASSET_PURCHASE";

    /** The source a sale is posted under in the cash book. */
    static final String SOURCE_SALE = "ASSET_SALE";

    /**
     * The cash book and audit services are called inside the same transactional methods as the
     * repository save.
     */
    private final AssetRepository assetRepository;
    private final CashBankService cashBankService;
    private final AuditLogService auditLogService;
    private final SecurityUtils securityUtils;
    private final ImageStorageService imageStorageService;

    public AssetService(AssetRepository assetRepository,
                        CashBankService cashBankService,
                        AuditLogService auditLogService,
                        SecurityUtils securityUtils,
                        ImageStorageService imageStorageService) {
        this.assetRepository = assetRepository;
        this.cashBankService = cashBankService;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
        this.imageStorageService = imageStorageService;
    }

    /**
     * Includes sold assets; page is zero-based, as PageRequest expects.
     */
    public Page<Asset> findAllPage(int page, int size) {
        return assetRepository.findAllByOrderByCreatedAtDesc(PageRequest.of(page, size));
    }

    /** The register view: sold assets stay out of it unless asked for. */
    public Page<Asset> findPage(int page, int size, boolean includeSold) {
        PageRequest request = PageRequest.of(page, size);
        return includeSold
                ? assetRepository.findAllByOrderByCreatedAtDesc(request)
                : assetRepository.findByStatusOrderByCreatedAtDesc(Asset.Status.ACTIVE, request);
    }

    public List<Asset> findActive() {
        return assetRepository.findByStatusOrderByNameAsc(Asset.Status.ACTIVE);
    }

    public long countActive() {
        return assetRepository.countByStatus(Asset.Status.ACTIVE);
    }

    /** What the active assets are worth now - sold assets are off the books and excluded. */
    public BigDecimal totalCurrentValue() {
        // Loads every active row and values each one at today's date, so the total moves daily
        // even with no edits; an empty register gives zero.
        BigDecimal total = BigDecimal.ZERO;
        for (Asset a : findActive()) {
            total = total.add(a.currentValue());
        }
        return total;
    }

    /**
     * A missing id throws IllegalArgumentException rather than returning null, so every caller
     * below uses the result directly.
     */
    public Asset get(Long id) {
        return assetRepository.findById(id)
                .orElseThrow(() -> new IllegalArgumentException("Asset not found: " + id));
    }

    @Transactional
    public Asset create(Asset asset) {
        // validate runs before normalise because normalise trims the name and relies on it being
        // non-null.
        validate(asset);
        normalise(asset);
        // Forced ACTIVE whatever the caller sent, so a new asset cannot start out marked SOLD.
        asset.setStatus(Asset.Status.ACTIVE);
        // Saved before posting money because the cash entry references the generated id.
        Asset saved = assetRepository.save(asset);
        recordPurchaseMoney(saved);

        // The description calls currentValue, so it records the value as of the creation day.
        auditLogService.log(securityUtils.currentUsername(), "ASSET_CREATE",
                acquisitionText(saved) + ", value now " + saved.currentValue(),
                "Asset", saved.getId());
        return saved;
    }

    @Transactional
    public Asset update(Long id, Asset changes) {
        Asset asset = get(id);
        requireActive(asset, "A sold asset can no longer be edited. Reverse the sale first if it was a mistake.");

        // Origin is decided once. Letting it flip would leave the cash book and the asset disagreeing
        // about whether any money ever moved.
        changes.setOrigin(asset.getOrigin());
        // Read before any field is overwritten: it tells whether an old purchase entry exists to
        // reverse, which the updated fields can no longer tell.
        boolean hadMoney = asset.movesMoney();

        // The incoming object is checked before any stored field is touched, so a rejected edit
        // leaves the loaded entity unchanged.
        validate(changes);
        normalise(changes);

        // Copied field by field onto the loaded entity; id, origin, status, createdAt and the sale
        // fields stay as stored. normalise has already trimmed the name, so this trim repeats it.
        asset.setName(changes.getName().trim());
        asset.setCategory(blankToNull(changes.getCategory()));
        asset.setValueMethod(changes.getValueMethod());
        asset.setOriginalCost(changes.getOriginalCost());
        asset.setAnnualRatePercent(changes.getAnnualRatePercent());
        asset.setAcquisitionDate(changes.getAcquisitionDate());
        asset.setFixedValue(changes.getFixedValue());
        asset.setFixedValueDate(changes.getFixedValueDate());
        asset.setPaymentAccount(changes.getPaymentAccount());
        asset.setFundingSource(changes.getFundingSource());
        asset.setFundingNote(changes.getFundingNote());
        asset.setNotes(blankToNull(changes.getNotes()));
        // Captured before the path is replaced so the superseded file can be removed after the
        // save.
        String oldImage = asset.getImagePath();
        asset.setImagePath(blankToNull(changes.getImagePath()));

        Asset saved = assetRepository.save(asset);

        // Reverse-and-repost rather than patch: the old purchase entry is reversed and a fresh one
        // is posted from the updated fields.
        if (hadMoney) {
            // Reverses what was posted under this asset's id before the repost below, so the old
            // entry does not stand beside the new one.
            cashBankService.reverseTransactionsFor(SOURCE_PURCHASE, saved.getId());
        }
        // Posts only if the updated fields move money: switching CASH to DONATION reverses the
        // outflow and posts nothing, while BANK to CASH reverses on one account and posts on the
        // other.
        recordPurchaseMoney(saved);

        auditLogService.log(securityUtils.currentUsername(), "ASSET_UPDATE",
                "Updated asset " + saved.getName() + ", value now " + saved.currentValue(),
                "Asset", saved.getId());

        // Only a changed or cleared path triggers cleanup; an unchanged image is kept.
        if (oldImage != null && !oldImage.equals(saved.getImagePath())) {
            deleteImageQuietly(oldImage);
        }
        return saved;
    }

    /** State a fresh value for a FIXED asset. Rate-based assets are valued by the system, not by hand. */
    @Transactional
    public Asset updateValue(Long id, BigDecimal newValue, LocalDate asOf) {
        Asset asset = get(id);
        requireActive(asset, "A sold asset cannot be revalued.");
        // Rate-based assets take their value from valueOn, which ignores any stored fixedValue.
        if (asset.getValueMethod() != Asset.ValueMethod.FIXED) {
            throw new IllegalStateException("This asset's value is calculated from its rate. To state a value yourself, edit the asset and choose \"Fixed value\".");
        }
        // Zero is accepted, for an asset now worth nothing; only null and negative values are
        // refused.
        if (newValue == null || newValue.signum() < 0) {
            throw new IllegalArgumentException("Value cannot be negative.");
        }
        // Kept only for the audit text; if it is null, the text shows the word null.
        BigDecimal old = asset.getFixedValue();
        asset.setFixedValue(newValue);
        // Defaults to today when the caller gives no date.
        asset.setFixedValueDate(asOf != null ? asOf : LocalDate.now());
        // No cash book entry is made, because a revaluation moves no money.
        Asset saved = assetRepository.save(asset);
        auditLogService.log(securityUtils.currentUsername(), "ASSET_REVALUE",
                "Revalued asset " + saved.getName() + " from " + old + " to " + newValue,
                "Asset", saved.getId());
        return saved;
    }

    /**
     * Dispose of an asset: record what happened to it and take it off the books.
     *
     * A zero price is valid - something given away or scrapped is still off the books, and no
     * cash book entry is made for it. The value at sale is snapshotted here, once, so gain/loss
     * is reproducible.
     */
    @Transactional
    public Asset sell(Long id, BigDecimal salePrice, LocalDate soldDate,
                      CashBankTransaction.AccountType receivedIn) {
        Asset asset = get(id);
        requireActive(asset, "This asset has already been sold.");
        // Zero passes this check and means the asset was given away or scrapped.
        if (salePrice == null || salePrice.signum() < 0) {
            throw new IllegalArgumentException("Sale price cannot be negative (use 0 if it was scrapped or given away).");
        }
        if (soldDate == null) {
            throw new IllegalArgumentException("Sale date is required.");
        }
        // An account is required only when money came in; with a zero price receivedIn may be
        // null.
        if (salePrice.signum() > 0 && receivedIn == null) {
            throw new IllegalArgumentException("Choose where the money was received.");
        }

        // Snapshot the carrying value on the sale date.
        asset.setValueAtSale(asset.valueOn(soldDate));
        // The carrying value was just snapshotted for the sale date, not today: an asset costing
        // 1000 at 20% depreciation, sold 730 days after acquisition, carries 600.00 however late
        // the sale is entered.
        asset.setSalePrice(salePrice);
        asset.setSoldDate(soldDate);
        // An account passed with a zero price is dropped, so the row never names an account that
        // no money reached.
        asset.setSaleAccount(salePrice.signum() > 0 ? receivedIn : null);
        asset.setStatus(Asset.Status.SOLD);
        // Saved before posting so the IN entry can carry the asset id, which reverseSale later
        // uses to find it.
        Asset saved = assetRepository.save(asset);

        // Selling for 500 into BANK posts 500 IN on BANK; selling for 0 posts nothing.
        if (salePrice.signum() > 0) {
            cashBankService.recordIn(receivedIn, salePrice, SOURCE_SALE, saved.getId(),
                    "Asset sale - " + saved.getName());
        }

        auditLogService.log(securityUtils.currentUsername(), "ASSET_SELL",
                "Sold asset " + saved.getName() + " for " + salePrice
                        + " (value at sale " + saved.getValueAtSale() + ")",
                "Asset", saved.getId());
        return saved;
    }

    /** Undo a sale, reversing its cash book entry and clearing the sale details. */
    @Transactional
    public Asset reverseSale(Long id) {
        Asset asset = get(id);
        if (asset.getStatus() != Asset.Status.SOLD) {
            throw new IllegalStateException("This asset has not been sold.");
        }
        // Reverses the SOURCE_SALE entries for this id; after a zero-price sale there are none.
        // The purchase entry is untouched, so the asset comes back with its original outflow still
        // recorded.
        cashBankService.reverseTransactionsFor(SOURCE_SALE, asset.getId());
        // All four sale fields are cleared, so gainOrLoss returns null and a later sale takes a
        // fresh snapshot.
        asset.setStatus(Asset.Status.ACTIVE);
        asset.setSoldDate(null);
        asset.setSalePrice(null);
        asset.setValueAtSale(null);
        asset.setSaleAccount(null);
        Asset saved = assetRepository.save(asset);

        auditLogService.log(securityUtils.currentUsername(), "ASSET_SALE_REVERSED",
                "Reversed the sale of asset " + saved.getName(), "Asset", saved.getId());
        return saved;
    }

    @Transactional
    public void delete(Long id) {
        Asset asset = get(id);
        // A sold asset can only be brought back by reversing the sale.
        requireActive(asset, "A sold asset cannot be deleted. Reverse the sale first.");
        // Checked on the stored row; an EXISTING or donated asset has no purchase entry to
        // reverse.
        if (asset.movesMoney()) {
            // Reversed, not deleted - the cash book keeps a record of the outflow.
            cashBankService.reverseTransactionsFor(SOURCE_PURCHASE, asset.getId());
        }
        // The image path is then read from the in-memory entity, which still holds it after the
        // row is deleted.
        assetRepository.delete(asset);
        // The image goes with the asset.
        deleteImageQuietly(asset.getImagePath());
        // Uses the id parameter, which stays valid after the entity is removed.
        auditLogService.log(securityUtils.currentUsername(), "ASSET_DELETE",
                "Deleted asset " + asset.getName(), "Asset", id);
    }

    /** Post the purchase price as an OUT transaction - only where money actually moved. */
    private void recordPurchaseMoney(Asset asset) {
        // getFundingSource().account() is non-null here because movesMoney is true only when the
        // source has an account. The amount is the original cost as it now stands, so update
        // reposts an edited cost.
        if (asset.movesMoney()) {
            cashBankService.recordOut(asset.getFundingSource().account(), asset.getOriginalCost(),
                    SOURCE_PURCHASE, asset.getId(),
                    "Asset purchase - " + asset.getName());
        }
    }

    private void validate(Asset a) {
        // Checks run in a fixed order and throw IllegalArgumentException on the first failure,
        // with a message meant for the user.
        if (a.getName() == null || a.getName().isBlank()) {
            throw new IllegalArgumentException("Asset name is required.");
        }
        if (a.getOrigin() == null) {
            throw new IllegalArgumentException("Say whether the asset was bought now or already owned.");
        }
        if (a.getValueMethod() == null) {
            throw new IllegalArgumentException("Choose how the asset's value is tracked.");
        }
        // These two flags decide the rest: a PURCHASED DEPRECIATING asset needs cost, date,
        // funding source and rate, while an EXISTING FIXED asset needs only a non-negative
        // fixedValue.
        boolean purchased = a.getOrigin() == Asset.Origin.PURCHASED;
        boolean rateBased = a.getValueMethod() != Asset.ValueMethod.FIXED;

        // A cost and date are required whenever the asset is purchased or rate-based.
        // Only a FIXED asset of an EXISTING kind can run without either.
        if ((purchased || rateBased)
                && (a.getOriginalCost() == null || a.getOriginalCost().signum() <= 0)) {
            throw new IllegalArgumentException("Cost (or value) must be greater than zero.");
        }
        if ((purchased || rateBased) && a.getAcquisitionDate() == null) {
            throw new IllegalArgumentException("Purchase date is required.");
        }
        // getFundingSource also accepts a source derived from paymentAccount, so a caller that
        // sets only the account still passes.
        if (purchased && a.getFundingSource() == null) {
            throw new IllegalArgumentException("Choose where the money for this asset came from.");
        }
        // A rate of zero is allowed and keeps the value at cost.
        if (rateBased && (a.getAnnualRatePercent() == null || a.getAnnualRatePercent().signum() < 0)) {
            throw new IllegalArgumentException("Enter the yearly rate as a percentage (0 or more).");
        }
        // A FIXED PURCHASED asset may leave fixedValue empty because normalise fills it from the
        // cost, but an EXISTING one has no cost to fall back on; zero is allowed.
        if (!rateBased && !purchased
                && (a.getFixedValue() == null || a.getFixedValue().signum() < 0)) {
            throw new IllegalArgumentException("Enter the asset's current value.");
        }
    }

    /** Normalise the derived fields so the stored row carries no contradictions. Called AFTER validate,
     *  once the asset's origin is settled - it may clear derived fields, but it never decides which
     *  kind of asset this is. */
    private void normalise(Asset a) {
        // The name is known to be non-null and non-blank because validate ran first.
        a.setName(a.getName().trim());
        a.setCategory(blankToNull(a.getCategory()));
        a.setNotes(blankToNull(a.getNotes()));
        a.setImagePath(blankToNull(a.getImagePath()));

        // For FIXED the rate is dropped, a missing value falls back to the cost, and a missing
        // value date falls back to the acquisition date, then today. Rate-based assets lose any
        // stated value, since valueOn never reads it.
        if (a.getValueMethod() == Asset.ValueMethod.FIXED) {
            a.setAnnualRatePercent(null);
            if (a.getFixedValue() == null) {
                a.setFixedValue(a.getOriginalCost());
            }
            if (a.getFixedValueDate() == null) {
                a.setFixedValueDate(a.getAcquisitionDate() != null ? a.getAcquisitionDate() : LocalDate.now());
            }
        } else {
            a.setFixedValue(null);
            a.setFixedValueDate(null);
        }

        // Writing back the derived source turns a paymentAccount-only input into an explicit
        // fundingSource, and paymentAccount is then reset from it, so both columns agree.
        if (a.getOrigin() == Asset.Origin.PURCHASED) {
            // Keep the account column in step with the funding source, which owns every money decision.
            Asset.FundingSource source = a.getFundingSource();
            a.setFundingSource(source);
            a.setPaymentAccount(source != null ? source.account() : null);
            // A note is kept only for DONATION or OTHER; for a money-moving source it is cleared.
            a.setFundingNote(source != null && !source.movesMoney() ? blankToNull(a.getFundingNote()) : null);
        } else {
            // Nothing was paid, so nothing may point at a payment account.
            a.setFundingSource(null);
            a.setPaymentAccount(null);
            a.setFundingNote(null);
        }
    }

    /** Best-effort image cleanup - an orphaned file must not fail a delete or an edit. */
    private void deleteImageQuietly(String path) {
        // A null or blank path means there is no image and nothing to delete.
        if (path == null || path.isBlank()) return;
        try {
            // Any exception is swallowed, so a storage failure cannot roll back the surrounding
            // edit or delete.
            imageStorageService.deleteImage(path);
        } catch (Exception ignored) {
            // Left behind, harmless.
        }
    }

    /** How an asset entered the books, for the audit description, based on its origin and funding source. */
    private static String acquisitionText(Asset a) {
        // Three wordings: an existing asset, one received without money (with the note when
        // present), and one bought, where the enum constant name is printed, as in "Bought asset
        // Van (paid from BANK)".
        if (a.getOrigin() != Asset.Origin.PURCHASED) {
            return "Registered existing asset " + a.getName();
        }
        Asset.FundingSource s = a.getFundingSource();
        if (s != null && !s.movesMoney()) {
            return "Received asset " + a.getName() + " from "
                    + (s == Asset.FundingSource.DONATION ? "a donation" : "another source")
                    + (a.getFundingNote() != null ? " - " + a.getFundingNote() : "");
        }
        return "Bought asset " + a.getName()
                + (s != null ? " (paid from " + s + ")" : "");
    }

    /**
     * Throws IllegalStateException, unlike the IllegalArgumentException used for bad input.
     */
    private static void requireActive(Asset asset, String message) {
        if (asset.getStatus() != Asset.Status.ACTIVE) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Kept values are trimmed, so "  Van " becomes "Van", and a whitespace-only string becomes
     * null.
     */
    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
