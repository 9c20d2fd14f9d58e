/*
 * Decides whether a network request may reach a service and, if so, which single method it means.
 * Allowed interfaces are indexed by fully qualified class name. resolve checks that name first,
 * then any per-service method list. It then finds the public method whose name and parameter class
 * names match exactly, keeps the one with the narrowest return type, and rejects it unless its
 * parameter and return types pass WireSafety. Only after all of that does it ask the bean lookup
 * for the instance, so the constructors differ only in where beans come from and which
 * restrictions apply.
 */
package com.ixrelio.remote.server;

import com.ixrelio.asset.AssetService;
import com.ixrelio.audit.AuditLogService;
import com.ixrelio.bundle.BundleService;
import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.core.ImageStorageService;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.dashboard.DashboardVisibilityService;
import com.ixrelio.employee.EmployeePaymentService;
import com.ixrelio.employee.EmployeeService;
import com.ixrelio.expense.ExpenseService;
import com.ixrelio.fiscal.FiscalSettingsService;
import com.ixrelio.integration.DiscordService;
import com.ixrelio.intelligence.BusinessIntelligenceService;
import com.ixrelio.inventory.BatchCostingService;
import com.ixrelio.inventory.InventoryAdjustmentService;
import com.ixrelio.inventory.InventoryService;
import com.ixrelio.inventory.StockTakeService;
import com.ixrelio.loan.LoanService;
import com.ixrelio.messaging.MessageLogService;
import com.ixrelio.messaging.MessageTemplateService;
import com.ixrelio.product.CategoryService;
import com.ixrelio.product.ProductAttributeService;
import com.ixrelio.product.ProductImageService;
import com.ixrelio.product.ProductLocationService;
import com.ixrelio.product.ProductRelationshipService;
import com.ixrelio.product.ProductService;
import com.ixrelio.product.ProductTagService;
import com.ixrelio.product.SupplierPackagingService;
import com.ixrelio.product.UnitConversionService;
import com.ixrelio.purchase.PurchaseService;
import com.ixrelio.quotation.QuotationPdfService;
import com.ixrelio.quotation.QuotationService;
import com.ixrelio.remote.wire.RemoteRepositories;
import com.ixrelio.remote.wire.RpcException;
import com.ixrelio.remote.wire.WireSafety;
import com.ixrelio.remote.wire.WireTypes;
import com.ixrelio.report.ReportPdfService;
import com.ixrelio.report.ReportService;
import com.ixrelio.sales.ReceiptService;
import com.ixrelio.sales.SaleReturnService;
import com.ixrelio.sales.SalesService;
import com.ixrelio.services.ServiceCatalogService;
import com.ixrelio.services.ServicePricingService;
import com.ixrelio.settings.BusinessProfileService;
import com.ixrelio.supplier.SupplierService;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * The services the network server will call, and the only ones it will call. A service missing from this list cannot be
 * reached over the network at all. A name that isn&#39;t on it is turned away before it reaches the container.
 */
@Component
@Profile("ebos-server")
public class RemoteServiceRegistry {

    /**
     * Everything a connected screen is allowed to reach.
     */
    static final Set<Class<?>> DEFAULT_ALLOWED = Set.of(ProductService.class, ProductLocationService.class,
            ProductImageService.class, UnitConversionService.class, SupplierPackagingService.class,
            CategoryService.class, ProductTagService.class, ProductAttributeService.class,
            ProductRelationshipService.class, BundleService.class, InventoryService.class,
            InventoryAdjustmentService.class, StockTakeService.class, BatchCostingService.class, CustomerService.class,
            SupplierService.class, EmployeeService.class, EmployeePaymentService.class, LoanService.class,
            AssetService.class, CashBankService.class, ExpenseService.class, SalesService.class,
            SaleReturnService.class, ReceiptService.class, ServiceCatalogService.class, ServicePricingService.class,
            QuotationService.class, QuotationPdfService.class, PurchaseService.class, ReportService.class,
            ReportPdfService.class, BusinessIntelligenceService.class, AuditLogService.class,
            BusinessProfileService.class, FiscalSettingsService.class, DashboardVisibilityService.class,
            MessageTemplateService.class, MessageLogService.class, ImageStorageService.class, DiscordService.class);

    /** A resolved call, ready to run: the bean to call, the method, and the interface it was chosen on. */
    public record Invocation(Object bean, Method method, Class<?> type) {}

    /**
     * Keyed by Class.getName, so a request must send the fully qualified name such as
     * com.ixrelio.product.ProductService; a simple name is never found. Filled only in the
     * constructor and read by resolve.
     */
    private final Map<String, Class<?>> allowedByName = new ConcurrentHashMap<>();
    /**
     * Services that name which of their methods a screen may call. A service not named here answers any method it
     * has.
     */
    private final Map<Class<?>, Set<String>> restricted;
    /**
     * Called only at the very end of resolve, after every check has passed, so a rejected request
     * never causes a bean to be fetched.
     */
    private final Function<Class<?>, Object> beanLookup;

    @Autowired
    public RemoteServiceRegistry(ApplicationContext context) {
        // Used by the container: the default list, the method restrictions from
        // RemoteRepositories.READ_ONLY, and ApplicationContext.getBean to fetch the instance for
        // each interface.
        this(DEFAULT_ALLOWED, RemoteRepositories.READ_ONLY, context::getBean);
    }

