/*
 * Runs the reset flow inside one dialog by replacing the children of a shared body VBox, first
 * with the send screen and then, after the first successful code request, with the code screen.
 * Every network and password-changing call goes through background, which runs it on a daemon
 * thread and returns the result, the error text and the button re-enabling to the FX thread. The
 * reset step sends the requestId saved by the most recent successful code request, so resending
 * replaces it. The dialog's result is the owner's username only after a successful reset.
 */
package com.ixrelio.security.ui;

import com.ixrelio.audit.AuditLogService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.license.online.OnlineConfig;
import com.ixrelio.license.online.PasswordResetClient;
import com.ixrelio.license.online.TenantRegistrationStorage;
import com.ixrelio.security.User;
import com.ixrelio.security.UserService;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

/**
 * Two-step self-service password reset:
 *
 * <ol>
 *   <li>Ask the online service to email a code to the address the
 *       business registered with ({@link PasswordResetClient#requestCode}).</li>
 *   <li>Verify the code ({@link PasswordResetClient#verify}); on success set a
 *       new password locally via {@link UserService#resetOwnerPasswordForRecovery}.</li>
 * </ol>
 *
 * <p>All network work runs off the FX thread.
 */
public class PasswordResetDialog extends Dialog<String> {

    /**
     * Same 10-character minimum that the setup form in LoginView enforces.
     */
    private static final int MIN_PASSWORD_LENGTH = 10;

    private final PasswordResetClient client =
            new PasswordResetClient(OnlineConfig.SERVER_URL);
    private final UserService userService = SpringContextHolder.getBean(UserService.class);
    private final AuditLogService auditLogService = SpringContextHolder.getBean(AuditLogService.class);

    /**
     * Each step replaces this box's children wholesale; the two labels are reused across steps, so
     * setAll moves them rather than copying them.
     */
    private final VBox body = new VBox(12);
    private final Label statusLabel = new Label();
    private final Label errorLabel = new Label();

    /**
     * Set only when a code request succeeds. The reset button exists only after the first success,
     * so this is never null when it is read there.
     */
    private UUID requestId;

    /**
     * Returns the owner's username on success (so the login screen can
     * pre-fill it), or {@code null} if the dialog was cancelled.
     */
    private String resultUsername;

