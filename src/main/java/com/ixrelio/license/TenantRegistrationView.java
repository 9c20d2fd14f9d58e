/*
 * Builds one scrollable form card and checks its eight inputs on the JavaFX thread in a fixed
 * order, stopping at the first failure. It then hands the writes and the server call to a
 * background Task so the window stays responsive. The same field objects are laid out in buildCard
 * and read in handleSubmit. The constructor looks up both services in the Spring context, so that
 * context must exist before this view is built. The caller's callback runs only when the
 * background work finishes without throwing.
 */
package com.ixrelio.license;

import com.ixrelio.core.BrandingHelper;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.license.online.LicenseClient;
import com.ixrelio.license.online.OnlineConfig;
import com.ixrelio.license.online.TenantRegistrationStorage;
import com.ixrelio.security.User;
import com.ixrelio.security.UserService;
import com.ixrelio.settings.BusinessProfile;
import com.ixrelio.settings.BusinessProfileService;
import com.ixrelio.sync.InstallationIdManager;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Registration screen that collects business-identity details plus two independent credentials:
 *
 *  - Desktop password: local authentication.
 *  - Dashboard password: online credential, which must differ from the desktop password.
 *
 * On submit the owner account and business profile are created locally, local registration
 * is marked complete, and the License Server is notified when possible (registration succeeds
 * locally even if the network push fails).
 */
public class TenantRegistrationView extends VBox {

    /**
     * Used as both preferred and maximum width, so the card stays at 480 even though the scroll
     * pane fits its content to the viewport width.
     */
    private static final double CARD_WIDTH = 480;
    /**
     * Applies to both passwords and is inclusive: 10 characters pass and 9 fail. Prompts and error
     * messages build their text from it, so changing it updates them all.
     */
    private static final int MIN_PASSWORD_LENGTH = 10;

    /**
     * Runs on the JavaFX thread from the task's success handler. It never runs after a validation
     * failure or a failed task.
     */
    private final Runnable onSuccess;

    /**
     * Created as final fields so buildCard can place them and handleSubmit can read them later
     * from the same instances.
     */
    private final TextField businessNameField = new TextField();
    private final TextField fullNameField = new TextField();
    private final TextField emailField = new TextField();
    private final TextField phoneField = new TextField();
    private final PasswordField desktopPasswordField = new PasswordField();
    private final PasswordField desktopConfirmField = new PasswordField();
    private final PasswordField dashboardPasswordField = new PasswordField();
    private final PasswordField dashboardConfirmField = new PasswordField();

    /**
     * Shared by the validation checks and the task failure handler. It stays hidden and takes no
     * space until fail() shows it.
     */
    private final Label errorLabel = new Label();
    /**
     * The failure handler restores exactly this caption after a failed attempt, so both strings
     * must change together.
     */
    private final Button submitButton = new Button("Create Accounts & Continue");

    private final UserService userService;
    private final BusinessProfileService profileService;

    public TenantRegistrationView(Runnable onSuccess) {
        this.onSuccess = onSuccess;
        // Both lookups happen once per view. Failed lookups surface from this constructor before
        // any UI is built.
        this.userService = SpringContextHolder.getBean(UserService.class);
        this.profileService = SpringContextHolder.getBean(BusinessProfileService.class);

        setAlignment(Pos.TOP_CENTER);
        setPadding(new Insets(16));
        setStyle("-fx-background-color: #F4F6F9;");

        ScrollPane scroll = new ScrollPane(buildCard());
        // Fit-to-width and fit-to-height let the card's own width limits decide its size instead
        // of the content's natural size.
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        scroll.setStyle("-fx-background: #F4F6F9; -fx-background-color: transparent;");
        getChildren().add(scroll);
    }

