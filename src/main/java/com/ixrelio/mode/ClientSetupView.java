/*
 * Builds the Client setup form, which points this computer at a Server and pins that Server's
 * certificate fingerprint. Test connection first validates the host and port. A background thread
 * then fetches the fingerprint and pings the API over a connection pinned to it, and hands the
 * result back to the FX thread. The fingerprint from that test is kept in testedFingerprint;
 * editing the host or port clears it along with the approval. Continue stays disabled until there
 * is both a tested fingerprint and a ticked box. Continue then re-reads the form, saves settings
 * carrying the tested fingerprint, and only after that calls onDone.
 */
package com.ixrelio.mode;

import com.ixrelio.remote.client.ClientSettings;
import com.ixrelio.remote.client.RemoteConnection;
import com.ixrelio.tls.PinnedTls;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Setup screen of Client mode: points this computer at the EBOS Server and proves it is real.
 *
 * <p>The Server's identity is its own TLS certificate: the Client fetches the certificate the Server
 * presents, shows its fingerprint, and asks the operator to tick that it is identical to the one
 * shown on the Server. Only after the box is ticked is the settings file written, with the
 * approved fingerprint pinned.
 */
public class ClientSetupView extends VBox {

    /**
     * Settings the form was opened with. Besides pre-filling the fields, they decide whether a
     * freshly tested fingerprint is compared with an earlier approval.
     */
    private final ClientSettings initial;
    private final TextField hostField = new TextField();
    private final TextField portField = new TextField();
    private final TextField fingerprintField = new TextField();
    private final CheckBox approveBox = new CheckBox("This is identical to the fingerprint shown on the Server");
    private final Label fingerprintNote = new Label();
    private final Label status = new Label();
    private final Button testButton = new Button("Test connection");
    private final Button backButton = new Button("Back");
    private final Button continueButton = new Button("Continue");

    /** The certificate fingerprint that was shown to the operator; null until a test succeeded. */
    private String testedFingerprint;

    /**
     * @param initial values to pre-fill the form with
     * @param onBack invoked for the Back button, or null when there is nowhere to go back to
     * @param onDone invoked with the saved settings once the connection was approved and written
     */
    public ClientSetupView(ClientSettings initial, Runnable onBack, Consumer<ClientSettings> onDone) {
        this.initial = initial;

        setSpacing(12);
        setPadding(new Insets(28));
        setStyle("-fx-background-color: white; -fx-border-color: #c9ced6; -fx-border-width: 1;");

        Label title = new Label("Connect to the Server");
        title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold;");

        Label intro = new Label("Enter the name or IP address of the computer where EBOS is running in "
                + "Server mode, and its server port. Both computers must be on the same network. The "
                + "connection is encrypted.");
        intro.setWrapText(true);
        intro.setStyle("-fx-text-fill: #555;");

        // Pre-filling happens before the listeners below are attached, so it does not trigger
        // resetApproval.
        hostField.setText(initial.host());
        hostField.setPromptText("for example 192.168.1.10");
        portField.setText(String.valueOf(initial.port()));

        // Two columns: labels take at least 150 of width, and inputs take whatever width is left.
        GridPane form = new GridPane();
        form.setHgap(12);
        form.setVgap(10);
        ColumnConstraints labels = new ColumnConstraints();
        labels.setMinWidth(150);
        ColumnConstraints inputs = new ColumnConstraints();
        inputs.setHgrow(Priority.ALWAYS);
        form.getColumnConstraints().addAll(labels, inputs);
        form.add(new Label("Server computer"), 0, 0);
        form.add(hostField, 1, 0);
        form.add(new Label("Server port"), 0, 1);
        form.add(portField, 1, 1);

        Label fingerprintTitle = new Label("Server security certificate");
        fingerprintTitle.setStyle("-fx-font-weight: bold;");
        // Read-only, because the fingerprint must only ever come from a successful test and never
        // from typing.
        fingerprintField.setEditable(false);
        fingerprintField.setStyle("-fx-font-family: monospace;");
        fingerprintField.setPromptText("shown after you test the connection");
        fingerprintNote.setWrapText(true);
        approveBox.setWrapText(true);
        // Stays disabled until a test shows a fingerprint. showFingerprint enables it and
        // resetApproval disables it again.
        approveBox.setDisable(true);

        status.setWrapText(true);
        status.setMinHeight(40);
        status.setAlignment(Pos.TOP_LEFT);

        // A changed address is a different server: any earlier approval no longer applies.
        hostField.textProperty().addListener((obs, was, now) -> resetApproval());
        portField.textProperty().addListener((obs, was, now) -> resetApproval());
        // Ticking or unticking re-evaluates Continue, but the tick alone is not enough without a
        // tested fingerprint.
        approveBox.selectedProperty().addListener((obs, was, now) -> updateContinue());

        testButton.setOnAction(e -> runTest());

        // Enter in the form activates Continue, but only while updateContinue has left it enabled.
        continueButton.setDefaultButton(true);
        continueButton.setDisable(true);
        continueButton.setOnAction(e -> saveAndContinue(onDone));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER_LEFT);
        // With no onBack the Back button is left out of the row entirely.
        if (onBack != null) {
            backButton.setOnAction(e -> onBack.run());
            buttons.getChildren().add(backButton);
        }
        // The growing spacer pushes Continue to the right edge while Back and Test stay on the
        // left.
        buttons.getChildren().addAll(testButton, spacer, continueButton);