    public PasswordResetDialog() {
        setTitle("Reset password");
        setHeaderText(null);
        // Close is the only dialog button; the reset screen's own button finishes the flow.
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        getDialogPane().setContent(body);
        getDialogPane().setPrefWidth(440);
        body.setPadding(new Insets(16));
        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);
        statusLabel.setStyle("-fx-text-fill: #27AE60;");
        statusLabel.setWrapText(true);
        // Returns null on Close unless a reset has already succeeded, so the caller's showAndWait
        // result is empty after a cancel.
        setResultConverter(button -> resultUsername);
        showSendStep();
    }

    // ── Step 1: request a code ────────────────────────────────────────────────

    private void showSendStep() {
        errorLabel.setText("");
        statusLabel.setText("");

        // The registered address is masked before it is shown; mask also covers a missing address.
        Label intro = wrapped("We'll email an 8-digit reset code to the address "
                + "registered for this business (" + mask(TenantRegistrationStorage.getEmail())
                + "). The code expires in 15 minutes.");

        Button send = new Button("Email me a code");
        send.setStyle(UiTheme.primaryButtonStyle());
        send.setMaxWidth(Double.MAX_VALUE);
        // firstTime is true here, so the first success moves the dialog to the code screen.
        send.setOnAction(e -> requestCode(send, true));

        body.getChildren().setAll(intro, errorLabel, send);
    }

    private void requestCode(Button trigger, boolean firstTime) {
        errorLabel.setText("");
        statusLabel.setText("");
        // The trigger stays disabled until background's onDone runs, after either outcome, which
        // blocks duplicate requests while one is in flight.
        trigger.setDisable(true);
        background(
                client::requestCode,
                started -> {
                    // Each success overwrites the stored id. The status text is set after
                    // showCodeStep so that it appears on the newly placed status label.
                    requestId = started.requestId();
                    if (firstTime) {
                        showCodeStep();
                    }
                    statusLabel.setText("Code sent. Check your email (and spam folder).");
                },
                errorLabel::setText,
                () -> trigger.setDisable(false));
    }

    // ── Step 2: enter code + new password ─────────────────────────────────────

    private void showCodeStep() {
        TextField codeField = new TextField();
        codeField.setPromptText("8-digit code from the email");

        PasswordField newPassword = new PasswordField();
        newPassword.setPromptText("New password (min. " + MIN_PASSWORD_LENGTH + " characters)");
        PasswordField confirm = new PasswordField();
        confirm.setPromptText("Confirm new password");

        Button reset = new Button("Reset password");
        reset.setStyle(UiTheme.primaryButtonStyle());
        reset.setMaxWidth(Double.MAX_VALUE);

        Hyperlink resend = new Hyperlink("Send a new code");
        // Resend clears the old code and passes the reset button as the trigger, so reset cannot
        // be pressed while the new code is being requested.
        resend.setOnAction(e -> {
            codeField.clear();
            requestCode(reset, false);
        });

        reset.setOnAction(e -> {
            errorLabel.setText("");
            statusLabel.setText("");
            // The code is trimmed before checking: " 12345678 " passes, while "1234567" or
            // "1234-5678" fail because matches needs exactly eight digits across the whole string.
            String code = codeField.getText() == null ? "" : codeField.getText().trim();
            String password = newPassword.getText();
            if (!code.matches("\\d{8}")) {
                errorLabel.setText("Enter the 8-digit code from the email.");
                return;
            }
            if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
                errorLabel.setText("Password must be at least " + MIN_PASSWORD_LENGTH + " characters.");
                return;
            }
            if (!password.equals(confirm.getText())) {
                errorLabel.setText("Passwords do not match.");
                return;
            }
            reset.setDisable(true);
            // Captured at click time, so the background work uses this id even if a resend
            // overwrites the field while it runs.
            UUID id = requestId;
            background(
                    () -> {
                        // 1) Redeem the code with the service.
                        client.verify(id, code);
                        // 2) Change the password locally. If this fails the code has
                        //    already been accepted, so the message asks for a new one.
                        User user;
                        try {
                            // The account is found by the business's registered email, the same
                            // address the code was sent to.
                            user = userService.resetOwnerPasswordForRecovery(
                                    TenantRegistrationStorage.getEmail(), password);
                        } catch (RuntimeException ex) {
                            throw new IllegalStateException("Your code was accepted, but the "
                                    + "password could not be changed (" + ex.getMessage()
                                    + "). Request a new code and try again.");
                        }
                        try {
                            // A failure here is swallowed, so an audit error cannot turn a
                            // completed reset into a reported failure.
                            auditLogService.log(user.getUsername(),
                                    "PASSWORD_RESET_EMAIL",
                                    "Owner password reset using an emailed code",
                                    "User", user.getId());
                        } catch (RuntimeException ignored) {
                            // audit is best-effort
                        }
                        // The username flows to onSuccess, which makes it the dialog result so the
                        // login screen can pre-fill it.
                        return user.getUsername();
                    },
                    username -> {
                        resultUsername = username;
                        setResult(username);
                        close();
                    },
                    errorLabel::setText,
                    () -> reset.setDisable(false));
        });

        body.getChildren().setAll(
                wrapped("Enter the code we emailed you, then choose a new password."),
                codeField, newPassword, confirm, statusLabel, errorLabel, reset, resend);
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    /**
     * Run {@code work} on a background thread and route the outcome back to the
     * FX thread. {@code onDone} runs after either outcome (to re-enable buttons).
     */
    private <T> void background(Callable<T> work,
                                Consumer<T> onSuccess,
                                Consumer<String> onError,
                                Runnable onDone) {
        // The Task wraps the Callable; its succeeded and failed handlers run on the FX thread, so
        // callers may update controls directly.
        Task<T> task = new Task<>() {
            @Override
            protected T call() throws Exception {
                return work.call();
            }
        };
        task.setOnSucceeded(e -> {
            onSuccess.accept(task.getValue());
            onDone.run();
        });
        task.setOnFailed(e -> {
            Throwable ex = task.getException();
            // Uses a generic fallback when the exception has no usable message; for example, an
            // exception with a null message shows "Something went wrong".
            onError.accept(ex != null && ex.getMessage() != null && !ex.getMessage().isBlank()
                    ? ex.getMessage() : "Something went wrong. Please try again.");
            onDone.run();
        });
        Thread thread = new Thread(task, "password-reset");
        // Daemon, so a request that is still running does not keep the application alive on exit.
        thread.setDaemon(true);
        thread.start();
    }

    private static Label wrapped(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setStyle("-fx-text-fill: #1E2B3C;");
        return label;
    }

    /** "owner@example.com" -> "o***@example.com". */
    private static String mask(String email) {
        if (email == null) {
            return "your registered email";
        }
        int at = email.indexOf('@');
        return at <= 1 ? "your registered email" : email.charAt(0) + "***" + email.substring(at);
    }
}
