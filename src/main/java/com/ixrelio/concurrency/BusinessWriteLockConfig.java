/*
 * Builds a Spring AOP advisor that wraps matching service methods in one shared BusinessWriteLock.
 * The bean reads the enable flag and the timeout from the environment, converts seconds to
 * milliseconds and passes them to advisorFor. advisorFor pairs the locking interceptor with either
 * the name-based pointcut or one that never matches. Every advised method in every listed service
 * contends for the same lock instance.
 */
package com.ixrelio.concurrency;

import java.lang.reflect.Method;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.Advisor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.StaticMethodMatcherPointcut;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;

/**
 * Wires the optional declarative write lock for selected EBOS business services.
 *
 * <p>Only concrete service classes named here are advised.</p>
 */
@Configuration(proxyBeanMethods = false)
public class BusinessWriteLockConfig {

    /**
     * The pointcut compares these exactly with the target class name, so a subclass or a renamed
     * service is not locked unless its name is listed here.
     */
    static final Set<String> LOCKED_SERVICES = Set.of(
            "com.ixrelio.sales.SalesService",
            "com.ixrelio.sales.SaleReturnService",
            "com.ixrelio.purchase.PurchaseService",
            "com.ixrelio.inventory.InventoryAdjustmentService",
            "com.ixrelio.inventory.StockTakeService",
            "com.ixrelio.inventory.InventoryService",
            "com.ixrelio.inventory.BatchCostingService",
            "com.ixrelio.product.ProductService",
            "com.ixrelio.bundle.BundleService",
            "com.ixrelio.customer.CustomerService",
            "com.ixrelio.supplier.SupplierService",
            "com.ixrelio.cashbank.CashBankService",
            "com.ixrelio.loan.LoanService",
            "com.ixrelio.asset.AssetService",
            "com.ixrelio.quotation.QuotationService",
            "com.ixrelio.expense.ExpenseService",
            "com.ixrelio.employee.EmployeePaymentService"
    );

    /**
     * A static bean method lets Spring create the advisor early, before the beans it advises,
     * without first building this configuration class.
     */
    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public static Advisor businessWriteLockAdvisor(Environment environment) {
        boolean enabled = environment.getProperty("ebos.write-lock.enabled", Boolean.class, true);
        // With the default, 30 seconds becomes 30 * 1000 = 30000 ms of waiting before the busy
        // message.
        long timeoutSeconds = environment.getProperty("ebos.write-lock.timeout-seconds", Long.class, 30L);
        return advisorFor(LOCKED_SERVICES, enabled, timeoutSeconds * 1000L);
    }

    static Advisor advisorFor(Set<String> serviceClassNames, boolean enabled, long timeoutMillis) {
        // One lock is created per advisor, so all advised methods share it; each call to
        // advisorFor yields an independent lock.
        BusinessWriteLock lock = new BusinessWriteLock(timeoutMillis);
        // The rest of the interceptor chain and the target method both run inside lock.run, and
        // their exceptions pass through unchanged.
        MethodInterceptor interceptor = invocation -> lock.run(invocation::proceed);
        DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor(
                enabled ? new BusinessWriteLockPointcut(serviceClassNames) : neverMatches(),
                interceptor);
        // Highest precedence places this advice outside lower-precedence advice, such as
        // default-ordered transaction advice, so the lock covers the whole transaction, including
        // its commit or rollback.
        advisor.setOrder(Ordered.HIGHEST_PRECEDENCE);
        return advisor;
    }

    private static StaticMethodMatcherPointcut neverMatches() {
        return new StaticMethodMatcherPointcut() {
            @Override
            public boolean matches(Method method, Class<?> targetClass) {
                return false;
            }
        };
    }
}
