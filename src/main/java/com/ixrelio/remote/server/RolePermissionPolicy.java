/*
 * Decides whether a user may run a named method of a named service, returning an empty Optional to
 * allow and a message to refuse. denial applies the mode and the sign-in check and logs refusals.
 * evaluate looks the call up in RemotePermissionTable: first the listed method, then the service's
 * fallback set, and otherwise owner only. The only state shared between calls is the set of
 * unlisted methods already logged.
 */
package com.ixrelio.remote.server;

import com.ixrelio.security.Permission;
import com.ixrelio.security.User;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * The permission policy the server uses: a listed method needs one of the permissions the table names for it, an
 * unlisted method of a known service falls back to the service's usual permissions, and a method of a service the
 * table does not know about is allowed only to the owner rather than to everyone signed in.
 *
 * <p>How strict it is depends on {@code ebos.permissions.mode}. {@code enforce} (the default) actually turns calls
 * away. {@code log-only} works out the answer and writes it to the log but lets the call through. {@code off} does
 * nothing at all.
 */
@Component
@Profile("ebos-server")
public class RolePermissionPolicy implements PermissionPolicy {

    private static final Logger log = LoggerFactory.getLogger(RolePermissionPolicy.class);

    /** Deliberately vague: it goes to the other end, and says nothing about what was asked for. */
    static final String MESSAGE = "You do not have permission to do this.";

    enum Mode {
        ENFORCE, LOG_ONLY, OFF;

        static Mode parse(String value) {
            // Null becomes an empty string, and any value not recognised, including a misspelling,
            // falls to ENFORCE. Case and underscores are normalised, so LOG_ONLY and Log-Only both
            // give LOG_ONLY.
            String v = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT).replace("_", "-");
            return switch (v) {
                case "off" -> OFF;
                case "log-only", "logonly", "log" -> LOG_ONLY;
                default -> ENFORCE;
            };
        }
    }

    private final Mode mode;
    /** Methods already reported, so an unlisted one is not logged on every call. */
    private final Set<String> reportedUnlisted = ConcurrentHashMap.newKeySet();

    @Autowired
    public RolePermissionPolicy(Environment environment) {
        // The property defaults to enforce, so a server with no setting refuses calls.
        this(Mode.parse(environment.getProperty("ebos.permissions.mode", "enforce")));
    }

    RolePermissionPolicy(Mode mode) {
        this.mode = mode;
    }

    @Override
    public Optional<String> denial(User user, String bean, String method) {
        // OFF returns before the sign-in check, so in that mode even a call with no user passes.
        if (mode == Mode.OFF) {
            return Optional.empty();
        }
        // A missing user is refused in both ENFORCE and LOG_ONLY; log-only relaxes permissions,
        // not sign-in.
        if (user == null) {
            return Optional.of("Sign in first.");
        }
        Optional<String> reason = evaluate(user, bean, method);
        if (reason.isEmpty()) {
            return Optional.empty();
        }
        log.warn("{} {}: {}", mode == Mode.LOG_ONLY ? "Would refuse" : "Refused", user.getUsername(), reason.get());
        // The detailed reason goes only to the log; the caller always receives the fixed MESSAGE.
        return mode == Mode.LOG_ONLY ? Optional.empty() : Optional.of(MESSAGE);
    }

    /** The reason carried for the log: it names the permission that was missing, which the user never sees. */
    Optional<String> evaluate(User user, String bean, String method) {
        String name = bean.substring(bean.lastIndexOf('.') + 1) + "." + method;
        Optional<Set<Permission>> listed = RemotePermissionTable.required(bean, method);
        if (listed.isPresent()) {
            Set<Permission> needed = listed.get();
            // An empty set in the table means any signed-in user may call the method.
            if (needed.isEmpty() || hasAny(user, needed)) {
                return Optional.empty();
            }
            return Optional.of(name + " needs one of " + needed);
        }
        if (RemotePermissionTable.knowsService(bean)) {
            // add returns true only the first time for each service and method pair, so the info
            // line appears once per pair for the life of this instance; the set only grows.
            if (reportedUnlisted.add(bean + "#" + method)) {
                log.info("{} is not in the permission table; using the service's usual permissions", name);
            }
            Set<Permission> needed = RemotePermissionTable.fallbackFor(bean, method);
            return hasAny(user, needed) ? Optional.empty() : Optional.of(name + " (not listed) needs one of " + needed);
        }
        // Reached only for a service the table does not know at all.
        return user.getRole() == User.Role.OWNER ? Optional.empty()
                : Optional.of(name + " is not used by any screen and is limited to the owner");
    }

    private static boolean hasAny(User user, Set<Permission> needed) {
        for (Permission p : needed) {
            if (user.hasPermission(p)) {
                return true;
            }
        }
        return false;
    }
}
