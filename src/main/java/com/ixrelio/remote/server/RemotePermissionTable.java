/*
 * Holds a fixed table of remote service calls and the permission set each call requires, and
 * answers lookups against it. A static initializer parses every row once, when the class loads. It
 * fills an exact per-call map and two per-service fallback maps: one for method names that look
 * read-only and one for all other names. Callers can ask whether a service is known, get the exact
 * set for a listed call, or get the fallback set for an unlisted method. All state is static and
 * is written only during class initialization; no method here writes to it afterward.
 */
package com.ixrelio.remote.server;

import com.ixrelio.security.Permission;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The authorization rules for remote service calls.
 *
 * <p>Every listed {@code service.method} maps to the permission set it
 * requires. Unlisted methods of a listed service can use the bean-wide
 * {@link #fallbackFor} set, chosen by whether the method name looks
 * read-only.
 */
public final class RemotePermissionTable {

    /** Marks a method that requires no specific permission. */
    static final String ANY = "*";

    // <service> | <method> | <comma-separated required authority tokens>
    private static final String[][] ROWS = {
        { "com.ixrelio.services.ServiceCatalogService", "create", "MANAGE_SERVICES" },
        { "com.ixrelio.services.ServiceCatalogService", "findActive", "MANAGE_SERVICES,PROCESS_SALES" },
        { "com.ixrelio.services.ServiceCatalogService", "findAll", "MANAGE_SERVICES,PROCESS_SALES" },
        { "com.ixrelio.services.ServiceCatalogService", "generateUniqueCode", "MANAGE_SERVICES" },
        { "com.ixrelio.services.ServiceCatalogService", "getWithDetails", "MANAGE_SERVICES,PROCESS_SALES" },
        { "com.ixrelio.services.ServiceCatalogService", "search", "MANAGE_SERVICES,PROCESS_SALES" },
        { "com.ixrelio.services.ServiceCatalogService", "setActive", "MANAGE_SERVICES" },
        { "com.ixrelio.services.ServiceCatalogService", "update", "MANAGE_SERVICES" },
        { "com.ixrelio.services.ServicePricingService", "quote", "MANAGE_SERVICES,PROCESS_SALES" },
        { "com.ixrelio.asset.AssetService", "countActive", "MANAGE_ASSETS" },
        { "com.ixrelio.asset.AssetService", "create", "MANAGE_ASSETS" },
        { "com.ixrelio.asset.AssetService", "delete", "MANAGE_ASSETS" },
        { "com.ixrelio.asset.AssetService", "findActive", "MANAGE_ASSETS" },
        { "com.ixrelio.asset.AssetService", "findAllPage", "MANAGE_ASSETS" },
        { "com.ixrelio.asset.AssetService", "findPage", "MANAGE_ASSETS" },
        { "com.ixrelio.asset.AssetService", "get", "MANAGE_ASSETS" },
        { "com.ixrelio.asset.AssetService", "reverseSale", "MANAGE_ASSETS" },
        { "com.ixrelio.asset.AssetService", "sell", "MANAGE_ASSETS" },
        { "com.ixrelio.asset.AssetService", "totalCurrentValue", "MANAGE_ASSETS" },
        { "com.ixrelio.asset.AssetService", "update", "MANAGE_ASSETS" },
        { "com.ixrelio.asset.AssetService", "updateValue", "MANAGE_ASSETS" },
        { "com.ixrelio.audit.AuditLogService", "findAll", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.audit.AuditLogService", "log", ANY },
        { "com.ixrelio.bundle.BundleService", "componentCost", "MANAGE_PRODUCTS" },
        { "com.ixrelio.bundle.BundleService", "create", "MANAGE_PRODUCTS" },
        { "com.ixrelio.bundle.BundleService", "effectiveSellingPrice", "MANAGE_PRODUCTS,PROCESS_SALES" },
        { "com.ixrelio.bundle.BundleService", "expandForSale", "PROCESS_SALES" },
        { "com.ixrelio.bundle.BundleService", "findActive", "PROCESS_SALES" },
        { "com.ixrelio.bundle.BundleService", "findAll", "MANAGE_PRODUCTS" },
        { "com.ixrelio.bundle.BundleService", "get", "MANAGE_PRODUCTS" },
        { "com.ixrelio.bundle.BundleService", "marginPercent", "MANAGE_PRODUCTS" },
        { "com.ixrelio.bundle.BundleService", "recordBundleSale", "PROCESS_SALES" },
        { "com.ixrelio.bundle.BundleService", "search", "MANAGE_PRODUCTS" },
        { "com.ixrelio.bundle.BundleService", "setActive", "MANAGE_PRODUCTS" },
        { "com.ixrelio.bundle.BundleService", "update", "MANAGE_PRODUCTS" },
        { "com.ixrelio.cashbank.CashBankService", "bankBalance", "MANAGE_ASSETS,MANAGE_CASHBANK,VIEW_DASHBOARD" },
        { "com.ixrelio.cashbank.CashBankService", "cashBalance", "MANAGE_ASSETS,MANAGE_CASHBANK,VIEW_DASHBOARD" },
        { "com.ixrelio.cashbank.CashBankService", "getRecentTransactions", "MANAGE_CASHBANK" },
        { "com.ixrelio.cashbank.CashBankService", "getSourceDisplayName", "MANAGE_CASHBANK" },
        { "com.ixrelio.cashbank.CashBankService", "mobileMoneyBalance", "MANAGE_ASSETS,MANAGE_CASHBANK,VIEW_DASHBOARD" },
        { "com.ixrelio.cashbank.CashBankService", "recordIn", "MANAGE_CASHBANK" },
        { "com.ixrelio.cashbank.CashBankService", "recordOut", "MANAGE_CASHBANK" },
        { "com.ixrelio.cashbank.CashBankService", "transfer", "MANAGE_CASHBANK" },
        { "com.ixrelio.core.ImageStorageService", "deleteImage", "MANAGE_ASSETS,MANAGE_PRODUCTS" },
        { "com.ixrelio.core.ImageStorageService", "exists", "MANAGE_ASSETS,MANAGE_CUSTOMERS,MANAGE_EMPLOYEES,MANAGE_SUPPLIERS" },
        { "com.ixrelio.core.ImageStorageService", "getImageFile", "MANAGE_ASSETS,MANAGE_CUSTOMERS,MANAGE_EMPLOYEES,MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.core.ImageStorageService", "readImage", "MANAGE_ASSETS,MANAGE_CUSTOMERS,MANAGE_EMPLOYEES,MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.core.ImageStorageService", "storeAssetImage", "MANAGE_ASSETS" },
        { "com.ixrelio.core.ImageStorageService", "storeCustomerPhoto", "MANAGE_CUSTOMERS" },
        { "com.ixrelio.core.ImageStorageService", "storeEmployeePhoto", "MANAGE_EMPLOYEES" },
        { "com.ixrelio.core.ImageStorageService", "storeProductImage", "MANAGE_PRODUCTS" },
        { "com.ixrelio.core.ImageStorageService", "storeSupplierLogo", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.customer.CustomerService", "deleteCustomer", "MANAGE_CUSTOMERS" },
        { "com.ixrelio.customer.CustomerService", "findAll", "MANAGE_QUOTATIONS,MANAGE_SETTINGS,PROCESS_SALES,VIEW_REPORTS" },
        { "com.ixrelio.customer.CustomerService", "findAllActive", "MANAGE_CUSTOMERS" },
        { "com.ixrelio.customer.CustomerService", "findAllIncludingInactive", "MANAGE_CUSTOMERS" },
        { "com.ixrelio.customer.CustomerService", "importCustomers", "MANAGE_CUSTOMERS" },
        { "com.ixrelio.customer.CustomerService", "restoreCustomer", "MANAGE_CUSTOMERS" },
        { "com.ixrelio.customer.CustomerService", "save", "MANAGE_CUSTOMERS" },
        { "com.ixrelio.customer.CustomerService", "searchActive", "MANAGE_CUSTOMERS" },
        { "com.ixrelio.customer.CustomerService", "searchAll", "MANAGE_CUSTOMERS" },
        { "com.ixrelio.dashboard.DashboardVisibilityService", "resetToDefaults", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.dashboard.DashboardVisibilityService", "save", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.dashboard.DashboardVisibilityService", "visibleFor", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.dashboard.DashboardVisibilityService", "visibleForCurrentUser", "VIEW_DASHBOARD" },
        { "com.ixrelio.customer.CustomerService", "totalOutstandingBalance", "MANAGE_CUSTOMERS,VIEW_DASHBOARD" },
        { "com.ixrelio.employee.EmployeePaymentService", "findForEmployee", "MANAGE_EMPLOYEES" },
        { "com.ixrelio.employee.EmployeePaymentService", "isPaidForCurrentPeriod", "MANAGE_EMPLOYEES" },
        { "com.ixrelio.employee.EmployeePaymentService", "recordPayment", "MANAGE_EMPLOYEES" },
        { "com.ixrelio.employee.EmployeeService", "findAll", "MANAGE_EMPLOYEES,MANAGE_SETTINGS,PROCESS_SALES" },
        { "com.ixrelio.employee.EmployeeService", "save", "MANAGE_EMPLOYEES" },
        { "com.ixrelio.employee.EmployeeService", "search", "MANAGE_EMPLOYEES" },
        { "com.ixrelio.employee.EmployeeService", "setActive", "MANAGE_EMPLOYEES" },
        { "com.ixrelio.expense.ExpenseService", "delete", "MANAGE_EXPENSES" },
        { "com.ixrelio.expense.ExpenseService", "findAll", "MANAGE_EXPENSES" },
        { "com.ixrelio.expense.ExpenseService", "save", "MANAGE_EXPENSES" },
        { "com.ixrelio.expense.ExpenseService", "search", "MANAGE_EXPENSES" },
        { "com.ixrelio.expense.ExpenseService", "totalThisMonth", "MANAGE_EXPENSES,VIEW_DASHBOARD" },
        { "com.ixrelio.fiscal.FiscalSettingsService", "activeProvider", "MANAGE_PRODUCTS" },
        { "com.ixrelio.fiscal.FiscalSettingsService", "findProvider", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.fiscal.FiscalSettingsService", "getSettings", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.fiscal.FiscalSettingsService", "providers", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.fiscal.FiscalSettingsService", "save", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.integration.DiscordService", "clearBotMessages", "PROCESS_SALES" },
        { "com.ixrelio.integration.DiscordService", "sendDirectMessage", "PROCESS_SALES" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "bestSellingBundles", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "bestSellingProducts", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "businessValueSnapshot", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "customerRankings", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "deadStock", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "getDailySummary", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "getDistinctBrands", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "getDistinctCategories", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "getSalesProfitSummary", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "mostProfitableBundles", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "mostProfitableProducts", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "profitByBrand", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "profitByCategory", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "projectBusiness", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "slowestMovingProducts", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.intelligence.BusinessIntelligenceService", "supplierRankings", "VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.inventory.BatchCostingService", "batchesForProduct", "MANAGE_CUSTOMERS,MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.inventory.BatchCostingService", "totalBatchQuantity", "MANAGE_CUSTOMERS,MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.inventory.InventoryAdjustmentService", "createAdjustment", "MANAGE_INVENTORY" },
        { "com.ixrelio.inventory.InventoryAdjustmentService", "search", "MANAGE_INVENTORY" },
        { "com.ixrelio.inventory.InventoryService", "movementsForProduct", "MANAGE_CUSTOMERS,MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.inventory.InventoryService", "recentMovements", "MANAGE_INVENTORY" },
        { "com.ixrelio.inventory.StockTakeService", "approveSession", "MANAGE_INVENTORY" },
        { "com.ixrelio.inventory.StockTakeService", "completeSession", "MANAGE_INVENTORY" },
        { "com.ixrelio.inventory.StockTakeService", "findAll", "MANAGE_INVENTORY" },
        { "com.ixrelio.inventory.StockTakeService", "get", "MANAGE_INVENTORY" },
        { "com.ixrelio.inventory.StockTakeService", "recordCount", "MANAGE_INVENTORY" },
        { "com.ixrelio.inventory.StockTakeService", "startSession", "MANAGE_INVENTORY" },
        { "com.ixrelio.loan.LoanService", "computeTotalRepayable", "MANAGE_LOANS" },
        { "com.ixrelio.loan.LoanService", "countActiveLoans", "MANAGE_LOANS" },
        { "com.ixrelio.loan.LoanService", "create", "MANAGE_LOANS" },
        { "com.ixrelio.loan.LoanService", "findAllPage", "MANAGE_LOANS" },
        { "com.ixrelio.loan.LoanService", "isFullyEditable", "MANAGE_LOANS" },
        { "com.ixrelio.loan.LoanService", "loansDueWithin", "VIEW_DASHBOARD" },
        { "com.ixrelio.loan.LoanService", "paymentsForLoan", "MANAGE_LOANS" },
        { "com.ixrelio.loan.LoanService", "recordPayment", "MANAGE_LOANS" },
        { "com.ixrelio.loan.LoanService", "totalOutstandingBalance", "MANAGE_LOANS" },
        { "com.ixrelio.loan.LoanService", "updateDetails", "MANAGE_LOANS" },
        { "com.ixrelio.loan.LoanService", "updateFull", "MANAGE_LOANS" },
        { "com.ixrelio.messaging.MessageLogService", "sendEmail", "MANAGE_CUSTOMERS,MANAGE_EMPLOYEES,MANAGE_QUOTATIONS,MANAGE_SETTINGS,MANAGE_SUPPLIERS,PROCESS_SALES,VIEW_DASHBOARD,VIEW_REPORTS" },
        { "com.ixrelio.messaging.MessageLogService", "sendSms", "MANAGE_CUSTOMERS,MANAGE_EMPLOYEES,MANAGE_QUOTATIONS,MANAGE_SETTINGS,MANAGE_SUPPLIERS,PROCESS_SALES,VIEW_REPORTS" },
        { "com.ixrelio.messaging.MessageTemplateService", "delete", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.messaging.MessageTemplateService", "findAll", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.messaging.MessageTemplateService", "getDefaultTemplate", "MANAGE_CUSTOMERS,MANAGE_EMPLOYEES,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES,VIEW_REPORTS" },
        { "com.ixrelio.messaging.MessageTemplateService", "getTemplates", "MANAGE_CUSTOMERS,MANAGE_EMPLOYEES,MANAGE_QUOTATIONS,MANAGE_SETTINGS,MANAGE_SUPPLIERS,PROCESS_SALES,VIEW_REPORTS" },
        { "com.ixrelio.messaging.MessageTemplateService", "insertDefaultsIfNotExist", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.messaging.MessageTemplateService", "render", "MANAGE_CUSTOMERS,MANAGE_EMPLOYEES,MANAGE_QUOTATIONS,MANAGE_SETTINGS,MANAGE_SUPPLIERS,MANAGE_USERS,PROCESS_SALES,VIEW_REPORTS" },
        { "com.ixrelio.messaging.MessageTemplateService", "save", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.product.CategoryRepository", "findAll", "MANAGE_INVENTORY,MANAGE_PRODUCTS" },
        { "com.ixrelio.product.CategoryService", "createCategory", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.CategoryService", "findAll", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductAttributeService", "findByProduct", "MANAGE_INVENTORY,MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductAttributeService", "replaceForProduct", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductImageService", "findDefaultImagesByProductIds", "MANAGE_CUSTOMERS,MANAGE_INVENTORY,MANAGE_PRODUCTS,PROCESS_SALES" },
        { "com.ixrelio.product.ProductImageService", "getImagesForProduct", "MANAGE_INVENTORY,MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductImageService", "replaceImagesWithEntries", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductLocationService", "assignLocation", "MANAGE_CUSTOMERS,MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.product.ProductLocationService", "binsIn", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductLocationService", "createZone", "MANAGE_CUSTOMERS,MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.product.ProductLocationService", "findAllZones", "MANAGE_CUSTOMERS,MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.product.ProductLocationService", "findLocationPathsInZone", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductLocationService", "findPrimaryLocationsByProductIds", "MANAGE_INVENTORY,MANAGE_PRODUCTS,PROCESS_SALES" },
        { "com.ixrelio.product.ProductLocationService", "locationBadge", "MANAGE_CUSTOMERS,MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.product.ProductLocationService", "locationsForProduct", "MANAGE_CUSTOMERS,MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.product.ProductLocationService", "primaryLocationForProduct", "MANAGE_INVENTORY,MANAGE_PRODUCTS,PROCESS_SALES" },
        { "com.ixrelio.product.ProductLocationService", "productsInZone", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductLocationService", "racksIn", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductLocationService", "removeLocation", "MANAGE_CUSTOMERS,MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.product.ProductLocationService", "shelvesIn", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductLocationService", "updateLocation", "MANAGE_CUSTOMERS,MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.product.ProductRelationshipService", "addRelationship", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductRelationshipService", "findByProduct", "MANAGE_INVENTORY,MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductRelationshipService", "removeRelationship", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductService", "deleteProduct", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductService", "findAll", "MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES,VIEW_BUSINESS_INTELLIGENCE" },
        { "com.ixrelio.product.ProductService", "findAllIncludingInactive", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductService", "findByBarcode", "PROCESS_SALES" },
        { "com.ixrelio.product.ProductService", "generateUniqueCode", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductService", "getProductsForSupplier", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.product.ProductService", "importProducts", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductService", "lowStockProducts", "VIEW_DASHBOARD" },
        { "com.ixrelio.product.ProductService", "restoreProduct", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductService", "save", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductService", "search", "MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.product.ProductService", "searchAll", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductService", "totalInventoryValue", "MANAGE_INVENTORY,VIEW_DASHBOARD" },
        { "com.ixrelio.product.ProductTagService", "assignTags", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductTagService", "create", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductTagService", "findAll", "MANAGE_INVENTORY,MANAGE_PRODUCTS" },
        { "com.ixrelio.product.ProductTagService", "findTagIdsForProduct", "MANAGE_INVENTORY,MANAGE_PRODUCTS" },
        { "com.ixrelio.product.SupplierPackagingService", "allPackagingForProduct", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.SupplierPackagingService", "compareSuppliers", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.SupplierPackagingService", "create", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.SupplierPackagingService", "findOrCreateDefaultPackaging", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.product.SupplierPackagingService", "packagingForProductAndSupplier", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.product.SupplierPackagingService", "resolveForPurchase", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.product.SupplierPackagingService", "setActive", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.SupplierPackagingService", "update", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.UnitConversionService", "allUnitsFor", "MANAGE_PRODUCTS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.product.UnitConversionService", "decompose", "MANAGE_CUSTOMERS,MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.product.UnitConversionService", "decomposeToDisplayString", "MANAGE_CUSTOMERS,MANAGE_INVENTORY,MANAGE_PRODUCTS,MANAGE_QUOTATIONS,MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.product.UnitConversionService", "findActiveUnitsByProductIds", "MANAGE_PRODUCTS,PROCESS_SALES" },
        { "com.ixrelio.product.UnitConversionService", "purchaseUnitOptions", "MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.product.UnitConversionService", "replaceUnitsForProduct", "MANAGE_PRODUCTS" },
        { "com.ixrelio.product.UnitConversionService", "resolveForPurchase", "MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.product.UnitConversionService", "resolveForSale", "MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.product.UnitConversionService", "salesUnitOptions", "MANAGE_SUPPLIERS,PROCESS_SALES" },
        { "com.ixrelio.purchase.PurchaseRepository", "findBySupplierId", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.purchase.PurchaseService", "checkModifiable", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.purchase.PurchaseService", "createPurchase", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.purchase.PurchaseService", "deletePurchase", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.purchase.PurchaseService", "getWithItems", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.purchase.PurchaseService", "recentPurchases", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.purchase.PurchaseService", "recordPaymentAgainstPurchase", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.purchase.PurchaseService", "updatePurchase", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.quotation.QuotationPdfService", "generateQuotationPdf", "MANAGE_QUOTATIONS" },
        { "com.ixrelio.quotation.QuotationPdfService", "openFile", "MANAGE_QUOTATIONS" },
        { "com.ixrelio.quotation.QuotationService", "cancel", "MANAGE_QUOTATIONS" },
        { "com.ixrelio.quotation.QuotationService", "convertToSale", "MANAGE_QUOTATIONS" },
        { "com.ixrelio.quotation.QuotationService", "createQuotation", "MANAGE_QUOTATIONS" },
        { "com.ixrelio.quotation.QuotationService", "expireOverdue", "MANAGE_QUOTATIONS" },
        { "com.ixrelio.quotation.QuotationService", "findAll", "MANAGE_QUOTATIONS" },
        { "com.ixrelio.quotation.QuotationService", "markAccepted", "MANAGE_QUOTATIONS" },
        { "com.ixrelio.quotation.QuotationService", "markRejected", "MANAGE_QUOTATIONS" },
        { "com.ixrelio.quotation.QuotationService", "markSent", "MANAGE_QUOTATIONS" },
        { "com.ixrelio.quotation.QuotationService", "recordFollowUp", "MANAGE_QUOTATIONS" },
        { "com.ixrelio.quotation.QuotationService", "reviseQuotation", "MANAGE_QUOTATIONS" },
        { "com.ixrelio.quotation.QuotationService", "updateDraft", "MANAGE_QUOTATIONS" },
        { "com.ixrelio.report.ReportPdfService", "buildBusinessSummaryHtml", "VIEW_DASHBOARD" },
        { "com.ixrelio.report.ReportPdfService", "generateCustomerStatementPdf", "VIEW_REPORTS" },
        { "com.ixrelio.report.ReportPdfService", "generateProfitAndLossPdf", "VIEW_REPORTS" },
        { "com.ixrelio.report.ReportPdfService", "generatePurchaseReportPdf", "VIEW_REPORTS" },
        { "com.ixrelio.report.ReportPdfService", "generateSalesReportPdf", "VIEW_REPORTS" },
        { "com.ixrelio.report.ReportPdfService", "generateStockReportPdf", "VIEW_REPORTS" },
        { "com.ixrelio.report.ReportPdfService", "generateSupplierStatementPdf", "VIEW_REPORTS" },
        { "com.ixrelio.report.ReportPdfService", "openFile", "VIEW_REPORTS" },
        { "com.ixrelio.report.ReportService", "customerStatement", "VIEW_REPORTS" },
        { "com.ixrelio.report.ReportService", "getPurchasePage", "VIEW_REPORTS" },
        { "com.ixrelio.report.ReportService", "getSalesPage", "VIEW_REPORTS" },
        { "com.ixrelio.report.ReportService", "profitAndLossReport", "VIEW_REPORTS" },
        { "com.ixrelio.report.ReportService", "purchaseReport", "VIEW_REPORTS" },
        { "com.ixrelio.report.ReportService", "salesReport", "VIEW_REPORTS" },
        { "com.ixrelio.report.ReportService", "stockReport", "VIEW_REPORTS" },
        { "com.ixrelio.report.ReportService", "supplierStatement", "VIEW_REPORTS" },
        { "com.ixrelio.sales.ReceiptService", "generateReceipt", "PROCESS_SALES" },
        { "com.ixrelio.sales.ReceiptService", "getTextReceiptContent", "PROCESS_SALES" },
        { "com.ixrelio.sales.ReceiptService", "openFile", "PROCESS_SALES" },
        { "com.ixrelio.sales.ReceiptService", "printTextReceipt", "PROCESS_SALES" },
        { "com.ixrelio.sales.SaleRepository", "findAllByCustomerIdWithItems", "MANAGE_CUSTOMERS" },
        { "com.ixrelio.sales.SaleRepository", "findByCustomerId", "MANAGE_CUSTOMERS" },
        { "com.ixrelio.sales.SaleRepository", "findByCustomerIdWithItems", "MANAGE_CUSTOMERS" },
        { "com.ixrelio.sales.SaleReturnService", "createReturn", "PROCESS_SALES" },
        { "com.ixrelio.sales.SaleReturnService", "returnableLines", "PROCESS_SALES" },
        { "com.ixrelio.sales.SaleReturnService", "returnedQuantityForSaleItem", "MANAGE_CUSTOMERS,PROCESS_SALES" },
        { "com.ixrelio.sales.SaleReturnService", "saleHasReturns", "PROCESS_SALES" },
        { "com.ixrelio.sales.SalesService", "confirmDraft", "PROCESS_SALES" },
        { "com.ixrelio.sales.SalesService", "createDraftSale", "PROCESS_SALES" },
        { "com.ixrelio.sales.SalesService", "createSale", "PROCESS_SALES" },
        { "com.ixrelio.sales.SalesService", "deleteDraft", "PROCESS_SALES" },
        { "com.ixrelio.sales.SalesService", "recentSales", "PROCESS_SALES,VIEW_DASHBOARD" },
        { "com.ixrelio.sales.SalesService", "recordPaymentAgainstSale", "MANAGE_CUSTOMERS,PROCESS_SALES" },
        { "com.ixrelio.sales.SalesService", "todaysCashCollected", "VIEW_DASHBOARD" },
        { "com.ixrelio.sales.SalesService", "todaysExpectedProfit", "VIEW_DASHBOARD" },
        { "com.ixrelio.sales.SalesService", "todaysOutstanding", "VIEW_DASHBOARD" },
        { "com.ixrelio.sales.SalesService", "todaysProfit", "VIEW_DASHBOARD" },
        { "com.ixrelio.sales.SalesService", "todaysSalesTotal", "VIEW_DASHBOARD" },
        { "com.ixrelio.sales.SalesService", "voidSale", "PROCESS_SALES" },
        { "com.ixrelio.settings.BusinessProfileService", "deleteLogo", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.settings.BusinessProfileService", "getProfile", "*" },
        { "com.ixrelio.settings.BusinessProfileService", "logoDataUri", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.settings.BusinessProfileService", "saveLogo", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.settings.BusinessProfileService", "saveProfile", "MANAGE_SETTINGS,MANAGE_USERS" },
        { "com.ixrelio.supplier.SupplierService", "deleteSupplier", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.supplier.SupplierService", "findAll", "MANAGE_PRODUCTS,MANAGE_SETTINGS,MANAGE_SUPPLIERS,VIEW_BUSINESS_INTELLIGENCE,VIEW_REPORTS" },
        { "com.ixrelio.supplier.SupplierService", "findAllActive", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.supplier.SupplierService", "findAllIncludingInactive", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.supplier.SupplierService", "importSuppliers", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.supplier.SupplierService", "restoreSupplier", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.supplier.SupplierService", "save", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.supplier.SupplierService", "searchActive", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.supplier.SupplierService", "searchAll", "MANAGE_SUPPLIERS" },
        { "com.ixrelio.supplier.SupplierService", "totalOutstandingBalance", "MANAGE_SUPPLIERS,VIEW_DASHBOARD" },
    };

    /**
     * Case-sensitive test that sorts method names into read-like and write-like. The name must
     * begin with one of these words, and anything may follow, with no word boundary required. So
     * findAll, isPaidForCurrentPeriod, totalThisMonth and lowStockProducts match, while create,
     * setActive and bankBalance do not. A name such as isolate would also match through is. This
     * field must stay above the static block, because static initializers run in source order and
     * the block calls looksReadOnly.
     */
    private static final Pattern READ_LIKE = Pattern.compile(
            "^(find|get|search|list|count|is|has|exists|total|compute|calculate|load|fetch"
            + "|resolve|render|check|suggest|preview|summary|top|low|recent).*");

    /**
     * Exact requirements keyed as bean#method, for example com.ixrelio.asset.AssetService#get
     * mapped to MANAGE_ASSETS. An ANY row maps to an empty set, which is different from an absent
     * key.
     */
    private static final Map<String, Set<Permission>> METHODS = new HashMap<>();
    /**
     * Per service, the set returned for unlisted read-like methods. It is the union of the
     * non-VIEW_ permissions of all the service's rows, or the union of all its permissions when
     * that is empty. Its key set is exactly the services with at least one row, which knowsService
     * relies on.
     */
    private static final Map<String, Set<Permission>> READ_FALLBACK = new HashMap<>();
    /**
     * Per service, the set returned for unlisted methods whose names do not look read-only. It is
     * the non-VIEW_ permissions of the service's write-like rows, or the read set when there are
     * none, so one set instance can appear in both fallback maps.
     */
    private static final Map<String, Set<Permission>> WRITE_FALLBACK = new HashMap<>();

    static {
        // bean -> non-VIEW_* permissions of all its listed methods
        Map<String, Set<Permission>> operating = new HashMap<>();
        // bean -> all permissions of all its listed methods, INCLUDING VIEW_*
        Map<String, Set<Permission>> everything = new HashMap<>();
        // bean -> non-VIEW_* permissions of its non read-like methods
        Map<String, Set<Permission>> writes = new HashMap<>();

        // Each row is handled on its own and only adds to unions, so row order does not matter.
        // Rows for one service need not be adjacent, as the separated CustomerService
        // totalOutstandingBalance row shows.
        for (String[] row : ROWS) {
            String bean = row[0];
            String method = row[1];
            // Starts empty. For an ANY row it stays empty; for any other row a token is either
            // added below or parsing throws, so an empty set here means exactly an ANY row.
            Set<Permission> needed = EnumSet.noneOf(Permission.class);
            // Only a third column that is exactly ANY skips parsing. The getProfile row spells the
            // same star literally and takes this branch too.
            if (!ANY.equals(row[2])) {
                for (String token : row[2].split(",")) {
                    // Tokens are trimmed, so a space after a comma is tolerated, but Enum.valueOf
                    // matches names exactly and case-sensitively. An unknown name throws
                    // IllegalArgumentException, which aborts class initialization; later uses of
                    // the class then fail with NoClassDefFoundError.
                    needed.add(Permission.valueOf(token.trim()));
                }
            }
            // put stores the new set and returns the previous value, so a second row for the same
            // bean and method is caught here. The key joins the two columns with #, which stays
            // unambiguous because no name in the table contains that character.
            if (METHODS.put(bean + "#" + method, needed) != null) {
                // Throwing from the static block stops the class from loading at all. Without it,
                // a later row would silently replace an earlier one for the same call.
                throw new IllegalStateException(
                        "Duplicate permission row for " + bean + "#" + method);
            }
            // ANY branch: the service still gets an entry in all three working maps. The loop
            // after this one reads operating and writes for every service in everything, and would
            // get null without these entries.
            if (needed.isEmpty()) {
                // ANY: registers the bean but contributes no permission
                operating.computeIfAbsent(bean, b -> EnumSet.noneOf(Permission.class));
                writes.computeIfAbsent(bean, b -> EnumSet.noneOf(Permission.class));
                everything.computeIfAbsent(bean, b -> EnumSet.noneOf(Permission.class));
            } else {
                // Collects every permission of the service, including VIEW_ ones. It is used only
                // when the service has no other kind, for example BusinessIntelligenceService,
                // whose rows all need VIEW_BUSINESS_INTELLIGENCE.
                everything.computeIfAbsent(bean, b -> EnumSet.noneOf(Permission.class)).addAll(needed);
                // Removes VIEW_ permissions from the fallback pool. A row such as bankBalance with
                // MANAGE_ASSETS, MANAGE_CASHBANK and VIEW_DASHBOARD adds only the first two to
                // operating and writes.
                Set<Permission> real = nonViewOnly(needed);
                operating.computeIfAbsent(bean, b -> EnumSet.noneOf(Permission.class)).addAll(real);
                // The writes entry is created even for read-like methods and even when real is
                // empty, so the later writes.get(bean) always finds a set.
                Set<Permission> writeSet =
                        writes.computeIfAbsent(bean, b -> EnumSet.noneOf(Permission.class));
                // Only rows whose method name fails READ_LIKE feed the write fallback. For
                // CashBankService, recordIn and transfer count as writes, and so does bankBalance,
                // because bank is not a listed prefix; getRecentTransactions does not count.
                if (!looksReadOnly(method)) {
                    writeSet.addAll(real);
                }
            }
        }

        // Runs only after every row is read, because each fallback is a union over all of a
        // service's rows. Every key of everything is also a key of operating and writes, since
        // each row touched all three maps.
        for (String bean : everything.keySet()) {
            // Read fallback: non-VIEW_* permissions, or all of them when the
            // bean has only VIEW_* ones. Write fallback: write permissions,
            // or the read fallback when the bean has none.
            READ_FALLBACK.put(bean,
                    operating.get(bean).isEmpty() ? everything.get(bean) : operating.get(bean));
            // Must follow the READ_FALLBACK put for the same service, because it may reuse that
            // set. Trace for AuditLogService: findAll adds MANAGE_SETTINGS and MANAGE_USERS to
            // everything and operating, but it is read-like, so it adds nothing to writes; log is
            // ANY. writes is therefore empty, and both fallbacks become the same set of
            // MANAGE_SETTINGS and MANAGE_USERS. For BusinessIntelligenceService, operating is
            // empty, so both fallbacks are the single VIEW_BUSINESS_INTELLIGENCE set.
            WRITE_FALLBACK.put(bean,
                    writes.get(bean).isEmpty() ? READ_FALLBACK.get(bean) : writes.get(bean));
        }
    }

    /**
     * The class holds only static lookups and is never instantiated.
     */
    private RemotePermissionTable() { }

    /**
     * Filters by the constant's name rather than by a fixed list, so any Permission whose name
     * starts with VIEW_ is dropped, including any new constant named that way.
     */
    private static Set<Permission> nonViewOnly(Set<Permission> permissions) {
        // Builds a fresh set, so the row's own set stored in METHODS is left unchanged.
        Set<Permission> result = EnumSet.noneOf(Permission.class);
        for (Permission p : permissions) {
            if (!p.name().startsWith("VIEW_")) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * Shared by the static block and fallbackFor, so a method name is classed the same way when
     * the maps are built and when they are read. matches() requires the whole name to fit the
     * pattern, and the trailing .* allows any suffix after the prefix.
     */
    static boolean looksReadOnly(String method) {
        return READ_LIKE.matcher(method).matches();
    }

    /** True when the service has at least one listed method. */
    public static boolean knowsService(String bean) {
        // A service whose rows were all ANY would still count as known even though both its
        // fallbacks would be empty. This check is how such a service is told apart from an absent
        // one, because fallbackFor returns an empty set for both.
        return READ_FALLBACK.containsKey(bean);
    }

    /** The exact requirement for a listed method, or empty when the method is
     *  not listed. */
    public static Optional<Set<Permission>> required(String bean, String method) {
        // Three outcomes: an empty Optional for an unlisted pair; an Optional holding an empty set
        // for an ANY row such as AuditLogService#log; otherwise the row's parsed set. The set
        // returned is the instance stored in METHODS, not a copy.
        return Optional.ofNullable(METHODS.get(bean + "#" + method));
    }

    /** The bean-wide fallback for a method, chosen by whether its name looks
     *  read-only; empty for an unknown service. */
    public static Set<Permission> fallbackFor(String bean, String method) {
        // The method name alone picks the map: an unlisted getX gets the read set and an unlisted
        // archiveX gets the write set. METHODS is not consulted, so this returns a fallback even
        // for a listed method.
        Map<String, Set<Permission>> source = looksReadOnly(method) ? READ_FALLBACK : WRITE_FALLBACK;
        // An unknown service gets a new empty set on each call. A known service gets the stored
        // set itself, which may be the same instance in both fallback maps.
        return source.getOrDefault(bean, EnumSet.noneOf(Permission.class));
    }

    /** The listed calls, as {@code bean#method} keys. */
    static Set<String> listedCalls() {
        // Returns keys such as com.ixrelio.asset.AssetService#get. The set is a view backed by
        // METHODS rather than a copy, and HashMap gives it no fixed iteration order.
        return METHODS.keySet();
    }
}
