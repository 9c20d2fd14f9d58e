/*
 * The "buy a subscription" dialog. It asks the licensing server for the plans on sale for the
 * product, lets the user pick one and places an order for it, tied to this machine's id. Payment is
 * made outside the program (mobile money, see OnlineConfig), and the vendor issues the licence once
 * it is confirmed; nothing here makes or stores a key, and nothing here changes the licence state.
 * Any refusal from the server, or an unreachable server, is shown in the dialog as it is. All
 * network work runs off the FX thread. onDone (nullable) runs after the dialog closes when an order
 * was placed, so the caller can refresh its licence status.
 */
package com.ixrelio.license.online;

import com.ixrelio.core.UiTheme;
import com.ixrelio.license.LicenseService;

import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/** Lists the server's subscription plans and places an order for the chosen one. */
public class PlanSelectionDialog extends Dialog<Void> {

    /**
     * Built once from serverUrl in the constructor; both listPlans and requestSubscription go
     * through this one client.
     */
    private final LicenseClient client;
    private final String productCode;
    private final String machineId;
    private final Runnable onDone;

    /**
     * The root content node. Each step swaps all of its children at once with setAll: the loading
     * view, the error view with retry, the plan list, and then the payment instructions.
     */
    private final VBox body = new VBox(12);
    /**
     * planList and planGroup are reused on every reload, so showPlans clears both before refilling
     * them; otherwise a retry would stack duplicate options in the same group.
     */
    private final VBox planList = new VBox(8);
    private final ToggleGroup planGroup = new ToggleGroup();
    private final TextField emailField = new TextField();
    /**
     * Shared by the plan, order and error views, so each step clears or overwrites it before
     * showing new state.
     */
    private final Label errorLabel = new Label();
    private final Button requestButton = new Button("Request this plan");
    private final Button retryButton = new Button("Try again", new FontIcon(Feather.REFRESH_CW));

    /** Set once the server has accepted an order. */
    private boolean ordered;

    public PlanSelectionDialog(String serverUrl, String productCode, String machineId, Runnable onDone) {
        this.client = new LicenseClient(serverUrl);
        this.productCode = productCode;
        // The caller may not know the machine id yet; it is the same one the licence binds to.
        this.machineId = machineId != null && !machineId.isBlank() ? machineId : LicenseService.getMachineId();
        this.onDone = onDone;

        setTitle("Buy a subscription");
        setHeaderText(null);
        // CLOSE is the only dialog button; orders go through requestButton inside the content, so
        // closing the dialog never submits anything.
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        getDialogPane().setContent(body);
        getDialogPane().setPrefWidth(480);
        body.setPadding(new Insets(16));

        errorLabel.setTextFill(Color.web(UiTheme.COLOR_DANGER));
        errorLabel.setWrapText(true);
        requestButton.setStyle(UiTheme.primaryButtonStyle());
        requestButton.setMaxWidth(Double.MAX_VALUE);
        requestButton.setOnAction(e -> placeOrder());
        retryButton.setStyle(UiTheme.secondaryButtonStyle());
        retryButton.setOnAction(e -> loadPlans());
        emailField.setPromptText("Email for billing and confirmation");
        // If the stored email is null the field may hold null text; placeOrder treats a null
        // getText as an empty string.
        emailField.setText(TenantRegistrationStorage.getEmail());

        // onHidden fires however the dialog is dismissed, so the ordered flag is what limits the
        // callback to dialogs that actually placed an order.
        setOnHidden(e -> {
            if (ordered && this.onDone != null) {
                this.onDone.run();
            }
        });

        // Starting the fetch here means constructing the dialog already issues a network call,
        // before it is shown.
        loadPlans();
    }

    // ── Step 1: plans ─────────────────────────────────────────────────────────

    private void loadPlans() {
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setMaxSize(32, 32);
        errorLabel.setText("");
        body.getChildren().setAll(title("Choose a plan"), muted("Loading the plans on offer..."), spinner);
        // On success the list goes to showPlans. On failure the body becomes the message plus
        // retryButton, whose action calls loadPlans again.
        background(() -> client.listPlans(productCode), this::showPlans, message -> {
            errorLabel.setText(message);
            body.getChildren().setAll(title("Choose a plan"), errorLabel, retryButton);
        });
    }

