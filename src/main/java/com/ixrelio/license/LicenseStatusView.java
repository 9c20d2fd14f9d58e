/*
 * Displays the local license state in a scrollable page and lets the user refresh it, pay, enter a
 * key, copy the key or open the web dashboard. On construction it first fills the detail labels
 * from locally cached data through populateFromCache, then starts refreshStatus. refreshStatus
 * runs an entitlement check-in and a status check on a background thread and writes the outcome
 * back on the JavaFX thread. The value labels and action buttons are fields, so the build methods
 * and the later handlers share them. Every refresh ends by repopulating from the cache, whether
 * the check succeeded or failed, so the page shows whatever the check-in left behind.
 */
package com.ixrelio.license;

import com.ixrelio.core.HostServicesHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.license.online.EntitlementCheckIn;
import com.ixrelio.license.online.LicenseManager;
import com.ixrelio.license.online.OnlineConfig;
import com.ixrelio.license.online.PlanSelectionDialog;
import com.ixrelio.license.online.TenantRegistrationStorage;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * View for checking license and subscription status, seeing when the
 * subscription expires, copying the license key and refreshing the status
 * against the server on demand.
 */
public class LicenseStatusView extends ScrollPane {

    /**
     * Formats the last-check timestamp as day, abbreviated month, year, hour and minute; ofPattern
     * without a locale takes month names from the default locale, as does EXPIRY_FORMAT below.
     */
    private static final DateTimeFormatter CHECK_TIME_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");
    /**
     * Date-only format that displayExpiry uses for the expiry label.
     */
    private static final DateTimeFormatter EXPIRY_FORMAT     = DateTimeFormatter.ofPattern("dd MMM yyyy");

    /**
     * Supplies the cached key, machine ID, license type and raw expiry string read by
     * populateFromCache, and the machine ID handed to the buy dialog.
     */
    private final LicenseManager manager;

    /**
     * Stays hidden and unmanaged until updateRestrictedBanner receives an invalid status, so it
     * takes no layout space while the license is valid.
     */
    private final Label restrictedBanner = new Label();
    /**
     * Keeps the placeholder dash until a refresh finishes; populateFromCache never writes this
     * label, only refreshStatus does.
     */
    private final Label statusValue      = new Label("—");
    private final Label keyValue         = new Label("—");
    private final Label machineValue     = new Label("—");
    private final Label typeValue        = new Label("—");
    private final Label expiryValue      = new Label("—");
    private final Label daysValue        = new Label("—");
    /**
     * Gets a checking message at the start of each refresh, and the check time or failure message
     * at its end.
     */
    private final Label lastCheckValue   = new Label("Not checked yet");

    /**
     * The buttons are fields because handlers later relabel them (copy feedback) or disable them
     * (refresh in flight).
     */
    private final Button refreshButton        = new Button("Refresh Status");
    private final Button buyButton            = new Button("Buy / Renew Subscription");
    private final Button enterSerialButton    = new Button("Enter Serial Key");
    private final Button copyKeyButton        = new Button("Copy License Key");
    private final Button webDashboardButton   = new Button("Open Web Dashboard");

    public LicenseStatusView() {
        // Built once per view and shared by every cached read and action below.
        this.manager = new LicenseManager(
                OnlineConfig.SERVER_URL,
                7);

        setFitToWidth(true);
        setStyle("-fx-background-color: transparent;");
        setContent(buildContent());
        // Cached values appear at once; the background refresh started next then sets the status
        // line and overwrites the details again.
        populateFromCache();
        // Runs on every construction, so opening the view always starts a check-in.
        refreshStatus();
    }