    /**
     * Children are added in display order, and the error label sits directly above the submit
     * button.
     */
    private VBox buildCard() {
        VBox card = new VBox(14);
        card.setAlignment(Pos.TOP_LEFT);
        card.setPadding(new Insets(28));
        card.setMaxWidth(CARD_WIDTH);
        card.setPrefWidth(CARD_WIDTH);
        card.setStyle(UiTheme.cardStyle());

        // The business name is read once, when the card is built. Later changes to it do not
        // update this title.
        Label title = new Label("Welcome to " + BrandingHelper.getBusinessName());
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        title.setTextFill(Color.web("#1E2B3C"));
        title.setWrapText(true);

        Label subtitle = new Label(
                "Set up your business account. You will create two passwords: one for this desktop app, "
                        + "and a separate one for the online dashboard (which you sign into with the same email).");
        subtitle.setFont(Font.font("Segoe UI", 12));
        subtitle.setTextFill(Color.web("#6B7688"));
        subtitle.setWrapText(true);

        Label businessSection = sectionHeader("Your business & desktop account");
        businessNameField.setPromptText("Business name (e.g. Riverside Hardware)");
        fullNameField.setPromptText("Your full name");
        emailField.setPromptText("Email address (used to sign in on both sides)");
        phoneField.setPromptText("Phone number (e.g. 0700000000)");
        desktopPasswordField.setPromptText("Desktop password (min " + MIN_PASSWORD_LENGTH + " characters)");
        desktopConfirmField.setPromptText("Confirm desktop password");

        VBox businessBox = new VBox(8,
                fieldLabel("Business name"), businessNameField,
                fieldLabel("Your full name"), fullNameField,
                fieldLabel("Email"), emailField,
                fieldLabel("Phone number"), phoneField,
                fieldLabel("Desktop password"), desktopPasswordField,
                fieldLabel("Confirm desktop password"), desktopConfirmField);

        Label dashboardSection = sectionHeader("Online dashboard account");
        Label dashboardHint = new Label(
                "The dashboard uses the same email but a separate password. "
                        + "Choose one that is different from your desktop password.");
        dashboardHint.setFont(Font.font("Segoe UI", 11));
        dashboardHint.setTextFill(Color.web("#6B7688"));
        dashboardHint.setWrapText(true);

        dashboardPasswordField.setPromptText("Dashboard password (min " + MIN_PASSWORD_LENGTH + " characters)");
        dashboardConfirmField.setPromptText("Confirm dashboard password");

        VBox dashboardBox = new VBox(8,
                dashboardHint,
                fieldLabel("Dashboard password"), dashboardPasswordField,
                fieldLabel("Confirm dashboard password"), dashboardConfirmField);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);
        // Unmanaged and invisible together, so the hidden label leaves no empty gap. fail()
        // switches both back on.
        errorLabel.setManaged(false);
        errorLabel.setVisible(false);

        submitButton.setStyle(UiTheme.primaryButtonStyle());
        submitButton.setMaxWidth(Double.MAX_VALUE);
        submitButton.setPrefHeight(38);
        submitButton.setOnAction(e -> handleSubmit());

        Label footerHint = new Label(
                "You can change either password later: the desktop password from this app, "
                        + "the dashboard password from the dashboard itself.");
        footerHint.setFont(Font.font("Segoe UI", 11));
        footerHint.setTextFill(Color.web("#6B7688"));
        footerHint.setWrapText(true);

