/*
 * A scrollable JavaFX panel that shows the current setup and runs the switch flow: overview, then
 * a confirmation warning, then either an immediate save (Stand alone) or a Server or Client
 * settings form, and finally a close-and-reopen screen. Every screen replaces the children of one
 * VBox, so only one step is visible at a time. Firewall checks and changes run on daemon threads
 * and report back through Platform.runLater. Mode decisions come from SetupTypeChange; saving goes
 * through ModeConfig.save.
 */
package com.ixrelio.mode;

import com.ixrelio.migration.MigrationState;
import com.ixrelio.remote.client.ClientSettings;
import com.ixrelio.tls.TlsMaterial;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Shows how this computer is set up and leads, through a confirmation, to switching
 * to another setup. A switch takes effect on the next launch, so the flow ends with a
 * close-and-reopen step.
 */
public class SetupTypeView extends ScrollPane {
    /**
     * Read once when the view is built. A save does not change it, because the new mode only
     * applies after a relaunch, and the flow ends on the restart screen.
     */
    private final EbosMode current = ModeConfig.current();
    /**
     * The single container that every screen method refills with setAll.
     */
    private final VBox body = new VBox(14);

    public SetupTypeView() {
        setFitToWidth(true);
        body.setPadding(new Insets(24));
        setContent(body);
        showOverview();
    }

    // ---- Overview ---------------------------------------------------------------

    private void showOverview() {
        Label title = heading("Setup type");
        Label now = text("This computer is set up as: "
                + SetupTypeChange.describeCurrent(current, ServerSettings.load(), ClientSettings.load()));

        // setAll drops whatever screen was showing before, such as a form, a warning or an error.
        // This is why Cancel and Back can simply call showOverview.
        body.getChildren().setAll(title, now);
        // The server-only sections call ServerSettings.load() and the firewall check each time the
        // overview is rebuilt.
        if (current == EbosMode.SERVER) {
            body.getChildren().add(option("Edit Server settings...",
                    "The database connection and the port the other computers use.", this::editServerSettings));
            body.getChildren().add(certificateSection());
            body.getChildren().add(firewallSection());
        }
        if (current == EbosMode.CLIENT) {
            body.getChildren().add(option("Change the Server address...",
                    "Where this computer finds the Server.", this::editClientSettings));
        }

        body.getChildren().add(heading2("Change the setup type"));
        for (EbosMode target : SetupTypeChange.optionsFrom(current)) {
            body.getChildren().add(option("Change to " + target.label() + "...",
                    target.description(), () -> startChange(target)));
        }
        body.getChildren().add(text("A change takes effect the next time you open EBOS."));
    }

    // ---- Changes ----------------------------------------------------------------

    private void startChange(EbosMode target) {
        // Because current is never among the offered targets, this is non-empty for every button,
        // so a confirmation screen always appears first.
        String warning = SetupTypeChange.warningFor(current, target);
        confirmThen(warning, () -> {
            switch (target) {
                // Stand alone needs no form, so it is saved right away. SERVER and CLIENT go to
                // forms that save only when the user completes them.
                case STANDALONE -> {
                    // If either call throws IOException, the error screen replaces the
                    // confirmation and the restart screen is not shown.
                    try {
                        MigrationState.clear();
                        ModeConfig.save(EbosMode.STANDALONE);
                        showRestartNeeded();
                    } catch (java.io.IOException e) {
                        showError("Could not save the change: " + e.getMessage());
                    }
                }
                case SERVER -> showServerSetup();
                case CLIENT -> showClientSetup();
            }
        });
    }

    // ---- Server certificate (shown only while this computer IS the Server) --------

    /**
     * The Server's certificate fingerprint, read-only, to compare with the one a Client
     * shows when it is set up.
     */
    private javafx.scene.Node certificateSection() {
        // The fingerprint is read from the "tls" folder under the per-product path. When nothing
        // is there yet, the placeholder sentence takes its place.
        TextField fingerprint = new TextField(TlsMaterial.fingerprintIfPresent(
                com.ixrelio.core.AppPaths.perProduct().resolve("tls"))
                .orElse("Created the first time the Server starts."));
        // Not editable, so the value can be compared but not altered.
        fingerprint.setEditable(false);
        fingerprint.setStyle("-fx-font-family: monospace;");
        Label note = text("Computers that connect to this Server encrypt their connection. When you set up a "
                + "Client it shows a fingerprint: approve it only if it is identical to this one.");
        note.setStyle("-fx-text-fill: #555;");
        return new VBox(4, heading2("Security certificate"), note, fingerprint);
    }