    private VBox buildContent() {
        Label title = new Label("License & Subscription");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        Label subtitle = new Label("View your current license status, machine binding and expiry. Renew below when your subscription is close to expiring.");
        subtitle.setFont(Font.font("Segoe UI", 12));
        subtitle.setTextFill(Color.web("#6B7688"));
        subtitle.setWrapText(true);

        VBox header = new VBox(4, title, subtitle);

        // Runs before the banner is placed in root, so the banner starts hidden and unmanaged.
        configureRestrictedBanner();

        // The banner sits between the header and the status card, so when shown it pushes the
        // cards down.
        VBox root = new VBox(20,
                header,
                restrictedBanner,
                buildStatusCard(),
                buildPaymentCard(),
                buildActionsCard()
        );
        root.setPadding(new Insets(24));
        return root;
    }

    private void configureRestrictedBanner() {
        restrictedBanner.setWrapText(true);
        restrictedBanner.setMaxWidth(Double.MAX_VALUE);
        restrictedBanner.setStyle(
                "-fx-background-color: #FFF3CD;" +
                "-fx-text-fill: #856404;" +
                "-fx-border-color: #FFEAA7;" +
                "-fx-border-radius: 6;" +
                "-fx-background-radius: 6;" +
                "-fx-padding: 12 16 12 16;" +
                "-fx-font-size: 13px;");
        // setManaged(false) removes the label from VBox layout and setVisible(false) stops it
        // drawing; both are needed to collapse it fully.
        restrictedBanner.setManaged(false);
        restrictedBanner.setVisible(false);
    }

    /**
     * Toggles the banner from the validity computed by isStatusValid; the text is set only when
     * showing it, and hiding leaves the old text in place.
     */
    private void updateRestrictedBanner(boolean valid) {
        if (valid) {
            restrictedBanner.setManaged(false);
            restrictedBanner.setVisible(false);
        } else {
            restrictedBanner.setText(
                "⚠️  Your license is inactive or expired. Only Dashboard, Products, Settings and License are available in the sidebar. " +
                "Renew below to restore full access."
            );
            restrictedBanner.setManaged(true);
            restrictedBanner.setVisible(true);
        }
    }

