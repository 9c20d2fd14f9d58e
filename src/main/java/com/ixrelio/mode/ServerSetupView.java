/*
 * Lets the user enter and check the PostgreSQL details and the Server's port, then saves them and
 * records whether old data should be copied. The fields start from the given ServerSettings, and
 * Test and Continue both go through run(). run() builds and validates settings from the form on
 * the FX thread, runs PostgresChecker.test on a background thread, and comes back with
 * Platform.runLater to update the screen. Continue also saves the settings and sets MigrationState
 * before calling onDone; Back only calls onBack. The buttons stay disabled while a check runs, so
 * a second check cannot start.
 */
package com.ixrelio.mode;

import com.ixrelio.migration.DataMigration;
import com.ixrelio.migration.MigrationState;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The Server setup screen: the PostgreSQL connection details and the
 * Server's port.
 *
 * <p>When existing data is present and not yet migrated, it is offered for
 * copying into the new database. The choice is only recorded here.
 *
 * <p>Test and save both run the connection check off the FX thread.
 */
public class ServerSetupView extends VBox {

    private final TextField hostField = new TextField();
    private final TextField dbPortField = new TextField();
    private final TextField dbNameField = new TextField();
    private final TextField userField = new TextField();
    private final PasswordField passwordField = new PasswordField();
    private final TextField httpPortField = new TextField();
    private final CheckBox createIfMissing = new CheckBox("Create the database if it does not exist");
    private final CheckBox bringOldData = new CheckBox(
            "Copy this shop's existing data into the new database (recommended)");
    /**
     * Decided once at construction; later changes to the migration state do not change what this
     * screen shows or records.
     */
    private final boolean offerOldData;

    private final Label status = new Label();
    private final Button testButton = new Button("Test connection");
    private final Button backButton = new Button("Back");
    private final Button continueButton = new Button("Continue");

    public ServerSetupView(ServerSettings initial, Runnable onBack,
                           Consumer<ServerSettings> onDone) {
        // This form allows the old-data copy to be offered.
        this(initial, onBack, onDone, true);
    }

    /**
     * @param allowOldDataCopy whether the old-data copy may be offered at all
     */
    public ServerSetupView(ServerSettings initial, Runnable onBack,
                           Consumer<ServerSettings> onDone, boolean allowOldDataCopy) {
        // All three must hold: the caller allows it, DataMigration reports existing data, and the
        // migration has not already finished.
        this.offerOldData = allowOldDataCopy && DataMigration.hasExistingData()
                && MigrationState.status() != MigrationState.Status.DONE;

        setSpacing(12);
        setPadding(new Insets(28));
        setStyle("-fx-background-color: white; -fx-border-color: #c9ced6; -fx-border-width: 1;");

        Label title = new Label("Server setup");
        title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold;");

        Label intro = new Label("EBOS keeps the shop's data in a PostgreSQL database on this"
                + " computer. Enter its connection details. The other computers will connect"
                + " to this one using the server port.");
        intro.setWrapText(true);
        intro.setStyle("-fx-text-fill: #555;");

        hostField.setText(initial.dbHost());
        dbPortField.setText(String.valueOf(initial.dbPort()));
        dbNameField.setText(initial.dbName());
        userField.setText(initial.dbUser());
        // The field gets the password as held in the settings, which load() has already decrypted.
        passwordField.setText(initial.dbPassword());
        httpPortField.setText(String.valueOf(initial.httpPort()));
        // Starts on, and the box also applies to Test, so testing alone can create the database.
        createIfMissing.setSelected(true);
        // Starts on, but it is only added to the screen, and only read in run(), when offerOldData
        // is true.
        bringOldData.setSelected(true);
        bringOldData.setWrapText(true);

        GridPane form = new GridPane();
        form.setHgap(12);
        form.setVgap(10);
        ColumnConstraints labels = new ColumnConstraints();
        // Labels get a fixed minimum width and the input column takes the remaining width.
        labels.setMinWidth(150);
        ColumnConstraints inputs = new ColumnConstraints();
        inputs.setHgrow(Priority.ALWAYS);
        form.getColumnConstraints().addAll(labels, inputs);
        addRow(form, 0, "Database host", hostField);
        addRow(form, 1, "Database port", dbPortField);
        addRow(form, 2, "Database name", dbNameField);
        addRow(form, 3, "Database user", userField);
        addRow(form, 4, "Database password", passwordField);
        addRow(form, 5, "Server port (LAN)", httpPortField);

        status.setWrapText(true);
        status.setMinHeight(48);
        status.setAlignment(Pos.TOP_LEFT);

        // Test passes null for onDone, which is never reached because saveAndContinue is false.
        testButton.setOnAction(e -> run(false, null));
        backButton.setOnAction(e -> onBack.run());
        continueButton.setDefaultButton(true);
        continueButton.setOnAction(e -> run(true, onDone));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox buttons = new HBox(10, backButton, testButton, spacer, continueButton);
        buttons.setAlignment(Pos.CENTER_LEFT);

        // The old-data checkbox and its warning go between the create option and the status line
        // only when the copy is offered.
        getChildren().addAll(title, intro, form, createIfMissing);
        if (offerOldData) {
            Label warning = new Label("EBOS found existing data on this computer. It is copied"
                    + " the first time the Server starts, and replaces anything already in the"
                    + " database above. The old data is left untouched as a backup.");
            warning.setWrapText(true);
            warning.setStyle("-fx-text-fill: #555;");
            getChildren().addAll(bringOldData, warning);
        }
        getChildren().addAll(status, buttons);
    }