    // ---- Windows Firewall (Server side) -------------------------------------------
    // Windows blocks incoming connections by default, so other computers cannot reach
    // the Server's port until it is opened in the firewall.

    private javafx.scene.Node firewallSection() {
        if (!FirewallHelper.isSupported()) {
            // An empty node lets showOverview add this section without checking the platform
            // itself.
            return new VBox(); // other operating systems: nothing to configure here
        }
        // The port is read once when the section is built. The help text, the open action and
        // every later check all use this same value.
        int port = ServerSettings.load().httpPort();
        Label help = text("Windows blocks incoming connections by default. Until this Server's port (" + port
                + ") is opened in the Windows Firewall, other computers cannot connect to it.");
        help.setStyle("-fx-text-fill: #555;");
        Label status = text("Checking the Windows Firewall...");
        javafx.scene.control.CheckBox includePublic = new javafx.scene.control.CheckBox(
                "Also allow on Public networks (choose this if Windows calls your shop's network \"Public\")");
        includePublic.setWrapText(true);
        Button open = new Button("Allow other computers through the Windows Firewall...");
        open.setOnAction(e -> {
            // Disabled while the worker runs, so repeated clicks cannot start overlapping open
            // requests. It is re-enabled on the FX thread whether the open succeeded or failed.
            open.setDisable(true);
            status.setStyle("-fx-text-fill: #555;");
            status.setText("Waiting for Windows... answer its permission prompt.");
            // The checkbox is read on the FX thread before the work moves to the background
            // thread.
            boolean withPublic = includePublic.isSelected();
            // FirewallHelper.open runs off the FX thread, and the UI is touched again only inside
            // Platform.runLater.
            Thread worker = new Thread(() -> {
                FirewallHelper.Result result = FirewallHelper.open(port, withPublic);
                javafx.application.Platform.runLater(() -> {
                    open.setDisable(false);
                    if (result.ok()) {
                        // After a successful open, the firewall is checked again, so the status
                        // shows what the firewall reports rather than just the success of the
                        // request.
                        checkFirewall(port, status, includePublic);
                    } else {
                        status.setStyle("-fx-text-fill: #b3261e;");
                        status.setText(result.message());
                    }
                });
            }, "ebos-firewall-open");
            // A daemon thread does not keep the JVM running if the app closes while the work is
            // pending.
            worker.setDaemon(true);
            worker.start();
        });
        // The first check starts as soon as the section is built. Until it finishes, the status
        // shows "Checking...".
        checkFirewall(port, status, includePublic);
        return new VBox(6, heading2("Windows Firewall"), help, status,
                includePublic, open);
    }