    private VBox buildStatusCard() {
        Label header = new Label("Current License");
        header.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));
        header.setTextFill(Color.web("#1E2B3C"));

        VBox rows = new VBox(10,
                statusRow("Status",         statusValue),
                keyRow(),
                statusRow("Machine ID",     machineValue),
                statusRow("License Type",   typeValue),
                statusRow("Expiry",         expiryValue),
                statusRow("Days Remaining", daysValue)
        );

        // Applied after statusRow has set this label's font, so the inline style adds a monospace
        // family and a smaller size for the machine ID.
        machineValue.setStyle("-fx-font-family: 'Consolas', 'Menlo', monospace; -fx-font-size: 11px;");

        // lastCheckValue sits under a separator at the foot of the card and is the only place
        // refresh progress and errors appear.
        VBox card = new VBox(14, header, rows, new Separator(), lastCheckValue);
        card.setPadding(new Insets(18));
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    private VBox buildPaymentCard() {
        Label header = new Label("How to Pay");
        header.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));
        header.setTextFill(Color.web("#1E2B3C"));

        // ── Mobile money ────────────────────────────────────────────────────
        Label numberCaption = new Label("Send mobile money to:");
        numberCaption.setFont(Font.font("Segoe UI", 12));
        numberCaption.setTextFill(Color.web("#6B7688"));

        // The number shown here, the string copied in the handler below and the one in
        // openBillingEmail's body are separate literals and must be kept in step.
        Label numberValue = new Label("0700000000");
        numberValue.setFont(Font.font("Consolas", FontWeight.BOLD, 24));
        numberValue.setTextFill(Color.web(UiTheme.COLOR_ACCENT));

        Label providerLabel = new Label("MTN Uganda");
        providerLabel.setFont(Font.font("Segoe UI", 12));
        providerLabel.setTextFill(Color.web("#6B7688"));

        Button copyNumberButton = new Button("Copy number", new FontIcon(Feather.COPY));
        copyNumberButton.setStyle(UiTheme.secondaryButtonStyle());
        // Copies the number and shows confirmation text; a helper thread then waits 1.5 seconds
        // and restores the caption.
        copyNumberButton.setOnAction(e -> {
            copyToClipboard("0700000000");
            copyNumberButton.setText("Copied!");
            new Thread(() -> {
                try { Thread.sleep(1500); } catch (InterruptedException ignored) { }
                // The reset goes through Platform.runLater because the button may only be changed
                // on the JavaFX application thread; an interrupted sleep just restores the caption
                // early.
                Platform.runLater(() -> copyNumberButton.setText("Copy number"));
            }, "copy-number-label-reset").start();
        });

        // The spacing of 2 given to the constructor is replaced by 4 on the next line, and the
        // copy button also gets an 8-pixel top margin.
        VBox numberBlock = new VBox(2, numberCaption, numberValue, providerLabel, copyNumberButton);
        numberBlock.setSpacing(4);
        VBox.setMargin(copyNumberButton, new Insets(8, 0, 0, 0));

        // ── Email billing ───────────────────────────────────────────────────
        Label emailCaption = new Label("After sending, email your transaction reference / SMS confirmation to:");
        emailCaption.setFont(Font.font("Segoe UI", 12));
        emailCaption.setTextFill(Color.web("#6B7688"));
        emailCaption.setWrapText(true);

        // The address shown here, the one in openBillingEmail's mailto link and the one in its
        // clipboard fallback are three separate literals.
        Label emailValue = new Label("payments@vendor.example");
        emailValue.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 14));
        emailValue.setTextFill(Color.web(UiTheme.COLOR_ACCENT));

        HBox emailRow = new HBox(10, emailValue, buildOpenMailButton());
        emailRow.setAlignment(Pos.CENTER_LEFT);

        Label instructions = new Label("An administrator will verify your payment and activate your subscription. " +
                "You will see the updated expiry on this page once it is confirmed.");
        instructions.setFont(Font.font("Segoe UI", 11));
        instructions.setTextFill(Color.web("#6B7688"));
        instructions.setWrapText(true);

        VBox card = new VBox(12,
                header,
                numberBlock,
                new Separator(),
                emailCaption, emailRow,
                instructions);
        card.setPadding(new Insets(18));
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    /**
     * Builds the button placed beside the billing address; a click goes to openBillingEmail.
     */
    private Button buildOpenMailButton() {
        Button openMail = new Button("Open Mail");
        openMail.setGraphic(new FontIcon(Feather.MAIL));
        openMail.setStyle(UiTheme.secondaryButtonStyle());
        openMail.setOnAction(e -> openBillingEmail());
        return openMail;
    }

    private VBox buildActionsCard() {
        Label header = new Label("Actions");
        header.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));
        header.setTextFill(Color.web("#1E2B3C"));

        // Each field button gets its icon, style and handler here; the refresh button calls the
        // same refreshStatus used at start-up.
        refreshButton.setGraphic(new FontIcon(Feather.REFRESH_CW));
        refreshButton.setStyle(UiTheme.primaryButtonStyle());
        refreshButton.setOnAction(e -> refreshStatus());

        buyButton.setGraphic(new FontIcon(Feather.SHOPPING_CART));
        buyButton.setStyle(UiTheme.primaryButtonStyle());
        buyButton.setOnAction(e -> openBuyDialog());

        enterSerialButton.setGraphic(new FontIcon(Feather.KEY));
        enterSerialButton.setStyle(UiTheme.secondaryButtonStyle());
        enterSerialButton.setOnAction(e -> openSerialActivationDialog());

        copyKeyButton.setGraphic(new FontIcon(Feather.COPY));
        copyKeyButton.setStyle(UiTheme.secondaryButtonStyle());
        copyKeyButton.setOnAction(e -> copyLicenseKeyToClipboard());

        webDashboardButton.setGraphic(new FontIcon(Feather.EXTERNAL_LINK));
        webDashboardButton.setStyle(UiTheme.secondaryButtonStyle());
        webDashboardButton.setOnAction(e -> openWebDashboard());

        // Refresh and buy share the first row; key entry, key copy and the dashboard link share
        // the second.
        HBox primaryRow = new HBox(10, refreshButton, buyButton);
        primaryRow.setAlignment(Pos.CENTER_LEFT);

        HBox secondaryRow = new HBox(10, enterSerialButton, copyKeyButton, webDashboardButton);
        secondaryRow.setAlignment(Pos.CENTER_LEFT);

        VBox card = new VBox(10, header, primaryRow, secondaryRow);
        card.setPadding(new Insets(18));
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    /**
     * Builds a caption/value row; the growing spacer pushes the value to the right edge, and the
     * 130-pixel minimum keeps every caption column the same width. It also restyles the passed
     * value label in place.
     */
    private HBox statusRow(String label, Label valueNode) {
        Label key = new Label(label);
        key.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 12));
        key.setTextFill(Color.web("#6B7688"));
        key.setMinWidth(130);

        valueNode.setFont(Font.font("Segoe UI", 13));
        valueNode.setTextFill(Color.web("#1E2B3C"));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox row = new HBox(12, key, spacer, valueNode);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Same layout as statusRow, built separately so the key value also gets a monospace family.
     */
    private HBox keyRow() {
        keyValue.setFont(Font.font("Segoe UI", 13));
        keyValue.setTextFill(Color.web("#1E2B3C"));
        keyValue.setStyle("-fx-font-family: 'Consolas', 'Menlo', monospace;");

        Label key = new Label("License Key");
        key.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 12));
        key.setTextFill(Color.web("#6B7688"));
        key.setMinWidth(130);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox row = new HBox(12, key, spacer, keyValue);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Fills key, machine, type, expiry and days from local data. It calls
     * LicenseService.checkStatus() synchronously on the calling thread, which is the JavaFX thread
     * for every caller here.
     */
    private void populateFromCache() {
        String key = manager.getCurrentLicenseKey();
        // A null or blank key shows a placeholder; the copy action separately refuses to copy such
        // a key.
        keyValue.setText(key != null && !key.isBlank() ? key : "(no license key stored)");

        String machine = manager.getMachineId();
        machineValue.setText(machine != null && !machine.isBlank() ? machine : "(unknown)");

        LicenseService.LicenseStatusResult consolidated = LicenseService.checkStatus();

        // The type from the consolidated result wins; the manager's stored type string is the
        // fallback, shown as a dash when blank.
        if (consolidated.type() != null) {
            typeValue.setText(consolidated.type().name());
        } else {
            String type = manager.getLicenseType();
            typeValue.setText(type != null && !type.isBlank() ? type : "—");
        }

        // Expiry precedence: structured date, then perpetual status, then the manager's raw
        // string, then a perpetual message when nothing is stored.
        if (consolidated.expiryDate() != null) {
            displayExpiry(consolidated.expiryDate());
        } else if (consolidated.status() == LicenseService.Status.VALID_PERPETUAL) {
            expiryValue.setText("Perpetual / no expiry");
            daysValue.setText("—");
        } else {
            // No structured expiry on the result — fall back to the raw cached
            // expiry string.
            String expiryRaw = manager.getExpiry();
            if (expiryRaw != null && !expiryRaw.isBlank()) {
                LocalDate expiry = parseExpiry(expiryRaw);
                if (expiry != null) {
                    displayExpiry(expiry);
                } else {
                    expiryValue.setText(expiryRaw);
                    daysValue.setText("—");
                }
            } else {
                // With no structured date and no stored string, the view shows the license as
                // having no expiry.
                expiryValue.setText("Perpetual / no expiry");
                daysValue.setText("—");
            }
        }
    }

    /**
     * Writes the formatted date and a day count from today. For example, an expiry three days
     * ahead shows 3 day(s) in the near-expiry colour because 3 ≤ 7, while twenty days ahead shows
     * 20 day(s) in the other colour.
     */
    private void displayExpiry(LocalDate expiry) {
        expiryValue.setText(expiry.format(EXPIRY_FORMAT));
        // DAYS.between counts whole days, so a past expiry gives a negative number and an expiry
        // today gives zero.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), expiry);
        if (days < 0) {
            daysValue.setText("Expired");
            daysValue.setTextFill(Color.web("#EB5757"));
        } else if (days == 0) {
            daysValue.setText("Expires today");
            daysValue.setTextFill(Color.web("#E2A03F"));
        } else {
            daysValue.setText(days + " day(s)");
            daysValue.setTextFill(days <= 7 ? Color.web("#E2A03F") : Color.web("#27AE60"));
        }
    }

    private void refreshStatus() {
        // Invalidate the cached check-in state so this manual refresh checks again.
        EntitlementCheckIn.invalidate();

        // Disabled for the whole check so repeated clicks can't start a second task; both
        // completion handlers enable it again.
        refreshButton.setDisable(true);
        statusValue.setText("Checking...");
        statusValue.setTextFill(Color.web("#6B7688"));
        lastCheckValue.setText("Checking with server...");

        // Read on the JavaFX thread before the task starts; the task captures this value and
        // passes it to the check-in.
        String email = TenantRegistrationStorage.getEmail();
        Task<LicenseService.LicenseStatusResult> task = new Task<>() {
            @Override
            protected LicenseService.LicenseStatusResult call() {
                // check runs before checkStatus so the status read reflects whatever the check-in
                // stored.
                EntitlementCheckIn.check(email);
                return LicenseService.checkStatus();
            }
        };
        // onSucceeded runs on the JavaFX thread, so labels can be updated directly.
        task.setOnSucceeded(evt -> {
            LicenseService.LicenseStatusResult status = task.getValue();
            refreshButton.setDisable(false);
            // TRIAL_GRACE counts as valid for the banner but gets its own status text below.
            boolean valid = isStatusValid(status.status());

            if (valid) {
                if (status.status() == LicenseService.Status.TRIAL_GRACE) {
                    statusValue.setText("TRIAL GRACE");
                    statusValue.setTextFill(Color.web("#E2A03F"));
                } else {
                    statusValue.setText("VALID");
                    statusValue.setTextFill(Color.web("#27AE60"));
                }
            } else {
                statusValue.setText("INVALID / EXPIRED");
                statusValue.setTextFill(Color.web("#EB5757"));
            }

            updateRestrictedBanner(valid);

            // Re-reads the cached details, which the check-in may have changed.
            populateFromCache();
            lastCheckValue.setText("Last checked: " +
                    LocalDateTime.now().format(CHECK_TIME_FORMAT));
        });
        // A failed check leaves the banner as it was and shows the exception message, or unknown
        // error when there is none.
        task.setOnFailed(evt -> {
            refreshButton.setDisable(false);
            statusValue.setText("CHECK FAILED");
            statusValue.setTextFill(Color.web("#E2A03F"));
            Throwable ex = task.getException();
            lastCheckValue.setText("Last check failed: " +
                    (ex != null && ex.getMessage() != null ? ex.getMessage() : "unknown error"));
            populateFromCache();
        });
        Thread t = new Thread(task, "license-status-refresh");
        // A daemon thread, so a pending check does not keep the JVM running after the window
        // closes.
        t.setDaemon(true);
        t.start();
    }

    // ─── Status logic ───────────────────────────────────────────────────────

    private static boolean isStatusValid(LicenseService.Status s) {
        // Only these four statuses count as valid; every other value, including null, returns
        // false.
        return s == LicenseService.Status.VALID_PERPETUAL
            || s == LicenseService.Status.VALID_SUBSCRIPTION
            || s == LicenseService.Status.VALID_TRIAL
            || s == LicenseService.Status.TRIAL_GRACE;
    }

    /**
     * Tries a full ISO date-time first and keeps only its date, then a plain ISO date; returns
     * null when neither fits, and populateFromCache then shows the raw text.
     */
    private LocalDate parseExpiry(String raw) {
        try {
            return LocalDateTime.parse(raw).toLocalDate();
        } catch (DateTimeParseException ignored) { }
        try {
            return LocalDate.parse(raw);
        } catch (DateTimeParseException ignored) { }
        return null;
    }

    // ─── Actions ────────────────────────────────────────────────────────────

    private void openBuyDialog() {
        // May be null; it is passed to the dialog as is.
        String machineId = manager.getMachineId();
        // refreshStatus is handed to the dialog as a callback, and showAndWait blocks this handler
        // until the dialog closes.
        PlanSelectionDialog dialog = new PlanSelectionDialog(
                OnlineConfig.SERVER_URL,
                "EBOS",
                machineId,
                this::refreshStatus
        );
        dialog.showAndWait();
    }

    private void openSerialActivationDialog() {
        // Passes the activation view a status snapshot taken now; the snapshot is not updated
        // while the window is open.
        LicenseService.LicenseStatusResult current = LicenseService.checkStatus();

        Stage stage = new Stage();
        stage.setTitle("Enter License Key");
        stage.setResizable(false);

        // The view's completion callback closes its window and starts a full refresh so the new
        // key appears here.
        LicenseActivationView view = new LicenseActivationView(current, () -> {
            stage.close();
            refreshStatus();
        });

        stage.setScene(new Scene(view, 500, 640));
        stage.centerOnScreen();
        // show rather than showAndWait, so this handler returns at once and the window is
        // non-modal with no owner set.
        stage.show();
    }

    private void copyLicenseKeyToClipboard() {
        String key = manager.getCurrentLicenseKey();
        // When no key is stored, nothing is copied and no feedback is shown.
        if (key == null || key.isBlank()) {
            return;
        }
        copyToClipboard(key);
        copyKeyButton.setText("Copied!");
        // Same delayed reset as the copy-number button, restoring this button's own caption.
        new Thread(() -> {
            try { Thread.sleep(1500); } catch (InterruptedException ignored) { }
            Platform.runLater(() -> copyKeyButton.setText("Copy License Key"));
        }, "copy-key-label-reset").start();
    }

    private void copyToClipboard(String value) {
        ClipboardContent content = new ClipboardContent();
        content.putString(value);
        // Replaces whatever the system clipboard held before.
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Builds a mailto link with an encoded subject and a prefilled template body, then tries host
     * services first and the AWT Desktop mail action second; if neither is available nothing
     * happens.
     */
    private void openBillingEmail() {
        String subject = "Mobile Money Payment Reference - EBOS";
        String body = "Hi,\n\n"
                + "I have sent payment for my EBOS subscription.\n\n"
                + "Mobile money number used: 0700000000\n"
                + "Provider: MTN Uganda\n"
                + "Transaction reference / SMS confirmation: [paste your reference here]\n"
                + "Amount sent: [amount]\n"
                + "Date sent: [date]\n\n"
                + "Thank you.";
        try {
            String mailto = "mailto:payments@vendor.example"
                    + "?subject=" + urlEncode(subject)
                    + "&body=" + urlEncode(body);
            if (HostServicesHolder.isAvailable()) {
                HostServicesHolder.get().showDocument(mailto);
            } else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
                Desktop.getDesktop().mail(URI.create(mailto));
            }
        } catch (Exception ignored) {
            // Any exception while opening the mail client falls back to copying the billing
            // address so the user can paste it.
            copyToClipboard("payments@vendor.example");
        }
    }

    private void openWebDashboard() {
        String base = OnlineConfig.DASHBOARD_URL;
        // Without a configured dashboard URL the button does nothing.
        if (base == null || base.isBlank()) {
            return;
        }
        // Leaves exactly one slash before the path: a base ending in a slash gets subscriptions,
        // any other base gets /subscriptions.
        String url = base.endsWith("/") ? base + "subscriptions" : base + "/subscriptions";
        // Same host-services-then-Desktop order as openBillingEmail, but failures are swallowed
        // with no fallback.
        try {
            if (HostServicesHolder.isAvailable()) {
                HostServicesHolder.get().showDocument(url);
            } else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * URLEncoder uses form encoding, so spaces become + and newlines %0A; on any exception the raw
     * string is returned.
     */
    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return s;
        }
    }
}
