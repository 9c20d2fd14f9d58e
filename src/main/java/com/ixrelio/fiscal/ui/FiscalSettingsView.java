/*
 * A JavaFX panel that loads the stored settings into its controls once, writes them back through
 * FiscalSettingsService on Save, and runs the chosen provider's connection test on a background
 * thread. The controls are fields so the form builder, loader, save and test handlers all share
 * them. Validation is left to the service, and its exception message is shown in the red error
 * label. The test uses the endpoint currently typed, not the saved one.
 */
package com.ixrelio.fiscal.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.fiscal.FiscalProvider;
import com.ixrelio.fiscal.FiscalSettings;
import com.ixrelio.fiscal.FiscalSettingsService;

import java.io.File;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

/**
 * Fiscal Integration settings panel: enables the integration, selects the tax
 * authority provider and captures the taxpayer's connection details.
 */
public class FiscalSettingsView extends BorderPane {

    /**
     * Field initializers run before the constructor body, so the service is already available when
     * buildForm and populateFromExisting run.
     */
    private final FiscalSettingsService fiscalSettingsService = SpringContextHolder.getBean(FiscalSettingsService.class);

    private final CheckBox enabledCheck = new CheckBox("Enable fiscal e-invoicing integration");
    /**
     * Holds the provider objects themselves; the converter set in buildForm decides the text shown
     * for each.
     */
    private final ComboBox<FiscalProvider> providerBox = new ComboBox<>();
    private final Label countryLabel = new Label("-");
    private final TextField endpointField = new TextField();
    private final TextField tinField = new TextField();
    private final TextField deviceField = new TextField();
    /**
     * The user cannot type here; the text comes only from the stored settings or the Browse file
     * chooser.
     */
    private final TextField credentialsField = new TextField();
    private final CheckBox testModeCheck = new CheckBox("Use the authority's test / sandbox environment");
    private final Button testButton = new Button("Test Connection");

    /**
     * The green status label and the red error label are both cleared at the start of every save
     * or test, so only the latest outcome is shown.
     */
    private final Label statusLabel = new Label();
    private final Label errorLabel = new Label();

    public FiscalSettingsView() {
        setPadding(new Insets(24));
        setTop(buildHeader());
        setCenter(buildForm());
        // Must come after buildForm, which installs the provider items and the change listener.
        // Selecting the stored provider then also fills the country label and endpoint hint.
        populateFromExisting();
    }

    private VBox buildHeader() {
        Label title = new Label("Fiscal Integration");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        title.setTextFill(Color.web("#1E2B3C"));

        Label subtitle = new Label(
                "Optional. Connect EBOS to your tax authority's e-invoicing system "
                        + "(for example URA EFRIS in Uganda). Leave this off and EBOS works exactly "
                        + "as before.");
        subtitle.setFont(Font.font("Segoe UI", 12));
        subtitle.setTextFill(Color.web("#6B7688"));
        subtitle.setWrapText(true);

        return new VBox(4, title, subtitle);
    }

