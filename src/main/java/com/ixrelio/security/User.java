/*
 * JPA entity for one person who can sign in: a unique username, a BCrypt password hash, a display
 * name, one Role, an active flag, the time of the last successful sign-in and an optional Discord
 * user ID. What a user may do follows from the role alone: Role holds the fixed set of Permissions
 * it grants, and hasPermission looks the permission up in that set.
 */
package com.ixrelio.security;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A user account.
 *
 * <p>Which role holds which {@link Permission}, as the screens and the Server's permission table
 * imply:
 * <ul>
 *   <li><b>OWNER</b> - every permission. The Server allows a service it has no rule for only to
 *       the owner (RolePermissionPolicy), the owner always sees the whole dashboard
 *       (DashboardVisibilityService), and {@link Permission#MANAGE_USERS} is the owner's alone:
 *       SettingsView calls it the administrator permission (Users &amp; Roles, Software Updates,
 *       Setup Type).</li>
 *   <li><b>MANAGER</b> - every permission except {@code MANAGE_USERS}. The screens that open to
 *       "MANAGE_USERS or MANAGE_SETTINGS" (the Settings entry in MainShell, Dashboard Access,
 *       Fiscal Integration, changing dashboard visibility) exist for a role that manages the
 *       business settings without managing the accounts, and the manager is that role; the
 *       manager also runs stock, purchases, money, loans, assets, employees, reports and
 *       intelligence.</li>
 *   <li><b>CASHIER</b> - {@code VIEW_DASHBOARD}, {@code PROCESS_SALES} and
 *       {@code MANAGE_CUSTOMERS}: the dashboard with the cashier's own widget set
 *       (DashboardWidget.cashierDefault), selling (new sale, drafts, payments against a sale,
 *       returns, receipts, services and bundles at the till) and the customers served at the till
 *       (customer debts are a cashier default widget, and payments against credit sales are open to
 *       MANAGE_CUSTOMERS or PROCESS_SALES). Everything else - products, stock approval, purchases,
 *       expenses, cash and bank, reports, settings - stays with the manager and the owner.</li>
 * </ul>
 */
@Entity
@Table(name = "users")
public class User {

    public enum Role {
        OWNER(EnumSet.allOf(Permission.class)),
        MANAGER(EnumSet.complementOf(EnumSet.of(Permission.MANAGE_USERS))),
        CASHIER(EnumSet.of(Permission.VIEW_DASHBOARD, Permission.PROCESS_SALES,
                Permission.MANAGE_CUSTOMERS));

        private final Set<Permission> permissions;

        Role(Set<Permission> permissions) {
            this.permissions = Collections.unmodifiableSet(permissions);
        }

        /** The permissions this role grants; read-only. */
        public Set<Permission> permissions() {
            return permissions;
        }

        public boolean grants(Permission permission) {
            return permission != null && permissions.contains(permission);
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    // Looked up case-insensitively by UserRepository; UserService refuses a name already taken.
    @Column(nullable = false, unique = true, length = 100)
    private String username;

    // The field name is matched by WireJson's mixin, which keeps the hash off the wire.
    @Column(nullable = false)
    private String passwordHash;

    @Column(nullable = false)
    private String fullName;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private Role role;

    // New accounts can sign in at once; deactivating keeps the row.
    @Column(nullable = false)
    private boolean active = true;

    private LocalDateTime lastLogin;

    // Discord snowflake IDs are kept as text.
    @Column(length = 40)
    private String discordUserId;

    // No-argument constructor for JPA and for the Client's JSON reader.
    public User() {}

    public User(String username, String passwordHash, String fullName, Role role) {
        this.username = username;
        this.passwordHash = passwordHash;
        this.fullName = fullName;
        this.role = role;
    }

    /** True when the user's role grants the permission; a user without a role has none. */
    public boolean hasPermission(Permission permission) {
        return role != null && role.grants(permission);
    }

    public Long getId() { return id; }

    public String getUsername() { return username; }

    public String getPasswordHash() { return passwordHash; }
    public void setPasswordHash(String passwordHash) { this.passwordHash = passwordHash; }

    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }

    public Role getRole() { return role; }
    public void setRole(Role role) { this.role = role; }

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    public LocalDateTime getLastLogin() { return lastLogin; }
    public void setLastLogin(LocalDateTime lastLogin) { this.lastLogin = lastLogin; }

    public String getDiscordUserId() { return discordUserId; }
    public void setDiscordUserId(String discordUserId) { this.discordUserId = discordUserId; }
}