        card.getChildren().addAll(title, subtitle, businessSection, businessBox,
                dashboardSection, dashboardBox, errorLabel, submitButton, footerHint);
        return card;
    }

    private Label sectionHeader(String text) {
        Label l = new Label(text);
        l.setFont(Font.font("Segoe UI", FontWeight.BOLD, 13));
        l.setTextFill(Color.web(UiTheme.COLOR_ACCENT));
        // This margin takes effect because the header is added as a direct child of the card,
        // which is a VBox. It gives each section 10 pixels of space above.
        VBox.setMargin(l, new Insets(10, 0, 0, 0));
        return l;
    }

    private Label fieldLabel(String text) {
        Label l = new Label(text);
        l.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 11));
        l.setTextFill(Color.web("#6B7688"));
        return l;
    }

    /**
     * Each check returns after one message, so only the first problem is shown. Passwords are
     * checked for length, then confirmation, then difference from each other.
     */
    private void handleSubmit() {
        // Clears any message left from an earlier attempt before the fields are checked again.
        errorLabel.setManaged(false);
        errorLabel.setVisible(false);

        final String businessName = trim(businessNameField.getText());
        final String fullName = trim(fullNameField.getText());
        // Lowercased after trimming, so mixed-case input becomes one lowercase value. That value
        // is used for the owner, the profile, local storage and the server request alike.
        final String email = trim(emailField.getText()).toLowerCase();
        final String phone = trim(phoneField.getText());
        // Passwords are not trimmed, so leading and trailing spaces count toward the length and
        // must match the confirmation exactly.
        final String desktopPassword = desktopPasswordField.getText();
        final String desktopConfirm = desktopConfirmField.getText();
        final String dashboardPassword = dashboardPasswordField.getText();
        final String dashboardConfirm = dashboardConfirmField.getText();

        if (businessName.isEmpty()) {
            fail("Business name is required.");
            return;
        }
        if (fullName.isEmpty()) {
            fail("Your full name is required.");
            return;
        }
        // Accepts any non-empty text that contains both an '@' and a '.' in any position.
        if (email.isEmpty() || !email.contains("@") || !email.contains(".")) {
            fail("Please enter a valid email address.");
            return;
        }
        if (desktopPassword == null || desktopPassword.length() < MIN_PASSWORD_LENGTH) {
            fail("Desktop password must be at least " + MIN_PASSWORD_LENGTH + " characters.");
            return;
        }
        if (!desktopPassword.equals(desktopConfirm)) {
            fail("Desktop passwords do not match.");
            return;
        }
        if (dashboardPassword == null || dashboardPassword.length() < MIN_PASSWORD_LENGTH) {
            fail("Dashboard password must be at least " + MIN_PASSWORD_LENGTH + " characters.");
            return;
        }
        if (!dashboardPassword.equals(dashboardConfirm)) {
            fail("Dashboard passwords do not match.");
            return;
        }
        // The comparison is exact and case-sensitive, so two passwords that differ only in letter
        // case count as different.
        if (dashboardPassword.equals(desktopPassword)) {
            fail("The dashboard password must be different from the desktop password.");
            return;
        }

        // The button stays disabled while the task runs, and only the failure handler enables it
        // again. It stays disabled after a success.
        submitButton.setDisable(true);
        submitButton.setText("Creating accounts...");

        // call() runs on the background thread and only uses the final locals captured above, not
        // the text fields.
        Task<RegistrationOutcome> task = new Task<>() {
            @Override
            protected RegistrationOutcome call() throws Exception {
                // 1) Local: desktop login + business profile.
                User owner = userService.createInitialOwner(email, desktopPassword, fullName);
                // Only this encoded form of the dashboard password goes to local storage and to
                // the server request. The plain text goes to neither.
                String dashboardHash = userService.encodePassword(dashboardPassword);

                // The profile is loaded, changed and saved back, so fields other than name, phone
                // and email keep their stored values.
                BusinessProfile profile = profileService.getProfile();
                profile.setBusinessName(businessName);
                // A blank phone leaves any stored phone number in place rather than clearing it.
                if (!phone.isEmpty()) {
                    profile.setPhone(phone);
                }
                profile.setEmail(email);
                profileService.saveProfile(profile);

                // Local completion is recorded before the server is contacted, so it stands
                // whatever the server result.
                TenantRegistrationStorage.markLocalComplete(businessName, email, phone, dashboardHash);

                // 2) Best-effort License Server sync — a failure here does not fail local registration.
                boolean serverOk = false;
                String serverMessage = "";
                try {
                    // A new client is built on every submit attempt. Errors from building it or
                    // sending the request are caught below.
                    LicenseClient client = new LicenseClient(OnlineConfig.SERVER_URL);
                    LicenseClient.RegisterTenantRequest req = new LicenseClient.RegisterTenantRequest();
                    req.businessName = businessName;
                    req.email = email;
                    // Unlike the profile, the request carries the phone even when it is empty.
                    req.phoneNumber = phone;
                    req.dashboardPasswordHash = dashboardHash;
                    req.installationId = InstallationIdManager.getInstallationId();
                    req.registrationSecret = TenantRegistrationStorage.getOrCreateRegistrationSecret();

                    LicenseClient.RegisterTenantResponse resp = client.registerTenant(req);
                    // Counts as success only when a response exists and its flag is set. Only then
                    // is the business public id stored, and enrollment requests refuse to proceed
                    // without that id.
                    serverOk = resp != null && resp.success;
                    if (serverOk) {
                        TenantRegistrationStorage.saveBusinessPublicId(resp.businessPublicId);
                    }
                    // The message may be null, either here or from an exception without a message.
                    // It is only ever logged.
                    serverMessage = resp != null ? resp.message : "";
                } catch (Exception ex) {
                    serverMessage = ex.getMessage();
                }
                if (serverOk) {
                    // The server is marked as notified only after a confirmed success, outside the
                    // try block.
                    TenantRegistrationStorage.markServerNotified();
                }
                // A null owner makes the task fail, which sends control to the failure handler and
                // shows this text.
                if (owner == null) {
                    throw new IllegalStateException("Owner creation returned null");
                }
                return new RegistrationOutcome(serverOk, serverMessage);
            }
        };

        // Runs on the JavaFX thread. A server problem is only written to standard error, and
        // onSuccess runs either way.
        task.setOnSucceeded(evt -> {
            RegistrationOutcome outcome = task.getValue();
            if (!outcome.serverOk) {
                System.err.println("License server registration deferred: " + outcome.serverMessage);
            }
            onSuccess.run();
        });
        // Runs on the JavaFX thread. It resets the button and shows the exception's own message,
        // or the fixed fallback when there is no exception or message.
        task.setOnFailed(evt -> {
            submitButton.setDisable(false);
            submitButton.setText("Create Accounts & Continue");
            Throwable ex = task.getException();
            fail(ex != null && ex.getMessage() != null
                    ? ex.getMessage()
                    : "Could not complete registration. Please try again.");
        });

        Thread t = new Thread(task, "tenant-registration");
        // A daemon thread does not keep the JVM alive at exit. Each submit starts its own thread.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Both callers run on the JavaFX thread, which is required for changing the label.
     */
    private void fail(String message) {
        errorLabel.setText(message);
        errorLabel.setManaged(true);
        errorLabel.setVisible(true);
    }

    /**
     * Maps null to "", so the emptiness checks and toLowerCase never receive null.
     */
    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Carries the server result from the background thread to the success handler. serverMessage
     * may be null.
     */
    private static final class RegistrationOutcome {
        final boolean serverOk;
        final String serverMessage;

        RegistrationOutcome(boolean serverOk, String serverMessage) {
            this.serverOk = serverOk;
            this.serverMessage = serverMessage;
        }
    }
}
