/*
 * Checks the Server's remote-call rules directly on their classes, with no Server running. The
 * permission policy decides by user, role and mode over the permission table. The login throttle
 * and the token service each take a clock supplier, so the tests move an AtomicLong forward
 * instead of sleeping. The service registry resolves a service or repository name plus a method
 * name, and the wire JSON mapper is checked on a user.
 */
package com.ixrelio.remote.server;

import com.ixrelio.product.CategoryRepository;
import com.ixrelio.remote.wire.RemoteRepositories;
import com.ixrelio.remote.wire.RpcException;
import com.ixrelio.remote.wire.WireJson;
import com.ixrelio.security.User;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The rules the Server's remote calls rest on, without a running Server. */
class RemoteRulesTest {

    /**
     * A bean name that is also a loadable class name, so the same string serves both the
     * permission policy and the registry's resolve.
     */
    private static final String PRODUCTS = "com.ixrelio.product.ProductService";

    /**
     * In ENFORCE a cashier may call findAll on products but not findAllIncludingInactive. An
     * unknown service is open only to the owner. A null user gets the sign-in message before any
     * role is looked at.
     */
    @Test
    void thePermissionTableDecidesByRoleAndModeAndNamesRealMethods() {
        User cashier = new User("c", "x", "C", User.Role.CASHIER);
        User owner = new User("o", "x", "O", User.Role.OWNER);
        RolePermissionPolicy enforce = new RolePermissionPolicy(RolePermissionPolicy.Mode.ENFORCE);

        assertThat(enforce.denial(cashier, PRODUCTS, "findAll")).isEmpty();
        assertThat(enforce.denial(cashier, PRODUCTS, "findAllIncludingInactive"))
                .contains(RolePermissionPolicy.MESSAGE);
        // Unlisted: a write-like name takes the service's write permissions.
        assertThat(enforce.denial(cashier, PRODUCTS, "archiveEverything")).contains(RolePermissionPolicy.MESSAGE);
        // A service the table does not know is the owner's alone.
        assertThat(enforce.denial(cashier, "com.ixrelio.x.Unknown", "findAll")).contains(RolePermissionPolicy.MESSAGE);
        assertThat(enforce.denial(owner, "com.ixrelio.x.Unknown", "findAll")).isEmpty();
        assertThat(enforce.denial(null, PRODUCTS, "findAll")).contains("Sign in first.");
        // LOG_ONLY gives no denial even where ENFORCE refuses, and OFF lets through even a null
        // user on a write.
        assertThat(new RolePermissionPolicy(RolePermissionPolicy.Mode.LOG_ONLY)
                .denial(cashier, PRODUCTS, "findAllIncludingInactive")).isEmpty();
        assertThat(new RolePermissionPolicy(RolePermissionPolicy.Mode.OFF).denial(null, PRODUCTS, "save")).isEmpty();
        // Parsing ignores case, and "enforced" still maps to ENFORCE.
        assertThat(RolePermissionPolicy.Mode.parse("Log_Only")).isEqualTo(RolePermissionPolicy.Mode.LOG_ONLY);
        assertThat(RolePermissionPolicy.Mode.parse("enforced")).isEqualTo(RolePermissionPolicy.Mode.ENFORCE);

        // Each listed call has the form "Class#method" and must name a public method of a class
        // that loads. getMethods includes inherited public methods, so renaming a service method
        // without updating the table fails here.
        for (String call : RemotePermissionTable.listedCalls()) {
            String[] parts = call.split("#");
            assertThat(Arrays.stream(load(parts[0]).getMethods()).anyMatch(m -> m.getName().equals(parts[1])))
                    .as(call).isTrue();
        }
    }