    private static void addRow(GridPane form, int row, String label, Node input) {
        form.add(new Label(label), 0, row);
        form.add(input, 1, row);
    }

    /**
     * Both ports must parse before anything else is checked; a blank or non-numeric port such as
     * "5432x" shows "The ports must be numbers.".
     */
    private Optional<ServerSettings> readForm() {
        int dbPort;
        int httpPort;
        try {
            dbPort = Integer.parseInt(dbPortField.getText().trim());
            httpPort = Integer.parseInt(httpPortField.getText().trim());
        } catch (NumberFormatException e) {
            showError("The ports must be numbers.");
            return Optional.empty();
        }
        // The constructor trims host, name and user, so stray spaces typed in the form do not fail
        // validation.
        ServerSettings settings = new ServerSettings(hostField.getText(), dbPort,
                dbNameField.getText(), userField.getText(), passwordField.getText(), httpPort);
        // Problems are shown in the status line and nothing is started, so the buttons stay
        // enabled.
        Optional<String> problem = settings.validate();
        if (problem.isPresent()) {
            showError(problem.get());
            return Optional.empty();
        }
        return Optional.of(settings);
    }

    private void run(boolean saveAndContinue, Consumer<ServerSettings> onDone) {
        Optional<ServerSettings> form = readForm();
        if (form.isEmpty()) {
            return;
        }
        ServerSettings settings = form.get();
        // The buttons are disabled before the worker starts, so a second click cannot launch a
        // parallel check.
        setBusy(true);
        status.setStyle("-fx-text-fill: #555;");
        status.setText("Connecting...");
        // The checkbox is read here on the FX thread; the worker only uses the captured settings
        // and flag.
        boolean create = createIfMissing.isSelected();

        Thread worker = new Thread(() -> {
            // A blocking network call, which can take up to the driver's connect timeout, so it
            // stays off the FX thread.
            PostgresChecker.Result result = PostgresChecker.test(settings, create);
            // Every control change goes back onto the FX thread, which JavaFX requires.
            Platform.runLater(() -> {
                setBusy(false);
                if (!result.ok()) {
                    showError(result.message());
                    return;
                }
                if (!saveAndContinue) {
                    status.setStyle("-fx-text-fill: #1b7f3b;");
                    status.setText(result.message());
                    return;
                }
                try {
                    // The settings are saved first; if that fails, the migration state is left
                    // alone and onDone is not called.
                    settings.save();
                    // The choice is recorded, not performed here. Declining
                    // clears any earlier consent.
                    if (offerOldData) {
                        if (bringOldData.isSelected()) {
                            // Only marks the copy as wanted; the copy itself is done elsewhere.
                            MigrationState.markPending();
                        } else {
                            // Clearing removes any consent a previous run of this screen had
                            // recorded.
                            MigrationState.clear();
                        }
                    }
                } catch (IOException ex) {
                    showError("Could not save the settings: " + ex.getMessage());
                    return;
                }
                // Reached only after a successful check and save, still on the FX thread.
                onDone.accept(settings);
            });
        }, "ebos-server-setup-check");
        // As a daemon, a check still in progress does not keep the JVM running after the window
        // closes.
        worker.setDaemon(true);
        worker.start();
    }

    private void setBusy(boolean busy) {
        // Back is disabled too, so the screen cannot be left while a result is still on its way
        // back.
        testButton.setDisable(busy);
        backButton.setDisable(busy);
        continueButton.setDisable(busy);
    }

    private void showError(String message) {
        // Red text marks errors; run() resets the colour to grey when the next check starts.
        status.setStyle("-fx-text-fill: #b3261e;");
        status.setText(message);
    }
}
