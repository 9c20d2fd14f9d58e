/*
 * Builds the signed-in window: a sidebar whose menu depends on the user's permissions and the
 * license state, a scrollable content area that shows one cached module view at a time, a license
 * banner, a footer, and an overlay holding a floating calculator. License state is read through
 * LicenseService.checkStatus() at construction, on a one-hour Timeline, and after each background
 * entitlement check-in. Every read lands in checkLicenseStatus() on the FX thread. That method
 * flips entitlementRestricted, rebuilds the nav when the flag changes, picks the banner, and
 * raises the nag callback once per distinct bad status.
 */
package com.ixrelio.core;

import com.ixrelio.asset.ui.AssetView;
import com.ixrelio.bundle.ui.BundleView;
import com.ixrelio.cashbank.ui.CashBankView;
import com.ixrelio.customer.ui.CustomerView;
import com.ixrelio.dashboard.DashboardView;
import com.ixrelio.employee.ui.EmployeeView;
import com.ixrelio.expense.ui.ExpenseView;
import com.ixrelio.intelligence.ui.BusinessIntelligenceView;
import com.ixrelio.inventory.ui.InventoryView;
import com.ixrelio.license.LicenseService;
import com.ixrelio.license.LicenseStatusView;
import com.ixrelio.license.LicenseType;
import com.ixrelio.license.online.EnrollmentView;
import com.ixrelio.loan.ui.LoanView;
import com.ixrelio.messaging.ui.BulkMessageView;
import com.ixrelio.product.ui.ProductView;
import com.ixrelio.quotation.ui.QuotationModuleView;
import com.ixrelio.report.ui.ReportView;
import com.ixrelio.sales.ui.SalesView;
import com.ixrelio.security.Permission;
import com.ixrelio.security.SessionContext;
import com.ixrelio.security.User;
import com.ixrelio.services.ui.ServiceView;
import com.ixrelio.settings.BusinessProfile;
import com.ixrelio.settings.BusinessProfileService;
import com.ixrelio.settings.ui.SettingsView;
import com.ixrelio.supplier.ui.SupplierModuleView;

import java.time.Year;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The main application shell shown after successful login.
 * Contains the sidebar navigation and content area.
 */
public class MainShell extends BorderPane {

    private final SessionContext sessionContext =
            SpringContextHolder.getBean(SessionContext.class);
    private final BusinessProfileService profileService =
            SpringContextHolder.getBean(BusinessProfileService.class);
    /**
     * Holds exactly one child at a time; navigateTo swaps it.
     */
    private final StackPane contentArea = new StackPane();
    /**
     * Keyed by nav label, so each module view is built once and reused on later visits. It keeps
     * its state between visits.
     */
    private final Map<String, Node> builtViews = new LinkedHashMap<>();
    /**
     * Filled by buildSidebar and refilled in place by rebuildNav. Entries that are not Buttons are
     * hidden permission placeholders.
     */
    private final VBox navBox = new VBox();
    /** Top banner for license warnings; hidden otherwise. */
    private final Label expiryBanner = new Label();
    private final Stage stage;
    private final Runnable onLogout;
    /** Called when the license status becomes nag-worthy. */
    private final Consumer<LicenseService.LicenseStatusResult> onLicenseInvalid;
    /**
     * The button currently painted with the active style, or null before any highlight.
     */
    private Button activeNavButton;
    private Timeline licenseCheckTimeline;

    /** Last status surfaced to the user via a nag, to avoid re-showing it on every tick. */
    private LicenseService.Status lastNagStatus = null;

    /** Overlay layer above the content, hosting the floating calculator + toggle. */
    private final Pane overlayLayer = new Pane();
    /**
     * Created lazily on the first toggle. After that the same instance is re-added or removed, so
     * its position and contents persist.
     */
    private FloatingCalculatorPane floatingCalculator;

    /** Current entitlement restriction state (refreshed by the license check-in / status poll). */
    private boolean entitlementRestricted = false;

    /** Cadence for re-checking license status. */
    private static final Duration LICENSE_CHECK_INTERVAL = Duration.hours(1);