    private void showPlans(List<LicenseClient.Plan> plans) {
        planList.getChildren().clear();
        planGroup.getToggles().clear();
        // An empty plan list is shown as an error with a retry button, not as an empty list, so
        // requestButton never appears with nothing to pick.
        if (plans.isEmpty()) {
            errorLabel.setText("The licensing server offers no plans for " + productCode + " at the moment.");
            body.getChildren().setAll(title("Choose a plan"), errorLabel, retryButton);
            return;
        }
        for (LicenseClient.Plan plan : plans) {
            RadioButton option = new RadioButton(describe(plan));
            option.setWrapText(true);
            option.setUserData(plan);
            option.setToggleGroup(planGroup);
            planList.getChildren().add(option);
        }
        // Preselects the first plan so a selection normally exists; placeOrder still checks for
        // null in case the user has none selected.
        planGroup.selectToggle(planGroup.getToggles().get(0));
        // Enables the button whatever state an earlier step left it in.
        requestButton.setDisable(false);
        body.getChildren().setAll(
                title("Choose a plan"),
                planList,
                new Separator(),
                muted("Machine ID: " + machineId),
                emailField,
                errorLabel,
                requestButton);
    }

    // ── Step 2: order ─────────────────────────────────────────────────────────

    private void placeOrder() {
        errorLabel.setText("");
        if (planGroup.getSelectedToggle() == null) {
            errorLabel.setText("Choose a plan first.");
            return;
        }
        String email = emailField.getText() == null ? "" : emailField.getText().trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errorLabel.setText("Enter a valid email address so the vendor can confirm your payment.");
            return;
        }
        // showPlans stored each Plan as its radio button's userData, which is what this cast reads
        // back.
        LicenseClient.Plan plan = (LicenseClient.Plan) planGroup.getSelectedToggle().getUserData();
        LicenseClient.SubscriptionRequest request = new LicenseClient.SubscriptionRequest();
        request.productCode = productCode;
        request.planCode = plan.code;
        request.machineId = machineId;
        request.email = email;
        String business = TenantRegistrationStorage.getBusinessPublicId();
        // A blank stored business id is sent as null, not as an empty string.
        request.businessPublicId = business == null || business.isBlank() ? null : business;