    private static void checkFirewall(int port, Label status,
                                      javafx.scene.control.CheckBox includePublic) {
        Thread worker = new Thread(() -> {
            String error = null;
            FirewallHelper.Status result = null;
            try {
                result = FirewallHelper.check();
            } catch (java.io.IOException e) {
                error = e.getMessage();
            }
            // The values are copied into effectively-final locals so the runLater lambda can
            // capture them.
            FirewallHelper.Status seen = result;
            String failure = error;
            javafx.application.Platform.runLater(() -> {
                // A null status only happens when check() threw. The message then includes the
                // exception text and the manual steps for this port.
                if (seen == null) {
                    status.setStyle("-fx-text-fill: #b3261e;");
                    status.setText("Could not read the Windows Firewall settings (" + failure + "). "
                            + FirewallHelper.manualInstructions(port));
                } else if (seen.allowsPort(port) && seen.coversCurrentNetworks()) {
                    status.setStyle("-fx-text-fill: #1b7f3b;");
                    status.setText("Open: the Windows Firewall allows other computers to connect to this "
                            + "Server on port " + port + ".");
                } else if (seen.allowsPort(port)) {
                        status.setStyle("-fx-text-fill: #b3261e;");
                    status.setText("The rule exists, but it does not cover the network this computer is on"
                            + (seen.onPublicNetwork() ? " (Windows calls it Public)" : "")
                            + ". Tick \"Also allow on Public networks\" and press the button.");
                    // The checkbox is set to match whether this computer is on a Public network,
                    // so pressing the button adds the missing profile.
                    includePublic.setSelected(seen.onPublicNetwork());
                } else {
                    status.setStyle("-fx-text-fill: #b3261e;");
                    status.setText("Not open yet: other computers cannot connect until the port is opened.");
                    includePublic.setSelected(seen.onPublicNetwork());
                }
            });
        }, "ebos-firewall-check");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Editing reuses the same form as switching to Server. Completing it saves SERVER again and
     * leads to the restart screen.
     */
    private void editServerSettings() {
        showServerSetup();
    }

    private void editClientSettings() {
        showClientSetup();
    }

    private void showServerSetup() {
        // The form's save callback ignores its settings argument and only saves the mode. The last
        // argument decides whether the old-data copy is offered, based on the mode this computer
        // is leaving.
        body.getChildren().setAll(new ServerSetupView(ServerSettings.load(),
                this::showOverview,
                settings -> saveModeThenRestart(EbosMode.SERVER),
                      SetupTypeChange.offerOldDataCopy(current))
        );
    }

    private void showClientSetup() {
        body.getChildren().setAll(new ClientSetupView(ClientSettings.load(), this::showOverview,
                settings -> saveModeThenRestart(EbosMode.CLIENT)));
    }

    /**
     * On failure this returns early, so the user sees the error and never a misleading "Saved"
     * screen.
     */
    private void saveModeThenRestart(EbosMode mode) {
        try {
            ModeConfig.save(mode);
        } catch (java.io.IOException e) {
            showError("Could not save the change: " + e.getMessage());
            return;
        }
        showRestartNeeded();
    }

    private void confirmThen(String warning, Runnable proceed) {
        // A blank warning skips the confirmation and proceeds at once.
        if (warning.isBlank()) {
            proceed.run();
            return;
        }
        Button cancel = new Button("Cancel");
        cancel.setOnAction(e -> showOverview());
        Button go = new Button("Continue");
        // As the default button, Continue fires on Enter.
        go.setDefaultButton(true);
        go.setOnAction(e -> proceed.run());
        body.getChildren().setAll(heading("Before you change"), text(warning), new HBox(10, cancel, go));
    }

    private void showRestartNeeded() {
        Button close = new Button("Close EBOS now");
        close.setDefaultButton(true);
        close.setOnAction(e -> {
            // Platform.exit ends the JavaFX toolkit. System.exit(0) then stops the JVM even if
            // other non-daemon threads are still running.
            Platform.exit();
            System.exit(0);
        });
        body.getChildren().setAll(heading("Saved"),
                text("The new setup is saved. Close EBOS and open it again to start using it."),
                close);
    }

    private void showError(String message) {
        Label error = text(message);
        error.setStyle("-fx-text-fill: #b3261e;");
        Button back = new Button("Back");
        // Back rebuilds the overview from scratch, so it shows freshly loaded settings.
        back.setOnAction(e -> showOverview());
        body.getChildren().setAll(heading("Setup type"), error, back);
    }

    // ---- Components -------------------------------------------------------------

    private static Label heading(String value) {
        Label l = new Label(value);
        l.setStyle("-fx-font-size: 22px; -fx-font-weight: bold;");
        return l;
    }

    private static Label heading2(String value) {
        Label l = new Label(value);
        l.setStyle("-fx-font-size: 16px; -fx-font-weight: bold;");
        l.setPadding(new Insets(10, 0, 0, 0));
        return l;
    }

    private static Label text(String value) {
        Label l = new Label(value);
        l.setWrapText(true);
        return l;
    }

    /**
     * The button runs the action on click. The grey description sits underneath it in its own
     * VBox.
     */
    private static Node option(String buttonText, String description, Runnable action) {
        Button button = new Button(buttonText);
        button.setOnAction(e -> action.run());
        Label label = text(description);
        label.setStyle("-fx-text-fill: #555;");
        return new VBox(4, button, label);
    }
}
