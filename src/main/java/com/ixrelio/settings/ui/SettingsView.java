/*
 * Builds the Settings screen as a tab pane whose tabs depend on the session's permissions. Some
 * tabs are added for everyone, some need MANAGE_USERS, and others need either MANAGE_USERS or
 * MANAGE_SETTINGS. Each tab's content is built at once in the constructor through tab, which on a
 * Client computer turns a failed build into a note pointing to the Server. The Setup Type tab is
 * built directly and has no such fallback. Tab order follows the order of the add calls.
 */
package com.ixrelio.settings.ui;

import com.ixrelio.audit.ui.AuditLogView;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.dashboard.ui.DashboardAccessView;
import com.ixrelio.fiscal.ui.FiscalSettingsView;
import com.ixrelio.messaging.ui.MessageTemplateManagerView;
import com.ixrelio.messaging.ui.MessagingSettingsView;
import com.ixrelio.mode.EbosMode;
import com.ixrelio.mode.ModeConfig;
import com.ixrelio.mode.SetupTypeView;
import com.ixrelio.security.Permission;
import com.ixrelio.security.SessionContext;
import com.ixrelio.security.ui.UserManagementView;

import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

/**
 * The Settings screen: one tab per settings area, some shown only to users with the matching
 * permission.
 */
public class SettingsView extends BorderPane {

    private final SessionContext sessionContext;

    public SettingsView() {
        // The constructor takes no arguments, so the session is looked up from the Spring context.
        this.sessionContext = SpringContextHolder.getBean(SessionContext.class);
        setPadding(new Insets(0));

        TabPane tabPane = new TabPane();
        // Tabs cannot be closed, so the set built here stays for the life of the view.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: #F4F6F9;");

        // MANAGE_USERS alone gates the administrator tabs: users, software updates and setup type.
        if (sessionContext.has(Permission.MANAGE_USERS)) {
            tabPane.getTabs().add(tab("Users & Roles", UserManagementView::new));
        }

        // Dashboard Access — users who manage users or settings
        if (sessionContext.has(Permission.MANAGE_USERS) || sessionContext.has(Permission.MANAGE_SETTINGS)) {
            tabPane.getTabs().add(tab("Dashboard Access", DashboardAccessView::new));
        }

        // Business Profile — available to everyone
        tabPane.getTabs().add(tab("Business Profile", BusinessProfileView::new));

        // Backup — available to everyone
        tabPane.getTabs().add(tab("Backup", BackupView::new));

        // Software updates — administrator-only
        if (sessionContext.has(Permission.MANAGE_USERS)) {
            tabPane.getTabs().add(tab("Software Updates", SoftwareUpdatesView::new));
        }

        // Messaging — available to everyone
        tabPane.getTabs().add(tab("Messaging", this::buildMessagingTab));

        // Fiscal Integration — users who manage users or settings
        if (sessionContext.has(Permission.MANAGE_USERS) || sessionContext.has(Permission.MANAGE_SETTINGS)) {
            tabPane.getTabs().add(tab("Fiscal Integration", FiscalSettingsView::new));
        }

        // Audit Logs — available to everyone
        tabPane.getTabs().add(tab("Audit Logs", AuditLogView::new));

        // Setup Type — administrator-only
        if (sessionContext.has(Permission.MANAGE_USERS)) {
            // Built with new Tab directly, so an exception here bypasses the Client fallback and
            // fails the whole screen.
            tabPane.getTabs().add(new Tab("Setup Type", new SetupTypeView()));
        }

        setCenter(tabPane);
    }

    /**
     * Builds a tab. On a Client computer, a tab whose content fails to build shows a note instead
     * of failing the whole Settings screen; in any other mode the failure propagates.
     */
    private Tab tab(String title, Supplier<? extends Node> builder) {
        try {
            // builder.get() runs eagerly here, so each permitted tab's content is created when
            // Settings opens, not when its tab is selected.
            return new Tab(title, builder.get());
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught, and outside Client mode they are rethrown
            // unchanged.
            if (ModeConfig.current() != EbosMode.CLIENT) {
                throw e;
            }
            // For the title Backup, the tab shows: "Backup" is managed on the Server computer.
            Label note = new Label("\"" + title + "\" is managed on the Server computer.");
            note.setWrapText(true);
            note.setPadding(new Insets(24));
            return new Tab(title, note);
        }
    }

    private TabPane buildMessagingTab() {
        TabPane inner = new TabPane();
        inner.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        inner.setStyle("-fx-background-color: #F4F6F9;");
        inner.getTabs().addAll(
                new Tab("Configuration", new MessagingSettingsView()),
                new Tab("Templates", new MessageTemplateManagerView()));
        return inner;
    }

}