        // Disabled before the request starts so a second click cannot send a duplicate order while
        // the first is in flight. Both the refusal path and the failure path enable it again.
        requestButton.setDisable(true);
        background(() -> client.requestSubscription(request), response -> {
            if (response.success) {
                ordered = true;
                showPaymentInstructions(plan, response);
            } else {
                // The server's own message is shown as it is; the fixed text is used only when the
                // message is null or blank.
                errorLabel.setText(response.message == null || response.message.isBlank()
                        ? "The licensing server refused the request." : response.message);
                requestButton.setDisable(false);
            }
        }, message -> {
            errorLabel.setText(message);
            requestButton.setDisable(false);
        });
    }

    private void showPaymentInstructions(LicenseClient.Plan plan, LicenseClient.SubscriptionResponse response) {
        // Each field falls back to the plan's value independently. If both amounts are null,
        // money() prints "the plan price" in place of a number.
        BigDecimal amount = response.amount != null ? response.amount : plan.price;
        String currency = response.currency != null ? response.currency : plan.currency;

        Label number = new Label(OnlineConfig.MOBILE_MONEY_NUMBER);
        number.setFont(Font.font(UiTheme.FONT_FAMILY, FontWeight.BOLD, 20));
        number.setTextFill(Color.web(UiTheme.COLOR_ACCENT));

        VBox instructions = new VBox(6,
                muted("Send " + money(amount, currency) + " by mobile money (" + OnlineConfig.MOBILE_MONEY_PROVIDER + ") to:"),
                number);
        // The order reference line appears only when the server returned a non-blank reference.
        if (response.reference != null && !response.reference.isBlank()) {
            Label reference = new Label(response.reference);
            reference.setFont(Font.font("Consolas", FontWeight.BOLD, 14));
            instructions.getChildren().addAll(muted("Quote this order reference:"), reference);
        }
        instructions.getChildren().add(muted("Then email your transaction reference to " + OnlineConfig.BILLING_EMAIL
                + ". Your subscription is activated once the payment is confirmed; check the License page afterwards."));

        VBox.setMargin(instructions, new Insets(4, 0, 0, 0));
        // Replacing the body removes requestButton, so this dialog cannot place a second order
        // after the first is accepted.
        body.getChildren().setAll(title("Order placed: " + plan.name), instructions);
        if (response.message != null && !response.message.isBlank()) {
            body.getChildren().add(muted(response.message));
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private static String describe(LicenseClient.Plan plan) {
        // Falls back to the plan code when the name is blank. For example, a plan with blank name,
        // code "BASIC", price 10.00, currency "USD" and 30 days reads "BASIC — USD 10.00 for 30
        // day(s)".
        StringBuilder sb = new StringBuilder(plan.name != null && !plan.name.isBlank() ? plan.name : plan.code);
        if (plan.price != null) {
            sb.append(" — ").append(money(plan.price, plan.currency));
        }
        // A null, zero or negative duration is left out of the label entirely.
        if (plan.durationDays != null && plan.durationDays > 0) {
            sb.append(" for ").append(plan.durationDays).append(" day(s)");
        }
        if (plan.description != null && !plan.description.isBlank()) {
            sb.append("\n").append(plan.description);
        }
        return sb.toString();
    }

    private static String money(BigDecimal amount, String currency) {
        if (amount == null) {
            return "the plan price";
        }
        // toPlainString avoids scientific notation, so an amount of 1E+3 prints as "1000". A blank
        // currency drops both the code and the space after it.
        return (currency == null || currency.isBlank() ? "" : currency + " ") + amount.toPlainString();
    }

    private static Label title(String text) {
        Label label = new Label(text);
        label.setFont(Font.font(UiTheme.FONT_FAMILY, FontWeight.BOLD, 16));
        label.setTextFill(Color.web(UiTheme.COLOR_TEXT));
        label.setWrapText(true);
        return label;
    }

    private static Label muted(String text) {
        Label label = new Label(text);
        label.setFont(Font.font(UiTheme.FONT_FAMILY, 12));
        label.setTextFill(Color.web(UiTheme.COLOR_TEXT_MUTED));
        label.setWrapText(true);
        return label;
    }

    /** Runs the work on a daemon thread and hands the result or a readable error back to the FX thread. */
    private <T> void background(Callable<T> work, Consumer<T> onSuccess, Consumer<String> onError) {
        // Adapts the Callable to a JavaFX Task so its outcome is reported through the Task's
        // succeeded and failed handlers.
        Task<T> task = new Task<>() {
            @Override
            protected T call() throws Exception {
                return work.call();
            }
        };
        // JavaFX runs Task state handlers on the FX application thread, which is why both
        // callbacks may update controls directly.
        task.setOnSucceeded(e -> onSuccess.accept(task.getValue()));
        task.setOnFailed(e -> onError.accept(describeFailure(task.getException())));
        Thread thread = new Thread(task, "plan-selection");
        // Daemon so a request still waiting on the network does not keep the JVM alive after the
        // application exits.
        thread.setDaemon(true);
        thread.start();
    }

    private static String describeFailure(Throwable failure) {
        // Walks the cause chain from the outermost exception inward, so a timeout or connection
        // error wrapped by the client still gets its specific message. The first match found wins.
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof HttpTimeoutException) {
                return "The licensing server did not answer in time. Check your internet connection and try again.";
            }
            if (cause instanceof UnknownHostException || cause instanceof ConnectException) {
                return "Cannot reach the licensing server. Check your internet connection and try again.";
            }
        }
        // Otherwise the outermost exception's own message is used, and the generic text only when
        // that message is null or blank.
        return failure != null && failure.getMessage() != null && !failure.getMessage().isBlank()
                ? failure.getMessage()
                : "The licensing server could not be reached. Please try again.";
    }
}