    /**
     * Inclusive limit: with 3 days remaining the banner shows, with 4 it does not.
     */
    private static final long EXPIRY_WARNING_THRESHOLD_DAYS = 3;

    private static final String RESTRICTED_BANNER_STYLE =
            "-fx-background-color: #EB5757;-fx-text-fill: white;";
    private static final String WARNING_BANNER_STYLE =
            "-fx-background-color: #E2A03F;-fx-text-fill: white;";

    public MainShell(Stage stage, Runnable onLogout,
                     Consumer<LicenseService.LicenseStatusResult> onLicenseInvalid) {
        this.stage = stage;
        this.onLogout = onLogout;
        this.onLicenseInvalid = onLicenseInvalid;
        setStyle("-fx-background-color: #F4F6F9;");

        // Apply the stored cloud-entitlement verdict first so the initial nav reflects it.
        com.ixrelio.license.LicenseService.LicenseStatusResult initialStatus =
                LicenseService.checkStatus();
        // This must be set before buildSidebar runs below, because buildNavItems reads it to
        // decide which modules to list.
        entitlementRestricted = isRestricted(initialStatus.status());
        // A fresh check-in reads the stored verdict — re-apply it to the nav when one lands.
        com.ixrelio.license.online.EntitlementCheckIn.setChangeListener(
                () -> Platform.runLater(this::checkLicenseStatus));

        // The inner pane holds the real layout so it can be stacked under the overlay layer.
        BorderPane shellRoot = new BorderPane();
        shellRoot.setTop(buildExpiryBanner());
        // The sidebar is built before navigateTo runs, so the Dashboard button already exists to
        // receive the initial highlight.
        shellRoot.setLeft(buildSidebar());

        contentArea.setPadding(new Insets(24));
        contentArea.setAlignment(Pos.TOP_LEFT);

        ScrollPane contentScroll = new ScrollPane(contentArea);
        contentScroll.setFitToWidth(true);
        // Fit-to-height lets views bound to contentArea's height fill the visible area instead of
        // growing the scroll range.
        contentScroll.setFitToHeight(true);
        contentScroll.setStyle("-fx-background-color: transparent;");
        shellRoot.setCenter(contentScroll);
        shellRoot.setBottom(buildAppFooter());

        // Overlay: sits on top of everything, passes clicks through to the UI below
        // unless they land on the toggle button or the calculator itself.
        overlayLayer.setPickOnBounds(false);

        // StackPane order matters: the overlay is added last, so it paints above the shell.
        setCenter(new StackPane(shellRoot, overlayLayer));

        FloatingToggleButton calculatorToggle =
                new FloatingToggleButton(Feather.DIVIDE, "Calculator", this::toggleCalculator);
        overlayLayer.getChildren().add(calculatorToggle);
        double buttonSize = 52;
        double margin = 12;
        // The toggle's top-left corner tracks the overlay's size, staying 124 px in from the right
        // and bottom edges when the window resizes.
        calculatorToggle.layoutXProperty().bind(
                overlayLayer.widthProperty().subtract(124));
        calculatorToggle.layoutYProperty().bind(
                overlayLayer.heightProperty().subtract(124));

        // This goes through navigateTo directly, not a nav button, so activeLabel keeps its
        // "Dashboard" default.
        navigateTo("Dashboard", DashboardView::new);

        // The monitor runs checkLicenseStatus once right away, so the banner and nag reflect the
        // startup state before the first hourly tick.
        startLicenseMonitoring();
        if (entitlementRestricted) {
            showRestrictedBanner();
        }
    }

    private void toggleCalculator() {
        // On first use, the pane is created, positioned, and shown. For example, an overlay 1000
        // px wide puts it at x=700, while a 250 px or not-yet-laid-out overlay clamps it to x=20.
        if (floatingCalculator == null) {
            floatingCalculator = new FloatingCalculatorPane(this::hideCalculator);
            // Default position: near the top-right.
            floatingCalculator.setLayoutX(Math.max(20, overlayLayer.getWidth() - 300));
            floatingCalculator.setLayoutY(70);
            overlayLayer.getChildren().add(floatingCalculator);
            return;
        }
        // Membership in the overlay's children is the visibility state. No separate flag is kept.
        if (overlayLayer.getChildren().contains(floatingCalculator)) {
            hideCalculator();
        } else {
            overlayLayer.getChildren().add(floatingCalculator);
        }
    }

