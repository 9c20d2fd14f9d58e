/*
 * Handles the product catalogue: active-only and all-product searches, unique code generation,
 * saving with price and stock rules, manual stock adjustments, soft delete and restore, and bulk
 * import. Every write loads or saves through ProductRepository and writes an audit entry under the
 * current username. Each write except import also passes the product to the vendor change
 * recorder. Stock quantity changes only through adjustStock or through the opening stock written
 * when a new product is first saved, because save restores the stored quantity on updates.
 * importProducts builds Product objects row by row and sends each through save, so imported rows
 * get the same price check, audit entry and opening stock.
 */
package com.ixrelio.product;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.core.SecurityUtils;
import com.ixrelio.inventory.BatchCostingService;
import com.ixrelio.inventory.StockMovement;
import com.ixrelio.inventory.StockMovementRepository;
import com.ixrelio.purchase.PurchaseItemRepository;
import com.ixrelio.security.SessionContext;
import com.ixrelio.vendor.VendorProductChangeRecorder;

import java.math.BigDecimal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProductService {

    private static final Logger log = LoggerFactory.getLogger(ProductService.class);

    private final ProductRepository productRepository;
    private final CategoryRepository categoryRepository;
    private final StockMovementRepository stockMovementRepository;
    private final BatchCostingService batchCostingService;
    private final AuditLogService auditLogService;
    private final SecurityUtils securityUtils;
    private final PurchaseItemRepository purchaseItemRepository;
    /**
     * Delete and restore read permissions from this; no other method in this class checks a
     * permission.
     */
    private final SessionContext sessionContext;
    private final VendorProductChangeRecorder vendorChanges;


    public ProductService(ProductRepository productRepository,
                          CategoryRepository categoryRepository,
                          StockMovementRepository stockMovementRepository,
                          BatchCostingService batchCostingService,
                          AuditLogService auditLogService,
                          SecurityUtils securityUtils,
                          PurchaseItemRepository purchaseItemRepository,
                          SessionContext sessionContext,
                          VendorProductChangeRecorder vendorChanges) {
        this.productRepository = productRepository;
        this.categoryRepository = categoryRepository;
        this.stockMovementRepository = stockMovementRepository;
        this.batchCostingService = batchCostingService;
        this.auditLogService = auditLogService;
        this.securityUtils = securityUtils;
        this.purchaseItemRepository = purchaseItemRepository;
        this.sessionContext = sessionContext;
        this.vendorChanges = vendorChanges;
    }

    public List<Product> findAll() {
        // Active only — soft-deleted products are excluded from default views
        return productRepository.findAllActive();
    }

    /**
     * A null or blank term returns every active product instead of filtering. Otherwise the
     * trimmed term picks the query, so " cola " becomes "cola" and goes to full text, while "ab"
     * goes to LIKE.
     */
    public List<Product> search(String term) {
        if (term == null || term.isBlank()) return productRepository.findAllActive();
        String trimmed = term.trim();
        // Terms shorter than 3 characters use the LIKE search instead of FULLTEXT.
        if (trimmed.length() < 3) {
            return productRepository.searchActiveByNameCodeTagBrandCategory(trimmed);
        }
        // Any exception from the full-text query triggers the LIKE fallback, not only a specific
        // error type. Only the message is logged, and the caller still gets results.
        try {
            return productRepository.searchActiveFullText(trimmed);
        } catch (Exception e) {
            log.warn("FULLTEXT search failed, falling back to LIKE: {}", e.getMessage());
            return productRepository.searchActiveByNameCodeTagBrandCategory(trimmed);
        }
    }

    /**
     * Unlike search, a null or blank query gives an empty list rather than every active product.
     * Any other query is trimmed and passed to search.
     */
    public List<Product> searchProducts(String query) {
        if (query == null || query.isBlank()) return List.of();
        return search(query.trim());
    }

    /**
     * Returns null, not an empty Optional, when no product has this barcode, so callers must check
     * for null.
     */
    public Product findByBarcode(String barcode) {
        return productRepository.findByBarcode(barcode).orElse(null);
    }

    public List<Product> lowStockProducts() {
        return productRepository.findLowStock();
    }

    /**
     * Auto-generate a unique product code from category prefix + name abbreviation + 4-digit suffix.
     * Example: category "Beverages" + name "Coca Cola 500ml" → "BEV-COCA-4821"
     */
    public String generateUniqueCode(String name, Category category) {
        // A null category gives "GEN" and a name with no letters or digits gives "PROD". For "Coca
        // Cola 500ml", the cleaned text "COCACOLA500ML" is cut to "COCA".
        String categoryPart = alphaPrefix(category != null ? category.getName() : null, 3, "GEN");
        String namePart = alphaPrefix(name, 4, "PROD");
        String base = categoryPart + "-" + namePart;

        String code;
        // Draws four random digits and retries while findByCode finds a product with that code.
        // Each base has 10,000 possible suffixes, 0000 to 9999.
        do {
            code = base + "-" + randomDigits(4);
        } while (productRepository.findByCode(code) != null);
        return code;
    }

    /**
     * Uppercases the source, strips every character outside A-Z and 0-9, and keeps at most
     * maxLength characters. Null or blank input, or input that is empty after stripping, yields
     * the fallback. For example, "é-Tea" becomes "É-TEA", then "TEA".
     */
    private String alphaPrefix(String source, int maxLength, String fallback) {
        if (source == null || source.isBlank()) return fallback;
        String cleaned = source.trim().toUpperCase().replaceAll("[^A-Z0-9]", "");
        if (cleaned.isBlank()) return fallback;
        return cleaned.substring(0, Math.min(maxLength, cleaned.length()));
    }

    /**
     * Shared by every call and used only to pick code suffixes.
     */
    private static final java.util.Random CODE_RANDOM = new java.util.Random();

    /**
     * Each digit is drawn on its own from 0 to 9, so leading zeros stay, e.g. "0407".
     */
    private String randomDigits(int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(CODE_RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    @Transactional
    public Product save(Product product) {
        // Min selling price must not exceed the standard selling price
        if (product.getMinSellingPrice().compareTo(product.getSellingPrice()) > 0) {
            // The price check runs before any lookup or write. For example, min 12.00 with selling
            // 10.00 is rejected and nothing is saved.
            throw new IllegalArgumentException(
                    "Minimum selling price cannot exceed the standard selling price");
        }
        // A null id marks a new product. This flag decides the audit action, whether the stored
        // quantity is restored, and whether opening stock is written.
        boolean isNew = product.getId() == null;

        // Keep the stored stock quantity on updates; stock changes go through adjustStock().
        if (!isNew) {
            // An update for an id that is not stored fails here, before touch or save run.
            Product existing = productRepository.findById(product.getId())
                    .orElseThrow(() -> new IllegalArgumentException("Product not found: " + product.getId()));
            product.setQuantityOnHand(existing.getQuantityOnHand());
        }

        product.touch();
        Product saved = productRepository.save(product);

        String action = isNew ? "CREATE" : "UPDATE";
        String details = isNew
                ? "Created product: " + saved.getName()
                : "Updated product: " + saved.getName() + " (ID: " + saved.getId() + ")";
        // Logged on every save, using the id from the saved entity, so new products are logged
        // under their assigned id.
        auditLogService.log(
                securityUtils.currentUsername(),
                action,
                details,
                "Product",
                saved.getId()
        );

        // Only create an opening stock batch when a new product is saved with stock
        if (isNew && saved.getQuantityOnHand() != null && saved.getQuantityOnHand().compareTo(java.math.BigDecimal.ZERO) > 0) {
            // A product created with quantity 10 and buying price 2.50 gets one RECEIVED movement
            // of 10, referenced as OPENING_STOCK with its own id, and an opening batch of 10 at
            // 2.50. A null or zero quantity skips both.
            stockMovementRepository.save(new StockMovement(
                    saved,
                    StockMovement.MovementType.RECEIVED,
                    saved.getQuantityOnHand(),
                    "OPENING_STOCK",
                    saved.getId(),
                    "Opening stock on product creation"
            ));
            batchCostingService.createOpeningStockBatch(saved, saved.getQuantityOnHand(), saved.getBuyingPrice());
        }

        // Record the product change for vendors once the transaction commits.
        vendorChanges.recordAfterCommit(saved);

        return saved;
    }

    @Transactional
    public void adjustStock(Long productId, java.math.BigDecimal delta, StockMovement.MovementType type, String notes) {
        Product product = productRepository.findById(productId)
                .orElseThrow(() -> new IllegalArgumentException("Product not found: " + productId));

        // A positive delta adds stock and a negative one removes it. The result may reach zero but
        // not go below it: 5 on hand with delta -7 gives -2 and throws before anything is saved,
        // while delta -5 leaves 0.
        java.math.BigDecimal newQty = product.getQuantityOnHand().add(delta);
        if (newQty.compareTo(java.math.BigDecimal.ZERO) < 0) {
            throw new IllegalStateException("Adjustment would result in negative stock for " + product.getName());
        }
        product.setQuantityOnHand(newQty);
        product.touch();
        productRepository.save(product);

        // The movement stores the signed delta rather than the new total, with reference "MANUAL"
        // and no reference id.
        stockMovementRepository.save(new StockMovement(
                product, type, delta, "MANUAL", null, notes));

        // Record the product change for vendors once the transaction commits.
        vendorChanges.recordAfterCommit(product);

        // Written last, after the product save and the movement, with delta, type and notes in the
        // text.
        auditLogService.log(
                securityUtils.currentUsername(),
                "STOCK_ADJUST",
                "Adjusted stock of " + product.getName() + " by " + delta + " (" + type + ") - " + notes,
                "Product",
                productId
        );
    }

    /**
     * Sums stockValue over findAll, so inactive products count too; an empty catalogue gives zero.
     */
    public java.math.BigDecimal totalInventoryValue() {
        return productRepository.findAll().stream()
                .map(Product::stockValue)
                .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
    }

    public List<Product> getProductsForSupplier(Long supplierId) {
        // Looks products up through the purchase item repository rather than ProductRepository.
        return purchaseItemRepository.findDistinctProductsBySupplierId(supplierId);
    }

    public List<String> findDistinctBrands() {
        return productRepository.findDistinctBrands();
    }

    /** All distinct known category names. */
    public List<String> findDistinctCategoryNames() {
        return productRepository.findDistinctCategoryNames();
    }

    /**
     * Soft-deletes a product; it is excluded from the default active-only views.
     * Requires MANAGE_PRODUCTS permission.
     */
    @Transactional
    public void deleteProduct(Long productId) {
        // Permission is checked before the product is loaded, so a caller without MANAGE_PRODUCTS
        // gets SecurityException even for an unknown id.
        if (!sessionContext.has(com.ixrelio.security.Permission.MANAGE_PRODUCTS)) {
            throw new SecurityException("You do not have permission to delete products.");
        }
        Product product = productRepository.findById(productId)
                .orElseThrow(() -> new IllegalArgumentException("Product not found: " + productId));
        // Only the active flag changes and the row stays. Deleting an already inactive product
        // succeeds again and logs another DELETE.
        product.setActive(false);
        product.touch();
        productRepository.save(product);

        // Record the product change for vendors once the transaction commits.
        vendorChanges.recordAfterCommit(product);

        auditLogService.log(
                securityUtils.currentUsername(),
                "DELETE",
                "Soft-deleted product: " + product.getName() + " (ID: " + productId + ")",
                "Product",
                productId
        );
    }

    /**
     * Restores a soft-deleted product back to active status.
     * Requires MANAGE_PRODUCTS permission.
     */
    @Transactional
    public void restoreProduct(Long productId) {
        if (!sessionContext.has(com.ixrelio.security.Permission.MANAGE_PRODUCTS)) {
            throw new SecurityException("You do not have permission to restore products.");
        }
        Product product = productRepository.findById(productId)
                .orElseThrow(() -> new IllegalArgumentException("Product not found: " + productId));
        // Unlike deleteProduct, an already active product is rejected, so no RESTORE entry is
        // written when nothing would change.
        if (product.isActive()) {
            throw new IllegalStateException("Product is already active.");
        }
        product.setActive(true);
        product.touch();
        productRepository.save(product);

        // Record the product change for vendors once the transaction commits.
        vendorChanges.recordAfterCommit(product);

        auditLogService.log(
                securityUtils.currentUsername(),
                "RESTORE",
                "Restored product: " + product.getName() + " (ID: " + productId + ")",
                "Product",
                productId
        );
    }

    public List<Product> findAllIncludingInactive() {
        // Returns active and inactive products alike.
        return productRepository.findAll();
    }

    /**
     * Makes the same three-way choice as search, but over all products, inactive ones included. A
     * blank term lists everything, short terms use LIKE, and longer ones try full text with LIKE
     * as the fallback.
     */
    public List<Product> searchAll(String term) {
        if (term == null || term.isBlank()) return productRepository.findAll();
        String trimmed = term.trim();
        if (trimmed.length() < 3) {
            return productRepository.searchAllByNameCodeTagBrandCategory(trimmed);
        }
        try {
            return productRepository.searchAllFullText(trimmed);
        } catch (Exception e) {
            log.warn("FULLTEXT searchAll failed, falling back to LIKE: {}", e.getMessage());
            return productRepository.searchAllByNameCodeTagBrandCategory(trimmed);
        }
    }

    public List<Product> findInactive() {
        return productRepository.findByActiveFalse();
    }

    // ── Bulk Import ───────────────────────────────────────────────────────────

    /**
     * One row of product data for a bulk import.
     */
    public record ProductImportDto(
            String code,
            String name,
            String categoryName,
            String brand,
            String unitOfMeasure,
            BigDecimal buyingPrice,
            BigDecimal sellingPrice,
            BigDecimal minSellingPrice,
            BigDecimal quantityOnHand,
            BigDecimal reorderLevel
    ) {}

    /**
     * Result of a product import operation.
     */
    public record ImportResult(int successCount, java.util.List<String> errors) {}

    /**
     * Imports a list of product DTOs. Rows with an existing code are reported as errors.
     * Auto-creates Category by name if not found.
     */
    @Transactional
    public ImportResult importProducts(List<ProductImportDto> dtos) {
        // Rows are handled one at a time. A failure in one row becomes an entry in errors, and the
        // loop moves on to the next row.
        java.util.List<String> errors = new java.util.ArrayList<>();
        int success = 0;
        for (ProductImportDto dto : dtos) {
            try {
                Category category = null;
                // Category names are matched ignoring case after trimming, so "beverages" reuses
                // an existing "Beverages". An unknown name is saved once, and later rows then find
                // it.
                if (dto.categoryName() != null && !dto.categoryName().isBlank()) {
                    String catName = dto.categoryName().trim();
                    category = categoryRepository.findByNameIgnoreCase(catName);
                    if (category == null) {
                        category = new Category(catName, null);
                        category = categoryRepository.save(category);
                    }
                }
                String code = dto.code();
                // A blank code is generated from name and category. A supplied code is used as
                // given, without trimming, and rejected if a product already has it.
                if (code == null || code.isBlank()) {
                    code = generateUniqueCode(dto.name(), category);
                } else {
                    if (productRepository.findByCode(code) != null) {
                        throw new IllegalArgumentException("Product with code '" + code + "' already exists.");
                    }
                }
                Product product = new Product();
                product.setCode(code);
                // A null name or unit of measure throws here, and the catch turns it into an error
                // row.
                product.setName(dto.name().trim());
                product.setCategory(category);
                product.setBrand(dto.brand());
                product.setUnitOfMeasure(dto.unitOfMeasure().trim());
                product.setBuyingPrice(dto.buyingPrice());
                product.setSellingPrice(dto.sellingPrice());
                product.setMinSellingPrice(dto.minSellingPrice());
                // A missing quantity or reorder level defaults to zero, so a row without a
                // quantity gets no opening stock from save.
                product.setQuantityOnHand(dto.quantityOnHand() != null ? dto.quantityOnHand() : java.math.BigDecimal.ZERO);
                product.setReorderLevel(dto.reorderLevel() != null ? dto.reorderLevel() : java.math.BigDecimal.ZERO);
                product.setActive(true);
                // Called on this same object, so save runs inside importProducts' transaction
                // instead of starting its own. It still applies the price check, audit entry and
                // opening stock.
                save(product);
                success++;
            } catch (Exception e) {
                // Uses dto.name() as given, so a row with no name shows "null" in the message.
                errors.add("Failed to import product '" + dto.name() + "': " + e.getMessage());
            }
        }
        return new ImportResult(success, errors);
    }
}