    private ScrollPane buildForm() {
        // Items keep the service's order, sorted by display name.
        providerBox.setItems(FXCollections.observableArrayList(fiscalSettingsService.providers()));
        providerBox.setPromptText("Select provider");
        // Shows each provider by displayName. fromString returns null because the box is not
        // editable and never parses typed text.
        providerBox.setConverter(new StringConverter<FiscalProvider>() {
            @Override
            public String toString(FiscalProvider p) {
                return p == null ? "" : p.displayName();
            }

            @Override
            public FiscalProvider fromString(String s) {
                return null;
            }
        });
        providerBox.setMaxWidth(Double.MAX_VALUE);
        // Fires on every value change, including the one made by populateFromExisting when the
        // view opens.
        providerBox.valueProperty().addListener((obs, old, provider) -> onProviderChanged(provider));

        endpointField.setPromptText("https://...");
        tinField.setPromptText("Taxpayer Identification Number");
        deviceField.setPromptText("Device / terminal number issued by the authority (if any)");
        credentialsField.setPromptText("Path to certificate / key file (optional for now)");
        credentialsField.setEditable(false);

        Button browseButton = new Button("Browse...");
        browseButton.setStyle(UiTheme.secondaryButtonStyle());
        browseButton.setOnAction(e -> pickCredentialsFile());
        HBox credentialsRow = new HBox(8, credentialsField, browseButton);
        HBox.setHgrow(credentialsField, Priority.ALWAYS);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 8, 8, 8));

        int row = 0;
        // The checkbox spans both columns. row++ advances after each use, so rows 0 to 6 hold the
        // checkbox, provider, country, endpoint, TIN, device and credentials. Row 7 puts test mode
        // in column 1 under the inputs.
        grid.add(enabledCheck, 0, row++, 2, 1);
        grid.addRow(row++, label("Provider"), providerBox);
        grid.addRow(row++, label("Country"), countryLabel);
        grid.addRow(row++, label("Endpoint URL"), endpointField);
        grid.addRow(row++, label("Taxpayer TIN"), tinField);
        grid.addRow(row++, label("Device number"), deviceField);
        grid.addRow(row++, label("Credentials file"), credentialsRow);
        grid.add(testModeCheck, 1, row++);

        // These three inputs stretch with the grid. The provider box and credentials row are
        // handled just below, and credentialsField stretches inside its HBox.
        for (TextField c : List.of(endpointField, tinField, deviceField)) {
            GridPane.setHgrow(c, Priority.ALWAYS);
            c.setMaxWidth(Double.MAX_VALUE);
        }
        GridPane.setHgrow(providerBox, Priority.ALWAYS);
        GridPane.setHgrow(credentialsRow, Priority.ALWAYS);

        Label scopeNote = new Label("Current scope: when enabled, the product form shows the fiscal fields "
                + "(tax category, commodity code, unit code) so products can be classified. "
                + "Submitting invoices and stock to the authority is not active yet.");
        scopeNote.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");
        scopeNote.setWrapText(true);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);
        statusLabel.setStyle("-fx-text-fill: #27AE60; -fx-font-size: 12px;");
        statusLabel.setWrapText(true);

        testButton.setStyle(UiTheme.secondaryButtonStyle());
        testButton.setOnAction(e -> testConnection());

        Button saveButton = new Button("Save Fiscal Settings");
        saveButton.setStyle(UiTheme.primaryButtonStyle());
        saveButton.setOnAction(e -> save());

        HBox buttons = new HBox(8, saveButton, testButton);

        VBox actions = new VBox(6, scopeNote, errorLabel, statusLabel, buttons);
        actions.setPadding(new Insets(12, 0, 0, 0));

        VBox content = new VBox(4, grid, actions);
        // Caps the form width at 620 px; fitToWidth makes the content follow the viewport width up
        // to that cap.
        content.setMaxWidth(620);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent;");
        return scroll;
    }

    private Label label(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        return l;
    }

    private void onProviderChanged(FiscalProvider provider) {
        // A null provider resets the country to "-". The endpoint prompt is left as it was,
        // keeping the last provider's hint.
        countryLabel.setText(provider == null ? "-" : provider.country());
        if (provider != null) {
            endpointField.setPromptText(provider.endpointHint());
        }
    }

    private void populateFromExisting() {
        // The first time the panel opens, this may create the default row.
        FiscalSettings settings = fiscalSettingsService.getSettings();
        enabledCheck.setSelected(settings.isEnabled());
        // A missing or unregistered stored id yields null, leaving the "Select provider" prompt
        // showing.
        providerBox.setValue(fiscalSettingsService.findProvider(settings.getProviderId()).orElse(null));
        endpointField.setText(settings.getEndpointUrl());
        tinField.setText(settings.getTaxpayerTin());
        deviceField.setText(settings.getDeviceNumber());
        credentialsField.setText(settings.getCredentialsPath());
        testModeCheck.setSelected(settings.isTestMode());
    }

    private void pickCredentialsFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choose Credentials File");
        // With no scene yet, the dialog opens without an owner window. Cancelling returns null and
        // leaves the field unchanged.
        File file = chooser.showOpenDialog(getScene() != null ? getScene().getWindow() : null);
        if (file != null) {
            credentialsField.setText(file.getAbsolutePath());
        }
    }

    private void save() {
        errorLabel.setText("");
        statusLabel.setText("");
        FiscalProvider provider = providerBox.getValue();
        try {
            // Raw field text is passed through; the service trims it, turns blanks into null and
            // throws IllegalArgumentException when enabling with a missing provider, endpoint or
            // TIN.
            fiscalSettingsService.save(enabledCheck.isSelected(),
                    provider == null ? null : provider.id(),
                    endpointField.getText(), tinField.getText(), deviceField.getText(),
                    credentialsField.getText(), testModeCheck.isSelected());
            // The message follows the checkbox state at the moment of saving.
            statusLabel.setText(enabledCheck.isSelected()
                    ? "Saved. Fiscal fields are now available on the product form."
                    : "Saved. Fiscal integration is switched off.");
        } catch (Exception e) {
            // Any failure, including the service's validation messages, is shown as-is and leaves
            // the stored row unchanged only if the exception came before the repository save.
            errorLabel.setText(e.getMessage());
        }
    }

    private void testConnection() {
        errorLabel.setText("");
        statusLabel.setText("");
        FiscalProvider provider = providerBox.getValue();
        if (provider == null) {
            errorLabel.setText("Select a provider first.");
            return;
        }
        // A throwaway entity that carries only the typed endpoint. The test therefore reflects the
        // field's current text and never reads or writes the stored row.
        FiscalSettings probe = new FiscalSettings();
        probe.setEndpointUrl(endpointField.getText());

        // Disabled until the success or failure handler re-enables it, so tests cannot overlap.
        testButton.setDisable(true);
        statusLabel.setText("Testing connection...");

        // Runs the network check off the FX thread
        Task<FiscalProvider.ConnectionResult> task = new Task<>() {
            @Override
            protected FiscalProvider.ConnectionResult call() {
                // Runs on the worker thread. Providers report problems as failed results, so
                // onFailed only handles exceptions they throw unexpectedly.
                return provider.testConnection(probe);
            }
        };
        // Task handlers run on the FX application thread, so updating the labels here is allowed.
        task.setOnSucceeded(e -> {
            testButton.setDisable(false);
            FiscalProvider.ConnectionResult result = task.getValue();
            if (result.success()) {
                errorLabel.setText("");
                statusLabel.setText(result.message());
            } else {
                statusLabel.setText("");
                errorLabel.setText(result.message());
            }
        });
        // Reached only when call() throws; the exception's message is shown with a prefix.
        task.setOnFailed(e -> {
            testButton.setDisable(false);
            statusLabel.setText("");
            errorLabel.setText("Connection test failed: " + task.getException().getMessage());
        });
        Thread thread = new Thread(task, "fiscal-connection-test");
        // A daemon thread cannot keep the application alive at exit while a test is still waiting
        // on its network timeouts.
        thread.setDaemon(true);
        thread.start();
    }
}