    private void hideCalculator() {
        // The calculator's own close callback also lands here. Removing a node that is not a child
        // leaves the list unchanged.
        overlayLayer.getChildren().remove(floatingCalculator);
    }

    private Label buildExpiryBanner() {
        // While unmanaged, the banner takes no space at the top of the BorderPane, so the layout
        // does not shift when it is hidden.
        expiryBanner.setManaged(false); // hidden until a warning is needed
        expiryBanner.setVisible(false);
        expiryBanner.setMaxWidth(Double.MAX_VALUE);
        expiryBanner.setAlignment(Pos.CENTER);
        expiryBanner.setPadding(new Insets(8));
        expiryBanner.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 12));
        expiryBanner.setStyle(WARNING_BANNER_STYLE);
        return expiryBanner;
    }

    /** Checks the local gate immediately, refreshes the server's verdict off the FX thread, and polls periodically. */
    private void startLicenseMonitoring() {
        checkLicenseStatus();
        refreshRemoteVerdict();
        // The first KeyFrame fires only after one full interval. The two calls above cover
        // startup, and each tick repeats them on the FX thread.
        licenseCheckTimeline = new Timeline(new KeyFrame(LICENSE_CHECK_INTERVAL, e -> {
            checkLicenseStatus();
            refreshRemoteVerdict();
        }));
        licenseCheckTimeline.setCycleCount(Timeline.INDEFINITE);
        licenseCheckTimeline.play();
    }

    /** Whether a license status blocks most of the app. */
    private static boolean isRestricted(LicenseService.Status status) {
        // Any status not listed, including CLOCK_ROLLBACK, INVALID and the expired states,
        // restricts. TRIAL_GRACE keeps full access.
        return switch (status) {
            case VALID_PERPETUAL, VALID_SUBSCRIPTION, VALID_TRIAL, TRIAL_GRACE -> false;
            default -> true;
        };
    }

    /**
     * Whether a status warrants proactively nagging the user.
     * TRIAL_GRACE is not in this set — it has an in-app banner instead.
     */
    private static boolean isNagWorthy(LicenseService.Status status) {
        // Overlaps with isRestricted except for statuses restricted but not listed here, which
        // restrict the menu without raising the callback.
        return switch (status) {
            case EXPIRED_SUBSCRIPTION, EXPIRED_TRIAL, INVALID, CLOCK_ROLLBACK -> true;
            default -> false;
        };
    }

    private void checkLicenseStatus() {
        LicenseService.LicenseStatusResult result = LicenseService.checkStatus();

        // Rebuild the nav whenever a cloud disable (or re-enable) flips the restriction state.
        boolean restricted = isRestricted(result.status());
        // The nav is rebuilt only on a real transition, so hourly ticks with an unchanged verdict
        // leave the menu and its highlight untouched.
        if (restricted != entitlementRestricted) {
            entitlementRestricted = restricted;
            rebuildNav();
        }

        // Banner precedence is restricted first, then near-expiry or grace warnings, otherwise
        // hidden.
        if (entitlementRestricted) {
            showRestrictedBanner();
        } else {
            switch (result.status()) {
                case VALID_SUBSCRIPTION, VALID_TRIAL -> {
                    // Example: VALID_TRIAL with daysRemaining 2 passes 2 <= 3 and shows "Your
                    // trial expires in 2 day(s)…". With 0 it reads "expires today".
                    if (result.daysRemaining() <= EXPIRY_WARNING_THRESHOLD_DAYS) {
                        showExpiryBanner(result);
                    } else {
                        hideExpiryBanner();
                    }
                }
                case TRIAL_GRACE -> showTrialGraceBanner(result);
                default -> hideExpiryBanner();
            }
        }

        if (isNagWorthy(result.status())) {
            // Each status change re-surfaces — the whole point is to remind.
            if (lastNagStatus != result.status()) {
                lastNagStatus = result.status();
                onLicenseInvalid.accept(result);
            }
        } else {
            // Resetting on a non-nag status means that if a later check reaches an expired state
            // again, it is reported again.
            lastNagStatus = null;
        }
    }

    /**
     * Asks the cloud for the live entitlement verdict off the FX thread, then re-applies it.
     * A no-op when no user is signed in.
     */
    private void refreshRemoteVerdict() {
        // Without a signed-in user there is nothing to check in for. The local status is still
        // applied by the caller.
        if (sessionContext.getCurrentUser() == null) {
            return;
        }
        // The email is read on the FX thread before the worker starts, so the thread only works
        // with this captured value.
        String email = com.ixrelio.license.online.TenantRegistrationStorage.getEmail();
        Thread t = new Thread(() -> {
            com.ixrelio.license.online.EntitlementCheckIn.check(email);
            // The check runs off the FX thread so network latency cannot freeze the UI. The result
            // is applied back on the FX thread because checkLicenseStatus touches scene nodes.
            Platform.runLater(this::checkLicenseStatus);
        }, "entitlement-check-in");
        // As a daemon thread, a slow check-in cannot keep the JVM alive after the window closes.
        t.setDaemon(true);
        t.start();
    }

    private void showRestrictedBanner() {
        expiryBanner.setText("⚠ License inactive — most menus are hidden. "
                + "Open the License page to renew and restore full access.");
        expiryBanner.setStyle(RESTRICTED_BANNER_STYLE);
        // Managed and visible are set together; either alone would leave a blank gap or an
        // invisible, space-taking banner.
        expiryBanner.setManaged(true);
        expiryBanner.setVisible(true);
    }

    private void showExpiryBanner(LicenseService.LicenseStatusResult result) {
        // Any type other than TRIAL is worded as "license".
        String kind = result.type() == LicenseType.TRIAL ? "trial" : "license";
        String text;
        // A result of 0 or less is treated as the last day, not a negative count.
        if (result.daysRemaining() <= 0) {
            text = "Your " + kind + " expires today.";
        } else {
            text = "Your " + kind + " expires in " + result.daysRemaining()
                    + " day(s). Contact your provider to renew.";
        }
        expiryBanner.setText(text);
        expiryBanner.setStyle(WARNING_BANNER_STYLE);
        expiryBanner.setManaged(true);
        expiryBanner.setVisible(true);
    }

    private void showTrialGraceBanner(LicenseService.LicenseStatusResult result) {
        long daysLeft = result.daysRemaining();
        String text;
        // daysLeft of 0 or less means the final grace day.
        if (daysLeft <= 0) {
            text = "Your trial has ended. This is your last day of grace — open the License page "
                    + "to subscribe before access is restricted.";
        } else {
            text = "Your trial has ended. You have " + daysLeft + " day(s) of grace left before "
                    + "most features are disabled. Open the License page to subscribe.";
        }
        expiryBanner.setText(text);
        expiryBanner.setStyle(WARNING_BANNER_STYLE);
        expiryBanner.setManaged(true);
        expiryBanner.setVisible(true);
    }

    private void hideExpiryBanner() {
        expiryBanner.setManaged(false);
        expiryBanner.setVisible(false);
    }

    /** Persistent footer carrying copyright + developer contact. */
    private Node buildAppFooter() {
        // The business name and year are read once here, so later profile edits or a year change
        // are not reflected until a new shell is built.
        String bizName = profileService.getProfile().getBusinessName();
        Label credit = new Label("© " + Year.now().getValue() + " " + bizName
                + " ERP — Developed by Example Software Co. • +256 700 000 000 • "
                + "support@vendor.example");
        credit.setFont(Font.font("Segoe UI", 11));
        credit.setTextFill(Color.web("#6B7688"));
        StackPane footer = new StackPane(credit);
        footer.setPadding(new Insets(6, 12, 6, 12));
        footer.setStyle("-fx-background-color: #FFFFFF;"
                + "-fx-border-color: #E3E7ED transparent transparent transparent;"
                + "-fx-border-width: 1 0 0 0;");
        return footer;
    }

    private BorderPane buildSidebar() {
        BusinessProfile profile = profileService.getProfile();
        String bizName = profile.getBusinessName();
        String tagline = profile.getTagline();
        // Falls back to "ERP" for both a null and a whitespace-only tagline.
        if (tagline == null || tagline.isBlank()) {
            tagline = "ERP";
        }

        BorderPane sidebar = new BorderPane();
        sidebar.setPrefWidth(220);
        sidebar.setMinWidth(220);
        sidebar.setStyle("-fx-background-color: #1E2B3C;");

        // Header
        Label title = new Label(bizName);
        title.setTextFill(Color.WHITE);
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));

        Label subtitle = new Label(tagline);
        subtitle.setTextFill(Color.web("#8FA3BF"));
        subtitle.setFont(Font.font("Segoe UI", 12));

        VBox titleBox = new VBox(2, title, subtitle);

        Region titleSpacer = new Region();
        HBox.setHgrow(titleSpacer, Priority.ALWAYS);
        HBox topRow = new HBox(titleBox, titleSpacer, buildFullScreenToggle());
        topRow.setAlignment(Pos.CENTER_LEFT);
        topRow.setPadding(new Insets(20, 16, 20, 24));

        // Nav items — navBox is a field so entitlement changes can rebuild it in place.
        navBox.setSpacing(2);
        // buildNavItems must run after entitlementRestricted is set, because it reads that flag.
        navBox.getChildren().setAll(buildNavItems());

        // Scrollable so a long menu never spills past the window edge.
        ScrollPane navScroll = new ScrollPane(navBox);
        navScroll.setFitToWidth(true);
        navScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        navScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        navScroll.setStyle("-fx-background-color: transparent;"
                + "-fx-background-insets: 0;"
                + "-fx-padding: 0;");
        navScroll.setBackground(javafx.scene.layout.Background.EMPTY);

        // Re-paint the internal viewport transparent once the skin exists.
        navScroll.skinProperty().addListener((obs, oldSkin, newSkin) -> {
            javafx.scene.Node viewport = navScroll.lookup(".viewport");
            if (viewport != null) {
                viewport.setStyle("-fx-background-color: transparent;");
            }
        });

        // User info + logout footer
        VBox footer = buildUserFooter();

        sidebar.setTop(topRow);
        sidebar.setCenter(navScroll);
        sidebar.setBottom(footer);

        return sidebar;
    }

    /**
     * Transparent button toggling full screen.
     * Icon swaps to "minimize" while full screen so the state is obvious at a glance.
     */
    private Button buildFullScreenToggle() {
        org.kordamp.ikonli.javafx.FontIcon icon =
                new org.kordamp.ikonli.javafx.FontIcon(stage.isFullScreen() ? Feather.MINIMIZE : Feather.MAXIMIZE);
        icon.setIconColor(Color.web("#B8C4D6"));
        icon.setIconSize(16);

        Button button = new Button();
        button.setGraphic(icon);
        button.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-background-radius: 6;");
        button.setPadding(new Insets(6));
        javafx.scene.control.Tooltip.install(button, new javafx.scene.control.Tooltip("Toggle Full Screen"));
        button.setOnAction(e -> stage.setFullScreen(!stage.isFullScreen()));

        // The listener follows the stage property itself, so the icon stays right however full
        // screen is left or entered, not only via this button.
        stage.fullScreenProperty().addListener((obs, wasFullScreen, isFullScreen) ->
                icon.setIconCode(isFullScreen ? Feather.MINIMIZE : Feather.MAXIMIZE));
        return button;
    }

    /** Re-renders the sidebar nav to match the current entitlement and permissions, keeping the selection. */
    private void rebuildNav() {
        // Cached views in builtViews are kept, so re-enabling a module shows its earlier instance.
        navBox.getChildren().setAll(buildNavItems());
        if (activeNavButton == null) {
            return;
        }
        for (Node child : navBox.getChildren()) {
            // The selection is restored by label text, which is why activeLabel is stored
            // separately from the button object that was just replaced.
            if (child instanceof Button b && b.getText().equals(activeLabel)) {
                setActiveButton(b);
                break;
            }
        }
    }

    private List<Node> buildNavItems() {
        List<Node> items = new ArrayList<>();

        // Dashboard and Products stay listed even while restricted, provided the user holds the
        // permission.
        items.add(navItem("Dashboard",   Feather.HOME,           Permission.VIEW_DASHBOARD,    DashboardView::new));
        items.add(navItem("Products",    Feather.BOX,            Permission.MANAGE_PRODUCTS,   ProductView::new));

        // These modules are hidden while the entitlement is restricted.
        if (!entitlementRestricted) {
            items.add(navItem("Bundles",     Feather.PACKAGE,        Permission.MANAGE_PRODUCTS,   BundleView::new));
            items.add(navItem("Services",    Feather.TOOL,           Permission.MANAGE_SERVICES,   ServiceView::new));
            items.add(navItem("Inventory",   Feather.LAYERS,         Permission.MANAGE_INVENTORY,  InventoryView::new));
            items.add(navItem("Sales",       Feather.SHOPPING_CART,  Permission.PROCESS_SALES,     SalesView::new));
            items.add(navItem("Quotations",  Feather.FILE_TEXT,      Permission.MANAGE_QUOTATIONS, QuotationModuleView::new));
            items.add(navItem("Customers",   Feather.USERS,          Permission.MANAGE_CUSTOMERS,  CustomerView::new));
            items.add(navItem("Suppliers",   Feather.TRUCK,          Permission.MANAGE_SUPPLIERS,  SupplierModuleView::new));
            items.add(navItem("Expenses",    Feather.CREDIT_CARD,    Permission.MANAGE_EXPENSES,   ExpenseView::new));
            items.add(navItem("Cash & Bank", Feather.DOLLAR_SIGN,    Permission.MANAGE_CASHBANK,   CashBankView::new));
            items.add(navItem("Reports",     Feather.BAR_CHART_2,    Permission.VIEW_REPORTS,      ReportView::new));
            items.add(navItem("Loans",       Feather.CREDIT_CARD,    Permission.MANAGE_LOANS,      LoanView::new));
            items.add(navItem("Assets",      Feather.BRIEFCASE,      Permission.MANAGE_ASSETS,     AssetView::new));
            items.add(navItem("Business Intelligence", Feather.TRENDING_UP, Permission.VIEW_BUSINESS_INTELLIGENCE, BusinessIntelligenceView::new));
            items.add(navItem("Employees",   Feather.USER,           Permission.MANAGE_EMPLOYEES,  EmployeeView::new));
            items.add(navItem("Messaging",   Feather.MESSAGE_SQUARE, Permission.MANAGE_SETTINGS,   BulkMessageView::new));
        }
        // Settings needs either of two permissions, which navItem's single-permission check cannot
        // express. The check happens here and null is passed below.
        if (sessionContext.has(Permission.MANAGE_USERS) ||
            sessionContext.has(Permission.MANAGE_SETTINGS)) {
            items.add(navItem("Settings",    Feather.SETTINGS,       null,                         SettingsView::new));
        }
        // A null permission means License is always shown, including while restricted, so the user
        // can reach the renewal path.
        items.add(navItem("License",     Feather.KEY,             null,                         LicenseStatusView::new));
        items.add(navItem("Cloud Enrollment", Feather.CLOUD,      Permission.MANAGE_SETTINGS,   EnrollmentView::new));

        return items;
    }

    private Node navItem(String label, Feather icon, com.ixrelio.security.Permission required,
                         Supplier<Node> viewSupplier) {
        // A denied item becomes an unmanaged, invisible Region rather than being omitted. The
        // highlight loops skip it because it is not a Button.
        if (required != null && !sessionContext.has(required)) {
            // A hidden flex child is excluded from layout (no odd gap) and never clickable.
            Region hidden = new Region();
            hidden.setManaged(false);
            hidden.setVisible(false);
            return hidden;
        }

        FontIcon fontIcon = new FontIcon(icon);
        fontIcon.setIconColor(Color.web("#B8C4D6"));
        fontIcon.setIconSize(16);

        Button button = new Button(label, fontIcon);
        button.setGraphicTextGap(12);
        button.setMaxWidth(Double.MAX_VALUE);
        button.setAlignment(Pos.CENTER_LEFT);
        button.setPadding(new Insets(8, 24, 8, 24));
        button.setStyle(navButtonStyle(false));
        button.setTextFill(Color.web("#B8C4D6"));

        // The label is recorded first so a later rebuildNav can find this entry again after the
        // button is recreated.
        button.setOnAction(e -> {
            activeLabel = label;
            navigateTo(label, viewSupplier);
            setActiveButton(button);
        });
        return button;
    }

    private javafx.scene.layout.VBox buildUserFooter() {
        User current = sessionContext.getCurrentUser();

        // Empty labels are shown when no user is in the session.
        Label name = new Label(current != null ? current.getFullName() : "");
        name.setTextFill(Color.WHITE);
        name.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 13));

        Label role = new Label(current != null ? titleCase(current.getRole().name()) : "");
        role.setTextFill(Color.web("#8FA3BF"));
        role.setFont(Font.font("Segoe UI", 11));

        javafx.scene.layout.VBox identity = new javafx.scene.layout.VBox(1, name, role);

        Button logoutButton = new Button("Sign Out", new FontIcon(Feather.LOG_OUT));
        logoutButton.setGraphicTextGap(8);
        logoutButton.setMaxWidth(Double.MAX_VALUE);
        logoutButton.setAlignment(Pos.CENTER_LEFT);
        logoutButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #B8C4D6;"
                + "-fx-font-size: 12px; -fx-cursor: hand;");
        // The session is cleared before the callback runs, so whatever onLogout shows next sees no
        // current user.
        logoutButton.setOnAction(e -> {
            sessionContext.logout();
            onLogout.run();
        });

        javafx.scene.layout.VBox footer = new javafx.scene.layout.VBox(10, identity, logoutButton);
        footer.setPadding(new Insets(12, 24, 16, 24));
        return footer;
    }

    private String titleCase(String s) {
        // Expects a non-empty name. For example, "ADMIN" becomes "Admin" and "SALES_MANAGER"
        // becomes "Sales_manager"; only the first character stays upper case.
        return s.charAt(0) + s.substring(1).toLowerCase();
    }

    private void setActiveButton(Button button) {
        // Only one button carries the active style: the previous one is reset before the new one
        // is painted.
        if (activeNavButton != null) {
            activeNavButton.setStyle(navButtonStyle(false));
        }
        button.setStyle(navButtonStyle(true));
        activeNavButton = button;
    }

    private String navButtonStyle(boolean active) {
        return "-fx-background-color: " + (active ? "#2B3E54" : "transparent") + ";"
                + "-fx-background-radius: 8;"
                + "-fx-font-size: 13px;"
                + "-fx-cursor: hand;";
    }

    /**
     * Updated only by nav button clicks. Its default matches the view the constructor opens.
     */
    private String activeLabel = "Dashboard";

    private void navigateTo(String key, Supplier<Node> viewSupplier) {
        // The supplier is called only on the first visit to a key. Later visits reuse the same
        // node, so the supplier passed then is ignored.
        Node view = builtViews.computeIfAbsent(key, k -> viewSupplier.get());
        contentArea.getChildren().setAll(view);
        if (view instanceof Region r) {
            // Binding the view's preferred size to the content area makes it fill the area as the
            // window resizes. Rebinding on a later visit replaces the earlier binding.
            r.prefWidthProperty().bind(contentArea.widthProperty());
            r.prefHeightProperty().bind(contentArea.heightProperty());
        }
        // Update nav highlight
        for (Node child : navBox.getChildren()) {
            // The key must equal the button's label text for the highlight to follow. Keys with no
            // visible button leave the current highlight as is.
            if (child instanceof Button b && b.getText().equals(key)) {
                setActiveButton(b);
                break;
            }
        }
    }
}