    @Test
    void fiveWrongPasswordsLockTheNameForFiveMinutes() {
        // The throttle reads time from this counter, so the test controls the clock, starting at
        // 1000 ms.
        AtomicLong now = new AtomicLong(1_000);
        LoginThrottle throttle = new LoginThrottle(now::get);
        // One failure short of MAX_FAILURES leaves the name open. The failure below, written "
        // ALICE ", counts against "alice", so names are compared trimmed and without case.
        for (int i = 0; i < LoginThrottle.MAX_FAILURES - 1; i++) {
            throttle.recordFailure("Alice");
        }
        assertThat(throttle.isLocked("alice")).isFalse();
        throttle.recordFailure(" ALICE ");
        assertThat(throttle.isLocked("alice")).isTrue();
        assertThat(throttle.isLocked("bob")).isFalse();
        // Advancing by exactly LOCK_MILLIS ends the lock.
        now.addAndGet(LoginThrottle.LOCK_MILLIS);
        assertThat(throttle.isLocked("alice")).isFalse();
        // The lapsed lock starts the count again.
        throttle.recordFailure("alice");
        assertThat(throttle.isLocked("alice")).isFalse();
        // 1 + 3 failures, then a success clears the count, so one more failure is far short of
        // locking.
        for (int i = 0; i < 3; i++) {
            throttle.recordFailure("alice");
        }
        throttle.recordSuccess("alice");
        throttle.recordFailure("alice");
        assertThat(throttle.isLocked("alice")).isFalse();
    }

    @Test
    void aTokenLapsesAfterTwelveIdleHoursAndEndsWhenRevoked() {
        AtomicLong now = new AtomicLong(0);
        // Issuing twice to the same user gives two different tokens.
        TokenService tokens = new TokenService(now::get);
        User user = new User("u", "x", "U", User.Role.CASHIER);
        String token = tokens.issue(user);
        assertThat(tokens.issue(user)).isNotEqualTo(token);

        // One millisecond short of the idle timeout, the token still resolves to the same User
        // object.
        now.addAndGet(TokenService.IDLE_TIMEOUT_MILLIS - 1);
        assertThat(tokens.lookup(token)).containsSame(user);
        // That use restarted the idle time.
        now.addAndGet(TokenService.IDLE_TIMEOUT_MILLIS - 1);
        assertThat(tokens.lookup(token)).isPresent();
        // The last use was at 2 × (T − 1) and now is 3T − 2, an idle gap of exactly T, which is
        // enough to lapse the token.
        now.addAndGet(TokenService.IDLE_TIMEOUT_MILLIS);
        assertThat(tokens.lookup(token)).isEmpty();

        String other = tokens.issue(user);
        tokens.revoke(other);
        assertThat(tokens.lookup(other)).isEmpty();
        // A null token gives an empty result rather than an exception.
        assertThat(tokens.lookup(null)).isEmpty();
    }

    @Test
    void onlyListedWireSafeMethodsResolveAndNoPasswordHashLeaves() {
        // The factory hands back a plain Object for every type, so only name and method resolution
        // is tested, never a real bean.
        RemoteServiceRegistry registry = new RemoteServiceRegistry(RemoteServiceRegistry.DEFAULT_ALLOWED,
                RemoteRepositories.READ_ONLY, type -> new Object());

        assertThat(registry.resolve(PRODUCTS, "findAll", List.of()).method().getName()).isEqualTo("findAll");
        assertThat(registry.resolve(CategoryRepository.class.getName(), "findAll", List.of()).type())
                .isEqualTo(CategoryRepository.class);
        assertRefused(registry, "com.ixrelio.security.UserService", "findAll", "NOT_ALLOWED");
        // deleteAll on a repository is refused with NOT_ALLOWED, while an unknown method name gets
        // the separate NO_SUCH_METHOD code.
        assertRefused(registry, CategoryRepository.class.getName(), "deleteAll", "NOT_ALLOWED");
        // Its answer is a provider bean (an interface), which cannot cross the wire.
        assertRefused(registry, "com.ixrelio.fiscal.FiscalSettingsService", "activeProvider", "NOT_ALLOWED");
        assertRefused(registry, PRODUCTS, "noSuchMethod", "NO_SUCH_METHOD");

        User user = new User("u", "secret-hash", "U", User.Role.OWNER);
        // Serialising through the wire mapper drops passwordHash but keeps the other fields, such
        // as username.
        assertThat(WireJson.mapper().valueToTree(user).has("passwordHash")).isFalse();
        assertThat(WireJson.mapper().valueToTree(user).path("username").asText()).isEqualTo("u");
    }

    private static void assertRefused(RemoteServiceRegistry registry, String bean, String method, String code) {
        assertThatThrownBy(() -> registry.resolve(bean, method, List.of()))
                .isInstanceOfSatisfying(RpcException.class, e -> assertThat(e.code()).isEqualTo(code));
    }

    /**
     * Turns a missing class into an assertion failure that names the service the table lists.
     */
    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("The permission table names a missing service " + name, e);
        }
    }
}
