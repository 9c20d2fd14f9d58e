/*
 * Exercises sign-in and account management against the full application context under the
 * standalone profile, through the injected user service, session context and security utilities.
 * Each test makes its own accounts with time-suffixed names, because the test methods share one
 * database and must not collide on usernames. The role test logs a user into the shared session
 * and always logs out at the end. The owner tests change other rows directly through the
 * repository and put them back afterwards. The reset test replaces the remote reset service with a
 * local HTTP server.
 */
package com.ixrelio.security;

import com.ixrelio.EbosApplication;
import com.ixrelio.core.SecurityUtils;
import com.ixrelio.license.online.PasswordResetClient;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Signing in, the first owner, what each role may do, Users &amp; Roles, and the refused owner password reset. */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class SignInAndUsersTest {

    @Autowired UserService userService;
    @Autowired SessionContext sessionContext;
    @Autowired SecurityUtils securityUtils;
    @Autowired UserRepository userRepository;

    /**
     * Appends the current nanosecond clock so each call gives a username no other test or earlier
     * run has taken, which the service's duplicate-name check would refuse.
     */
    private static String unique(String name) {
        return name + System.nanoTime();
    }

    @Test
    void signInTakesTheRightPasswordOfAnActiveUserOnly() {
        String name = unique("signin");
        User user = userService.createUser(name, "right-password-1", "Sign In", User.Role.CASHIER);

        // Surrounding spaces and upper case still match, so the lookup trims and ignores case; a
        // successful sign-in also records the last-login time.
        assertThat(userService.authenticate(" " + name.toUpperCase() + " ", "right-password-1"))
                .hasValueSatisfying(u -> assertThat(u.getLastLogin()).isNotNull());
        assertThat(userService.authenticate(name, "wrong-password-1")).isEmpty();
        // A disabled account is refused even with the correct password, so authentication checks
        // the active flag as well as the hash.
        userService.setActive(user.getId(), false);
        assertThat(userService.authenticate(name, "right-password-1")).isEmpty();
        // Once users exist, the first-run owner form is refused.
        assertThatThrownBy(() -> userService.createInitialOwner(unique("owner"), "owner-password-1", "Owner"))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("owner account already exists");
    }

    @Test
    void eachRoleGetsThePermissionsTheScreensExpect() {
        User cashier = userService.createUser(unique("cashier"), "cashier-pass-1", "Cashier", User.Role.CASHIER);
        User manager = userService.createUser(unique("manager"), "manager-pass-1", "Manager", User.Role.MANAGER);
        try {
            // Starts from a signed-out session so that leftovers from another test cannot grant
            // permissions; with nobody signed in, the current username falls back to "system".
            sessionContext.logout();
            assertThat(securityUtils.currentUsername()).isEqualTo("system");
            assertThat(sessionContext.has(Permission.VIEW_DASHBOARD)).isFalse();

            sessionContext.login(cashier);
            assertThat(securityUtils.currentUsername()).isEqualTo(cashier.getUsername());
            assertThat(sessionContext.has(Permission.PROCESS_SALES)).isTrue();
            assertThat(sessionContext.has(Permission.MANAGE_CUSTOMERS)).isTrue();
            // No Settings, Products or Cloud Enrollment for a cashier.
            assertThat(sessionContext.has(Permission.MANAGE_SETTINGS)).isFalse();
            assertThat(sessionContext.has(Permission.MANAGE_USERS)).isFalse();
            assertThat(sessionContext.has(Permission.MANAGE_PRODUCTS)).isFalse();

            // Logging in again replaces the cashier rather than adding to it: the manager gains
            // settings but still lacks user management, which only the owner role has.
            sessionContext.login(manager);
            assertThat(sessionContext.has(Permission.MANAGE_SETTINGS)).isTrue();
            assertThat(sessionContext.has(Permission.MANAGE_USERS)).isFalse();
            assertThat(User.Role.OWNER.permissions()).containsExactlyInAnyOrder(Permission.values());
        } finally {
            sessionContext.logout();
        }
    }

    @Test
    void usersAndRolesAddEditResetDiscordAndEnable() {
        String name = unique("staff");
        User user = userService.createUser(name, "first-pass-12", "Staff One", User.Role.CASHIER);
        // The padded full name is stored trimmed, as the check on "Staff Renamed" below shows.
        userService.updateUser(user.getId(), "  Staff Renamed ", User.Role.MANAGER);
        userService.resetPassword(user.getId(), "second-pass-12");
        userService.updateDiscordUserId(user.getId(), "123456789012345678");
        userService.setActive(user.getId(), false);
        // Disabling then enabling must leave the account usable, and the check below finds it
        // active.
        userService.setActive(user.getId(), true);

        User found = userService.findAll().stream().filter(u -> u.getId().equals(user.getId())).findFirst().orElseThrow();
        assertThat(found.getFullName()).isEqualTo("Staff Renamed");
        assertThat(found.getRole()).isEqualTo(User.Role.MANAGER);
        assertThat(found.getDiscordUserId()).isEqualTo("123456789012345678");
        assertThat(found.isActive()).isTrue();
        // After the reset only the new password works; the old one is refused.
        assertThat(userService.authenticate(name, "first-pass-12")).isEmpty();
        assertThat(userService.authenticate(name, "second-pass-12")).isPresent();

        // The form's mistakes are refused and change nothing.
        assertThatThrownBy(() -> userService.createUser(name.toUpperCase(), "another-pass-1", "Twin", User.Role.CASHIER))
                .hasMessageContaining("already taken");
        // "short" has 5 characters, under the 10-character minimum, so creation is refused; the
        // same rule applies to a reset.
        assertThatThrownBy(() -> userService.createUser(unique("short"), "short", "Short", User.Role.CASHIER))
                .hasMessageContaining("at least 10");
        assertThatThrownBy(() -> userService.updateUser(user.getId(), " ", User.Role.CASHIER))
                .hasMessageContaining("Full name is required");
        assertThatThrownBy(() -> userService.resetPassword(user.getId(), "tiny"))
                .hasMessageContaining("at least 10");
        // The refused edit would have made this user a cashier, so the manager role confirms that
        // the failed calls saved nothing.
        assertThat(userService.authenticate(name, "second-pass-12"))
                .hasValueSatisfying(u -> assertThat(u.getRole()).isEqualTo(User.Role.MANAGER));
    }

    @Test
    void aDisabledOwnerTakesAnotherRoleWhileTheLastActiveOwnerKeepsTheirs() {
        // Two owners are created so that one can be demoted while the other stays, which shows the
        // last-owner rule depends on active owners only.
        User owner = userService.createUser(unique("owner"), "owner-pass-123", "Owner", User.Role.OWNER);
        User former = userService.createUser(unique("former"), "former-pass-12", "Former Owner", User.Role.OWNER);
        userService.setActive(former.getId(), false);
        // Only `owner` stays an active owner while this runs.
        java.util.List<User> others = userRepository.findAll().stream()
                .filter(u -> u.getRole() == User.Role.OWNER && u.isActive() && !u.getId().equals(owner.getId())).toList();
        // Other tests' active owners are switched off straight through the repository, bypassing
        // the service rules, so that `owner` is really the last one; the finally block turns them
        // back on.
        others.forEach(u -> { u.setActive(false); userRepository.save(u); });
        try {
            // The disabled former owner does not count towards the last-owner rule, so demoting it
            // succeeds.
            assertThat(userService.updateUser(former.getId(), "Former Owner", User.Role.MANAGER).getRole())
                    .isEqualTo(User.Role.MANAGER);
            assertThatThrownBy(() -> userService.updateUser(owner.getId(), "Owner", User.Role.MANAGER))
                    .hasMessageContaining("last remaining owner");
        } finally {
            others.forEach(u -> { u.setActive(true); userRepository.save(u); });
        }
    }

    @Test
    void aRefusedOwnerPasswordResetShowsWhyAndChangesNothing() throws Exception {
        String owner = unique("owner") + "@reset.test";
        userService.createUser(owner, "owner-pass-123", "Owner", User.Role.OWNER);
        // Binds to the loopback address on port 0 so the system picks a free port, read back below
        // to build the client URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/public/password-reset-requests", ex -> {
            // The request body is read fully before replying, so the client does not fail while
            // still sending it.
            ex.getRequestBody().readAllBytes();
            // Answers 403 with a length of -1, meaning no response body, so the client has only
            // the status code to report.
            ex.sendResponseHeaders(403, -1);
            ex.close();
        });
        server.start();
        try {
            PasswordResetClient client = new PasswordResetClient("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            assertThatThrownBy(client::requestCode).isInstanceOf(PasswordResetClient.ResetException.class)
                    .hasMessage("Could not start a password reset (HTTP 403).");
            assertThatThrownBy(() -> client.verify(java.util.UUID.randomUUID(), "12345678"))
                    .hasMessage("Could not verify the code (HTTP 403).");
        } finally {
            server.stop(0);
        }
        // The refused reset left the owner's password untouched.
        assertThat(userService.authenticate(owner, "owner-pass-123")).isPresent();
    }
}
