/*
 * Decides which dashboard widgets the manager and cashier roles may see, and stores both choices
 * as widget-name text on one shared DashboardVisibility row. Reads go through visibleFor, which
 * returns every widget for the owner and otherwise picks the role's column, using defaults when
 * that column is null. Writes check the session's permissions, load or create the single row, then
 * overwrite one role's column. serialize and parse convert between an EnumSet and the stored text.
 */
package com.ixrelio.dashboard;

import com.ixrelio.security.Permission;
import com.ixrelio.security.SessionContext;
import com.ixrelio.security.User;

import java.time.LocalDateTime;
import java.util.EnumSet;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Controls which Dashboard widgets each role may see.
 *
 * Rules:
 *  - the owner always sees every widget (returned by {@link #visibleFor}, but never
 *    stored — saving a list for the owner is rejected);
 *  - only someone who can manage users or settings can change visibility;
 *  - a role with no saved list falls back to its default.
 */
@Service
public class DashboardVisibilityService {

    private final DashboardVisibilityRepository repository;
    private final SessionContext sessionContext;

    public DashboardVisibilityService(DashboardVisibilityRepository repository, SessionContext sessionContext) {
        this.repository = repository;
        this.sessionContext = sessionContext;
    }

    /** What the current user may see on the dashboard, whatever their role. */
    @Transactional(readOnly = true)
    public Set<DashboardWidget> visibleForCurrentUser() {
        // A missing user or role gives an empty set, so nothing is shown and the role defaults are
        // not used.
        User user = sessionContext.getCurrentUser();
        if (user == null || user.getRole() == null) {
            return EnumSet.noneOf(DashboardWidget.class);
        }
        return visibleFor(user.getRole());
    }

    @Transactional(readOnly = true)
    public Set<DashboardWidget> visibleFor(User.Role role) {
        if (role == User.Role.OWNER) {
            // Owner always sees the whole dashboard, whatever may have been saved.
            return EnumSet.allOf(DashboardWidget.class);
        }
        // The blank row is never saved here; with no stored row, both columns are null and every
        // role gets its defaults.
        DashboardVisibility row = repository.findById(DashboardVisibility.SINGLETON_ID)
                .orElseGet(DashboardVisibility::new);
        // Every role other than MANAGER reads the cashier column.
        String stored = (role == User.Role.MANAGER) ? row.getManagerWidgets() : row.getCashierWidgets();
        // Null means never set or reset. A deliberately empty choice is stored as "-", which
        // parses to an empty set and does not fall back to defaults.
        return stored == null ? defaultsFor(role) : parse(stored);
    }

    @Transactional
    public void save(User.Role role, Set<DashboardWidget> visible) {
        // The permission check comes first, so a caller without access gets SecurityException even
        // when passing OWNER or null.
        requireSettingsAccess();
        if (role == null || role == User.Role.OWNER) {
            throw new IllegalArgumentException("The owner always sees the whole dashboard.");
        }
        DashboardVisibility row = loadOrCreate();
        String value = serialize(visible);
        if (role == User.Role.MANAGER) {
            row.setManagerWidgets(value);
        } else {
            row.setCashierWidgets(value);
        }
        row.setUpdatedAt(LocalDateTime.now());
        repository.save(row);
    }

    /** Back to the built-in default for one role. */
    @Transactional
    public void resetToDefaults(User.Role role) {
        requireSettingsAccess();
        if (role == null || role == User.Role.OWNER) {
            // Owner and null are ignored here, not rejected as in save.
            return;
        }
        DashboardVisibility row = loadOrCreate();
        if (role == User.Role.MANAGER) {
            row.setManagerWidgets(null);
        } else {
            row.setCashierWidgets(null);
        }
        row.setUpdatedAt(LocalDateTime.now());
        repository.save(row);
    }

    private DashboardVisibility loadOrCreate() {
        DashboardVisibility row = repository.findById(DashboardVisibility.SINGLETON_ID)
                .orElseGet(DashboardVisibility::new);
        // The id is set even on a freshly created row, so that repository.save writes to the one
        // shared row.
        row.setId(DashboardVisibility.SINGLETON_ID);
        return row;
    }

    private void requireSettingsAccess() {
        if (!sessionContext.has(Permission.MANAGE_USERS)
                && !sessionContext.has(Permission.MANAGE_SETTINGS)) {
            throw new SecurityException("You do not have permission to change dashboard access.");
        }
    }

    static Set<DashboardWidget> defaultsFor(User.Role role) {
        Set<DashboardWidget> defaults = EnumSet.noneOf(DashboardWidget.class);
        for (DashboardWidget widget : DashboardWidget.values()) {
            // Only a cashier is filtered. A manager gets every widget, and visibleFor never calls
            // this for the owner.
            if (role != User.Role.CASHIER || widget.cashierDefault()) {
                defaults.add(widget);
            }
        }
        return defaults;
    }

    /** Comma-separated; an empty list is written as "-" so it can be told apart from "never set". */
    static String serialize(Set<DashboardWidget> widgets) {
        if (widgets == null || widgets.isEmpty()) {
            return "-";
        }
        // Stable order, so the stored text only changes when the choice does.
        StringBuilder joined = new StringBuilder();
        // Walking the enum rather than the set keeps declaration order. For example,
        // {CASH_BALANCE, SALES_BILLED} becomes "SALES_BILLED,CASH_BALANCE".
        for (DashboardWidget widget : DashboardWidget.values()) {
            if (widgets.contains(widget)) {
                if (joined.length() > 0) {
                    joined.append(',');
                }
                joined.append(widget.name());
            }
        }
        return joined.toString();
    }

    /** Unknown names are skipped, not fatal. */
    static Set<DashboardWidget> parse(String stored) {
        Set<DashboardWidget> result = EnumSet.noneOf(DashboardWidget.class);
        // For "-", the only token is "-". It is not empty, valueOf rejects it, and the result is
        // an empty set. For "SALES_BILLED, CASH_BALANCE", trimming lets both names match.
        for (String token : stored.split(",")) {
            String name = token.trim();
            if (name.isEmpty()) {
                continue;
            }
            try {
                result.add(DashboardWidget.valueOf(name));
            } catch (IllegalArgumentException ignored) {
                // A stored name this build no longer recognises: drop it quietly.
            }
        }
        return result;
    }
}