    public RemoteServiceRegistry(Set<Class<?>> allowed, Function<Class<?>, Object> beanLookup) {
        // With an empty restriction map every listed service answers all of its public wire-safe
        // methods.
        this(allowed, Map.of(), beanLookup);
    }

    /**
     * @param restricted allowed services that only some of their methods may be called on; anything not named here is
     *     allowed in full
     */
    public RemoteServiceRegistry(Set<Class<?>> allowed, Map<Class<?>, Set<String>> restricted,
            Function<Class<?>, Object> beanLookup) {
        for (Class<?> type : allowed) {
            allowedByName.put(type.getName(), type);
        }
        // A restricted type becomes reachable even when it is missing from allowed, and its entry
        // in restricted then limits it to the named methods; a type in both sets is just put twice
        // under the same key.
        for (Class<?> type : restricted.keySet()) {
            allowedByName.put(type.getName(), type);
        }
        this.restricted = restricted;
        this.beanLookup = beanLookup;
    }

    /**
     * Resolves a requested call to exactly one method on an allowed service, picking the most specific match.
     * Parameter types are compared as class names.
     */
    public Invocation resolve(String beanName, String methodName, List<String> paramTypeNames) {
        // Checks run cheapest first: missing names, then the allow list, then the method
        // restriction, all before any reflection over the interface.
        if (beanName == null || methodName == null) {
            throw new RpcException("BAD_REQUEST", "A service and a method are required.");
        }
        Class<?> type = allowedByName.get(beanName);
        if (type == null) {
            throw new RpcException("NOT_ALLOWED", "This service is not available over the network: " + beanName);
        }
        // The restriction is by method name alone, so naming a method admits every overload of it.
        Set<String> onlyThese = restricted.get(type);
        if (onlyThese != null && !onlyThese.contains(methodName)) {
            throw new RpcException("NOT_ALLOWED", "The method " + simpleName(beanName) + "." + methodName
                    + " cannot be called over the network.");
        }
        Method found = null;
        // getMethods includes inherited public methods, so an interface that narrows the return
        // type of an inherited method can yield two entries with the same name and parameters; the
        // loop keeps the narrower one, and when return types are unrelated the first one seen
        // stays.
        for (Method m : type.getMethods()) {
            if (matches(m, methodName, paramTypeNames)) {
                if (found == null || moreSpecific(m, found)) {
                    found = m;
                }
            }
        }
        if (found == null) {
            throw new RpcException("NO_SUCH_METHOD", "No method " + simpleName(beanName) + "." + methodName
                    + paramTypeNames);
        }
        // Checked only on the chosen method, after overload selection, so an unsafe overload with
        // other parameters does not block this one.
        if (!isWireSafe(found, type)) {
            throw new RpcException("NOT_ALLOWED", "The method " + simpleName(beanName) + "." + methodName
                    + " cannot be called over the network.");
        }
        // The Invocation carries the interface the method was found on, which RpcInvoker later
        // passes to WireTypes when reading arguments.
        return new Invocation(beanLookup.apply(type), found, type);
    }

    /**
     * Only the methods this returns true for can be called over the network: every parameter type and the return type
     * must be wire-safe.
     */
    static boolean isWireSafe(Method m, Class<?> owner) {
        // The first parameter that fails ends the check before the return type is looked at; types
        // come from WireTypes relative to owner rather than from the method alone.
        for (int i = 0; i < m.getParameterCount(); i++) {
            if (!WireSafety.isSafe(WireTypes.parameterType(m, i, owner))) {
                return false;
            }
        }
        return WireSafety.isSafe(WireTypes.returnType(m, owner));
    }

    private static boolean matches(Method m, String name, List<String> paramTypeNames) {
        // Static, bridge and synthetic methods and anything declared on Object can never be called
        // remotely, even when the name matches.
        if (!m.getName().equals(name) || java.lang.reflect.Modifier.isStatic(m.getModifiers()) || m.isBridge() || m.isSynthetic() || m.getDeclaringClass() == Object.class) {
            return false;
        }
        Class<?>[] params = m.getParameterTypes();
        if (params.length != paramTypeNames.size()) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            // Names compare as Class.getName gives them: primitives as int or long, boxed types as
            // java.lang.Long, arrays in descriptor form. A method find(long) therefore matches the
            // list [long] but not [java.lang.Long].
            if (!params[i].getName().equals(paramTypeNames.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Between two methods with the same parameters, prefers the one whose return type is the narrower of the two. */
    private static boolean moreSpecific(Method candidate, Method current) {
        // Example: if the current pick returns Object and the candidate returns String, Object is
        // assignable from String and the two differ, so the candidate wins; equal return types
        // keep the current pick.
        return current.getReturnType().isAssignableFrom(candidate.getReturnType()) && current.getReturnType() != candidate.getReturnType();
    }

    private static String simpleName(String fqn) {
        // With no dot, lastIndexOf gives -1 and the whole string comes back;
        // com.ixrelio.product.ProductService becomes ProductService.
        return fqn.substring(fqn.lastIndexOf('.') + 1);
    }
}
