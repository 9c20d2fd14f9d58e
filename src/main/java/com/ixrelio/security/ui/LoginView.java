/*
 * Shows either a first-run setup card or a sign-in card in a centred pane, chosen once at
 * construction by asking UserService whether any user exists. Both paths end the same way: a User
 * is stored in SessionContext and onLoginSuccess runs, so the caller decides what to show next. In
 * the sign-in path, Enter in the password field and the Sign In button both lead to attemptLogin.
 * The optional reset link opens PasswordResetDialog and feeds the username it returns back into
 * the form. Each password input is paired with a plain text field bound to it, so an eye button
 * can reveal the typed text.
 */
package com.ixrelio.security.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.license.online.PasswordResetClient;
import com.ixrelio.security.SessionContext;
import com.ixrelio.security.User;
import com.ixrelio.security.UserService;
import com.ixrelio.settings.BusinessProfile;
import com.ixrelio.settings.BusinessProfileService;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Extends StackPane so the card, capped at 420 wide by the constructor, stays centred and does not
 * stretch as the window grows.
 */
public class LoginView extends StackPane {

    /**
     * Services are looked up from the application context when the view is instantiated, so that
     * context must be ready before a LoginView is created.
     */
    private final UserService userService = SpringContextHolder.getBean(UserService.class);
    private final SessionContext sessionContext = SpringContextHolder.getBean(SessionContext.class);
    private final BusinessProfileService businessProfileService = SpringContextHolder.getBean(BusinessProfileService.class);

    /**
     * Run after a session is established by either form; it is always invoked from an FX event
     * handler.
     */
    private final Runnable onLoginSuccess;

    private final TextField usernameField = new TextField();
    private final PasswordField passwordField = new PasswordField();
    private final TextField passwordVisibleField = new TextField(); // shown when eye is toggled
    /**
     * Shared by both forms, but the constructor builds only one of them, so the two never compete
     * for this label.
     */
    private final Label errorLabel = new Label();

    /** The owner made by the setup form, kept so that a retry after a failed profile save does not create it again. */
    private User createdOwner;

    public LoginView(Runnable onLoginSuccess) {
        this.onLoginSuccess = onLoginSuccess;
        setStyle("-fx-background-color: #F4F6F9;");
        setAlignment(Pos.CENTER);
        setPadding(new Insets(24));

        // The check runs only once, so the view never switches forms afterwards; a new LoginView
        // is needed to reflect a change in whether users exist.
        VBox card = userService.hasNoUsers() ? buildSetupForm() : buildLoginForm();
        card.setMaxWidth(420);
        getChildren().add(card);
    }