        getChildren().addAll(title, intro, form, fingerprintTitle, fingerprintField, fingerprintNote,
                approveBox, status, buttons);
    }

    /** Validates the form, showing the problem itself, and returns the settings it describes. */
    private Optional<ClientSettings> readForm() {
        // The port is parsed here because ClientSettings takes an int. Any further checks are left
        // to validate(), whose message is shown as is. For example "80a" stops here with the
        // number message before any settings object is built.
        int port;
        try {
            port = Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException e) {
            showError("The server port must be a number.");
            return Optional.empty();
        }
        ClientSettings settings = new ClientSettings(hostField.getText(), port);
        Optional<String> problem = settings.validate();
        if (problem.isPresent()) {
            showError(problem.get());
            return Optional.empty();
        }
        return Optional.of(settings);
    }

    private void runTest() {
        // An invalid form has already shown its error, so no check is started.
        Optional<ClientSettings> form = readForm();
        if (form.isEmpty()) {
            return;
        }
        ClientSettings address = form.get();

        // Disables Test and Back while the check runs, so a second test cannot start while one is
        // still in flight.
        setBusy(true);
        status.setStyle("-fx-text-fill: #555;");
        status.setText("Connecting...");

        // The network work runs off the FX thread so the window stays responsive; the 5000 passed
        // to fetchFingerprint bounds that first step.
        Thread worker = new Thread(() -> {
            String error = null;
            String fingerprint = null;
            String version = "";
            try {
                fingerprint = PinnedTls.fetchFingerprint(address.host(), address.port(), 5000);
                // Reach the API over a connection pinned to that very certificate: this proves the
                // certificate is the Server's, not just whatever answers on the port.
                var reply = new RemoteConnection(address.baseUrl(), fingerprint).ping();
                // A reply without a version gives an empty string, and showFingerprint then prints
                // just "Connected to the EBOS Server."
                version = reply.path("version").asText("");
            } catch (IOException e) {
                error = "Cannot make a secure connection to " + address.host() + ":" + address.port()
                        + ". Check that the Server computer is switched on, that EBOS is running there "
                        + "in Server mode, and that the port is right. (" + e.getMessage() + ")";
            } catch (RuntimeException e) {
                // Any unchecked exception from these calls is shown with its own message alone, or
                // with its description when it has no message.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            // Copied into effectively final locals so the runLater lambda can capture them.
            String failure = error;
            String seen = fingerprint;
            String serverVersion = version;
            // All UI changes happen back on the FX thread. Exactly one of the error display or the
            // fingerprint display follows.
            Platform.runLater(() -> {
                setBusy(false);
                if (failure != null) {
                    showError(failure);
                } else {
                    showFingerprint(address, seen, serverVersion);
                }
            });
        }, "ebos-client-setup-check");
        // A daemon thread, so a pending check does not keep the application alive on exit.
        worker.setDaemon(true);
        worker.start();
    }

    /** Shows the fingerprint and arms the approval checkbox. */
    private void showFingerprint(ClientSettings address, String fingerprint, String serverVersion) {
        // Records exactly the fingerprint that was shown; this value, not anything typed, is what
        // saveAndContinue pins.
        testedFingerprint = fingerprint;
        fingerprintField.setText(fingerprint);
        approveBox.setDisable(false);

        // Counts as the same server when the earlier settings had a pin, the host matches ignoring
        // case, and the port is unchanged. For example, pinned "HOST1":8443 retested as
        // "host1":8443 is the same server.
        boolean sameServerAsBefore = initial.isPinned()
                && initial.host().equalsIgnoreCase(address.host())
                && initial.port() == address.port();

        // Three outcomes. A matching pin is pre-approved, a mismatching pin gets a warning and
        // must be ticked again, and an unknown server must be compared by hand.
        if (sameServerAsBefore && PinnedTls.matches(initial.pinnedFingerprint(), fingerprint)) {
            fingerprintNote.setStyle("-fx-text-fill: #1b7f3b;");
            fingerprintNote.setText("This is the certificate you approved before.");
            approveBox.setSelected(true);
        } else if (sameServerAsBefore) {
            fingerprintNote.setStyle("-fx-text-fill: #b3261e; -fx-font-weight: bold;");
            fingerprintNote.setText(
                    "WARNING: this is NOT the certificate you approved before. This is expected only "
                    + "if EBOS was reinstalled or reset on the Server. If nothing like that happened, "
                    + "do not continue: someone on the network may be impersonating the Server.");
            // Forcing the tick off keeps Continue disabled until the operator deliberately
            // approves the changed certificate.
            approveBox.setSelected(false);
        } else {
            fingerprintNote.setStyle("-fx-text-fill: #555;");
            fingerprintNote.setText(
                    "On the Server computer, open Settings, then Setup Type, and compare the fingerprint "
                    + "shown there. Tick the box below only if they are identical.");
            approveBox.setSelected(false);
        }
        status.setStyle("-fx-text-fill: #1b7f3b;");
        status.setText("Connected to the EBOS Server"
                + (serverVersion.isEmpty() ? "." : " (version " + serverVersion + ")."));
        // Called explicitly because setSelected fires no change when the box already had that
        // state, yet testedFingerprint has just changed.
        updateContinue();
    }

    /**
     * Runs on every keystroke in host or port, discarding the fingerprint and approval so they are
     * never carried over to another address.
     */
    private void resetApproval() {
        testedFingerprint = null;
        fingerprintField.clear();
        fingerprintNote.setText("");
        approveBox.setSelected(false);
        approveBox.setDisable(true);
        updateContinue();
    }

    private void updateContinue() {
        continueButton.setDisable(testedFingerprint == null || !approveBox.isSelected());
    }

    private void saveAndContinue(Consumer<ClientSettings> onDone) {
        // The checks are repeated because the form is read again. Since any edit resets the
        // approval, a ticked box means these fields are the ones tested.
        Optional<ClientSettings> form = readForm();
        if (form.isEmpty() || testedFingerprint == null || !approveBox.isSelected()) {
            return;
        }
        // Builds a new settings value whose pin is the tested fingerprint, never anything taken
        // from the form.
        ClientSettings approved = new ClientSettings(
                form.get().host(), form.get().port(), testedFingerprint);
        try {
            // onDone is reached only after a successful save, so the callback never receives
            // unsaved settings.
            approved.save();
        } catch (IOException ex) {
            showError("Could not save the settings: " + ex.getMessage());
            return;
        }
        onDone.accept(approved);
    }

    /**
     * While busy, Continue is forced off; afterwards its state is recomputed from the fingerprint
     * and tick rather than restored.
     */
    private void setBusy(boolean busy) {
        testButton.setDisable(busy);
        backButton.setDisable(busy);
        hostField.setDisable(busy);
        portField.setDisable(busy);
        if (busy) {
            continueButton.setDisable(true);
        } else {
            updateContinue();
        }
    }

    private void showError(String message) {
        status.setStyle("-fx-text-fill: #b3261e;");
        status.setText(message);
    }
}