    private VBox buildLoginForm() {
        // The stored business name becomes the card title, so the sign-in screen shows whatever
        // the setup form last saved.
        String businessName = businessProfileService.getProfile().getBusinessName();
        VBox header = header(businessName, "Sign in to continue");

        usernameField.setPromptText("Username or email");
        passwordField.setPromptText("Password");
        passwordVisibleField.setPromptText("Password");
        // Hidden and unmanaged so the plain-text twin takes no layout space until the eye toggle
        // swaps it in.
        passwordVisibleField.setVisible(false);
        passwordVisibleField.setManaged(false);

        // Keep the two password fields in sync
        passwordField.textProperty().bindBidirectional(passwordVisibleField.textProperty());

        // The two password fields are placed inside this box's StackPane, so they must not also be
        // added to the form directly.
        HBox passwordBox = buildPasswordBox();

        // Enter in the username field only moves focus, so keyboard-only sign-in takes two presses
        // of Enter: one to reach the password field and one to submit.
        passwordField.setOnAction(e -> attemptLogin());
        usernameField.setOnAction(e -> passwordField.requestFocus());

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        Button loginButton = new Button("Sign In");
        loginButton.setStyle(UiTheme.primaryButtonStyle());
        loginButton.setMaxWidth(Double.MAX_VALUE);
        loginButton.setOnAction(e -> attemptLogin());

        VBox form = new VBox(10, usernameField, passwordBox, errorLabel, loginButton);

        // The reset link is only offered when the online reset service is available.
        if (PasswordResetClient.isAvailable()) {
            Hyperlink forgot = new Hyperlink("Forgot password?");
            // Handler for the reset link: opens the dialog owned by this view's window.
            forgot.setOnAction(e -> {
                PasswordResetDialog dialog = new PasswordResetDialog();
                dialog.initOwner(getScene().getWindow());
                // showAndWait blocks until the dialog closes, and ifPresent fires only after a
                // successful reset; closing early yields an empty result and leaves the form
                // untouched.
                dialog.showAndWait().ifPresent(username -> {
                    // Pre-fills the reset account's username and clears any stale password and
                    // error, so the user can type the new password straight away.
                    usernameField.setText(username);
                    passwordField.clear();
                    errorLabel.setText("");
                    passwordField.requestFocus();
                });
            });
            // The form's children are username (0), password box (1), error label (2) and button
            // (3), so index 2 places the link under the password box and above the error text.
            form.getChildren().add(2, forgot);
        }

        VBox card = new VBox(16, header, form);
        card.setPadding(new Insets(24));
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    /**
     * Builds the first-run card that creates the owner account and saves the business profile in
     * one action. All of its inputs are locals captured by the create handler; only errorLabel is
     * shared with the sign-in path.
     */
    private VBox buildSetupForm() {
        VBox header = header("Welcome", "Set up your business and create the owner account");

        TextField fullNameField = new TextField();
        fullNameField.setPromptText("Your full name");
        TextField setupUsernameField = new TextField();
        setupUsernameField.setPromptText("Choose a username or use your email");
        PasswordField setupPasswordField = new PasswordField();
        setupPasswordField.setPromptText("Choose a password (min. 10 characters)");
        TextField setupPasswordVisible = new TextField();
        setupPasswordVisible.setPromptText("Choose a password (min. 10 characters)");
        setupPasswordVisible.setVisible(false);
        setupPasswordVisible.setManaged(false);
        // Same mask/reveal pairing as the login form, with these local fields passed to the setup
        // variant of the password box.
        setupPasswordField.textProperty().bindBidirectional(setupPasswordVisible.textProperty());
        HBox setupPasswordBox = buildPasswordBoxForSetup(setupPasswordField, setupPasswordVisible);
        PasswordField confirmPasswordField = new PasswordField();
        confirmPasswordField.setPromptText("Confirm password");

        // Business Profile Fields
        TextField businessNameField = new TextField();
        businessNameField.setPromptText("Business Name *");
        TextField taglineField = new TextField();
        taglineField.setPromptText("Tagline / Subtitle (e.g. ERP)");
        TextField addressField = new TextField();
        addressField.setPromptText("Address (e.g. Kampala, Uganda)");
        TextField phoneField = new TextField();
        phoneField.setPromptText("Phone number");
        TextField emailField = new TextField();
        emailField.setPromptText("Email address");
        TextField websiteField = new TextField();
        websiteField.setPromptText("Website");
        TextField taxIdField = new TextField();
        taxIdField.setPromptText("Tax ID / TIN");

        GridPane businessGrid = new GridPane();
        businessGrid.setHgap(10);
        businessGrid.setVgap(8);
        businessGrid.setPadding(new Insets(10, 0, 10, 0));
        
        // row advances after each full-width item: label, name, tagline and address fill rows 0 to
        // 3, each spanning both columns; phone/email share row 4 and website/tax ID share row 5.
        int row = 0;
        businessGrid.add(new Label("Business Information:"), 0, row++, 2, 1);
        businessGrid.add(businessNameField, 0, row++, 2, 1);
        businessGrid.add(taglineField, 0, row++, 2, 1);
        businessGrid.add(addressField, 0, row++, 2, 1);
        businessGrid.add(phoneField, 0, row);
        businessGrid.add(emailField, 1, row++);
        businessGrid.add(websiteField, 0, row);
        businessGrid.add(taxIdField, 1, row++);
        
        // Only inputs are set to grow, so the section label keeps its natural size while each
        // field fills its column.
        for (Node n : businessGrid.getChildren()) {
            if (n instanceof TextField) GridPane.setHgrow(n, Priority.ALWAYS);
        }

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        Button createButton = new Button("Create Owner & Business Profile");
        createButton.setStyle(UiTheme.primaryButtonStyle());
        createButton.setMaxWidth(Double.MAX_VALUE);
        // Checks run in a fixed order and stop at the first failure, so only one message shows at
        // a time. For example, a 6-character password that differs from its confirmation reports
        // the length rule, not the mismatch.
        createButton.setOnAction(e -> {
            errorLabel.setText("");
            String fullName = fullNameField.getText();
            String username = setupUsernameField.getText();
            String password = setupPasswordField.getText();
            String confirm = confirmPasswordField.getText();
            
            if (fullName == null || fullName.isBlank()) { errorLabel.setText("Full name is required."); return; }
            if (username == null || username.isBlank()) { errorLabel.setText("Username is required."); return; }
            // The length check counts raw characters with no trimming, and it runs before the
            // confirmation check.
            if (password == null || password.length() < 10) { errorLabel.setText("Password must be at least 10 characters."); return; }
            if (!password.equals(confirm)) { errorLabel.setText("Passwords do not match."); return; }
            
            // The business name is checked only after the account fields are valid, and it is the
            // only required business field.
            String businessName = businessNameField.getText();
            if (businessName == null || businessName.isBlank()) {
                errorLabel.setText("Business Name is required.");
                return;
            }

            try {
                // The owner is created first. An exception from this call or from the profile save
                // below goes to the catch, which shows its message and leaves the form open.
                if (createdOwner == null) {
                    createdOwner = userService.createInitialOwner(username, password, fullName);
                }
                User owner = createdOwner;
                
                // Save Business Profile
                BusinessProfile profile = businessProfileService.getProfile();
                profile.setBusinessName(businessName.trim());
                // Optional fields are trimmed before saving, so an untouched field is stored as an
                // empty string rather than skipped.
                profile.setTagline(taglineField.getText() != null ? taglineField.getText().trim() : null);
                profile.setAddress(addressField.getText() != null ? addressField.getText().trim() : null);
                profile.setPhone(phoneField.getText() != null ? phoneField.getText().trim() : null);
                profile.setEmail(emailField.getText() != null ? emailField.getText().trim() : null);
                profile.setWebsite(websiteField.getText() != null ? websiteField.getText().trim() : null);
                profile.setTaxId(taxIdField.getText() != null ? taxIdField.getText().trim() : null);
                businessProfileService.saveProfile(profile);

                // The new owner is put into the session directly, without a separate authenticate
                // call, before control passes to the caller.
                sessionContext.login(owner);
                onLoginSuccess.run();
            } catch (Exception ex) {
                errorLabel.setText(ex.getMessage());
            }
        });

        // The separator divides the account inputs from the business grid; the shared error label
        // sits just above the button.
        VBox form = new VBox(10, fullNameField, setupUsernameField, setupPasswordBox,
                confirmPasswordField, new Separator(), businessGrid, errorLabel, createButton);

        VBox card = new VBox(16, header, form);
        card.setPadding(new Insets(24));
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    // ── Password field with eye toggle ───────────────────────────────────────

    private HBox buildPasswordBox() {
        // The outer box draws the border and background of a normal input, and both inner fields
        // are made transparent, so the eye button appears to sit inside one field.
        HBox box = new HBox(4);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setStyle("-fx-background-color: -fx-control-inner-background; -fx-border-color: -fx-box-border; -fx-border-radius: 3; -fx-padding: 4 8 4 8;");

        passwordField.setStyle("-fx-background-color: transparent; -fx-border-color: transparent; -fx-padding: 2 0 2 0;");
        passwordVisibleField.setStyle("-fx-background-color: transparent; -fx-border-color: transparent; -fx-padding: 2 0 2 0;");
        HBox.setHgrow(passwordField, Priority.ALWAYS);
        HBox.setHgrow(passwordVisibleField, Priority.ALWAYS);
        passwordField.setMaxWidth(Double.MAX_VALUE);
        passwordVisibleField.setMaxWidth(Double.MAX_VALUE);

        Button toggleBtn = new Button();
        FontIcon eyeIcon = new FontIcon(Feather.EYE);
        eyeIcon.setIconSize(16);
        toggleBtn.setGraphic(eyeIcon);
        toggleBtn.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-padding: 0;");
        // Kept out of focus traversal so that Tab moves from the password to the next control
        // instead of stopping on the eye button.
        toggleBtn.setFocusTraversable(false);

        // Both fields share one stack cell, and the toggle keeps exactly one of them visible and
        // managed at a time.
        StackPane fieldStack = new StackPane(passwordField, passwordVisibleField);
        StackPane.setAlignment(passwordField, Pos.CENTER_LEFT);
        StackPane.setAlignment(passwordVisibleField, Pos.CENTER_LEFT);
        HBox.setHgrow(fieldStack, Priority.ALWAYS);

        box.getChildren().addAll(fieldStack, toggleBtn);

        toggleBtn.setOnAction(e -> {
            // The masked field's visibility is the toggle state. On the first click it is true, so
            // the masked field is hidden, the plain field is shown with the eye-off icon and takes
            // focus; the binding keeps the text the same in both.
            boolean isMasked = passwordField.isVisible();
            passwordField.setVisible(!isMasked);
            passwordField.setManaged(!isMasked);
            passwordVisibleField.setVisible(isMasked);
            passwordVisibleField.setManaged(isMasked);
            if (isMasked) {
                FontIcon eyeOff = new FontIcon(Feather.EYE_OFF);
                eyeOff.setIconSize(16);
                toggleBtn.setGraphic(eyeOff);
                passwordVisibleField.requestFocus();
            } else {
                FontIcon eyeOn = new FontIcon(Feather.EYE);
                eyeOn.setIconSize(16);
                toggleBtn.setGraphic(eyeOn);
                passwordField.requestFocus();
            }
        });

        return box;
    }

    /**
     * Same construction as buildPasswordBox, but the fields are passed in because the setup form's
     * password inputs are locals. Styling is duplicated, so a visual change in one method needs
     * repeating in the other for both screens to match.
     */
    private HBox buildPasswordBoxForSetup(PasswordField pwField, TextField visibleField) {
        HBox box = new HBox(4);
        box.setAlignment(Pos.CENTER_LEFT);
        box.setStyle("-fx-background-color: -fx-control-inner-background; -fx-border-color: -fx-box-border; -fx-border-radius: 3; -fx-padding: 4 8 4 8;");

        pwField.setStyle("-fx-background-color: transparent; -fx-border-color: transparent; -fx-padding: 2 0 2 0;");
        visibleField.setStyle("-fx-background-color: transparent; -fx-border-color: transparent; -fx-padding: 2 0 2 0;");
        HBox.setHgrow(pwField, Priority.ALWAYS);
        HBox.setHgrow(visibleField, Priority.ALWAYS);
        pwField.setMaxWidth(Double.MAX_VALUE);
        visibleField.setMaxWidth(Double.MAX_VALUE);

        Button toggleBtn = new Button();
        FontIcon eyeIcon = new FontIcon(Feather.EYE);
        eyeIcon.setIconSize(16);
        toggleBtn.setGraphic(eyeIcon);
        toggleBtn.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-padding: 0;");
        toggleBtn.setFocusTraversable(false);

        StackPane fieldStack = new StackPane(pwField, visibleField);
        StackPane.setAlignment(pwField, Pos.CENTER_LEFT);
        StackPane.setAlignment(visibleField, Pos.CENTER_LEFT);
        HBox.setHgrow(fieldStack, Priority.ALWAYS);

        box.getChildren().addAll(fieldStack, toggleBtn);

        toggleBtn.setOnAction(e -> {
            // Same swap as the login toggle: a true value means the text is currently masked and
            // is about to be revealed.
            boolean isMasked = pwField.isVisible();
            pwField.setVisible(!isMasked);
            pwField.setManaged(!isMasked);
            visibleField.setVisible(isMasked);
            visibleField.setManaged(isMasked);
            if (isMasked) {
                FontIcon eyeOff = new FontIcon(Feather.EYE_OFF);
                eyeOff.setIconSize(16);
                toggleBtn.setGraphic(eyeOff);
                visibleField.requestFocus();
            } else {
                FontIcon eyeOn = new FontIcon(Feather.EYE);
                eyeOn.setIconSize(16);
                toggleBtn.setGraphic(eyeOn);
                pwField.requestFocus();
            }
        });

        return box;
    }

    // ── Login logic ───────────────────────────────────────────────────────────

    private void attemptLogin() {
        // Clears the previous attempt's message before trying again.
        errorLabel.setText("");
        // Username and password are passed exactly as typed; an empty Optional is the only failure
        // signal this method handles.
        Optional<User> user = userService.authenticate(usernameField.getText(), passwordField.getText());
        if (user.isEmpty()) {
            errorLabel.setText("Incorrect username or password.");
            // Only the password is cleared on failure, so the user keeps the typed username and
            // just retypes the password.
            passwordField.clear();
            passwordVisibleField.clear();
            return;
        }
        // The session is set before the callback, so whatever the callback shows can read the
        // logged-in user.
        sessionContext.login(user.get());
        onLoginSuccess.run();
    }

    /**
     * Builds the bold title over a smaller grey subtitle, with a 2px gap; both forms use it for
     * their card header.
     */
    private VBox header(String title, String subtitle) {
        Label titleLabel = new Label(title);
        titleLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        titleLabel.setTextFill(Color.web("#1E2B3C"));

        Label subtitleLabel = new Label(subtitle);
        subtitleLabel.setFont(Font.font("Segoe UI", 12));
        subtitleLabel.setTextFill(Color.web("#6B7688"));

        VBox box = new VBox(2, titleLabel, subtitleLabel);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }
}
