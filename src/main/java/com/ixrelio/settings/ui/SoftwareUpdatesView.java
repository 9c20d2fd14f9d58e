/*
 * Builds a settings panel that shows the running version and lets the user ask UpdateService for a
 * newer release on demand. The button handler checks that this is a release build, then disables
 * itself and hides any earlier result before the asynchronous check starts. The completion
 * callback moves back onto the JavaFX thread. It re-enables the button and shows one of three
 * outcomes: an error, no update, or the new version with optional notes and a download link.
 */
package com.ixrelio.settings.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.update.AppVersion;
import com.ixrelio.update.UpdateService;

import java.awt.Desktop;
import java.net.URI;
import java.util.concurrent.CompletionException;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * View for manual software update checks. Shows current version and allows
 * the user to check for updates. No automatic download or install.
 */
public class SoftwareUpdatesView extends VBox {

    private final UpdateService updateService = SpringContextHolder.getBean(UpdateService.class);

    public SoftwareUpdatesView() {
        setPadding(new Insets(24));
        setSpacing(14);

        Label heading = new Label("Software Updates");
        heading.setStyle("-fx-font-size: 20px; -fx-font-weight: bold;");

        Label version = new Label("Current version: " + AppVersion.current());

        Label policy = new Label("EBOS checks for new releases and notifies you. " +
                "Updates are downloaded and installed manually. " +
                "Automatic downloading and installation are disabled.");
        policy.setWrapText(true);

        Label status = new Label("You can check for a new release below.");
        status.setWrapText(true);

        Label releaseNotes = new Label();
        releaseNotes.setWrapText(true);
        // Hidden and unmanaged together so the label takes no layout space until a release with
        // notes is found; the download link uses the same pair.
        releaseNotes.setVisible(false);
        releaseNotes.setManaged(false);

        Hyperlink download = new Hyperlink("Download installer manually");
        download.setVisible(false);
        download.setManaged(false);

        Button check = new Button("Check for Updates");
        check.setOnAction(event -> {
            // Development builds stop here without disabling the button or clearing the previous
            // result.
            if (!AppVersion.isReleaseBuild()) {
                status.setText("Update checks are disabled in development builds.");
                return;
            }

            // Disabling prevents overlapping checks, and hiding the notes and link stops an older
            // result from staying next to the new status.
            check.setDisable(true);
            status.setText("Checking for updates...");
            releaseNotes.setVisible(false);
            releaseNotes.setManaged(false);
            download.setVisible(false);
            download.setManaged(false);

            // The future may complete on a worker thread, so every control update is posted to the
            // FX thread with runLater.
            updateService.checkForUpdates().whenComplete((manifest, error) -> Platform.runLater(() -> {
                check.setDisable(false);

                if (error != null) {
                    // Unwraps a CompletionException so the message shown is the underlying failure
                    // rather than the wrapper's text.
                    Throwable cause = error instanceof CompletionException && error.getCause() != null
                            ? error.getCause()
                            : error;
                    status.setText("Update check failed: " + cause.getMessage());
                    return;
                }

                // A null manifest with no error is read as being up to date.
                if (manifest == null) {
                    status.setText("No newer release found.");
                    return;
                }

                status.setText("EBOS " + manifest.latestVersion() + " is available.");
                if (manifest.releaseNotes() != null && !manifest.releaseNotes().isBlank()) {
                    releaseNotes.setText("Release notes:\n" + manifest.releaseNotes());
                    releaseNotes.setVisible(true);
                    releaseNotes.setManaged(true);
                }

                // The handler is replaced on each successful check, so it opens the latest
                // manifest's URL; a malformed URL or unavailable browser falls back to showing the
                // URL in the status label.
                download.setOnAction(e -> {
                    try {
                        Desktop.getDesktop().browse(URI.create(manifest.downloadUrl()));
                    } catch (Exception ex) {
                        status.setText("Could not open browser. Download URL: " + manifest.downloadUrl());
                    }
                });
                download.setVisible(true);
                download.setManaged(true);
            }));
        });

        getChildren().addAll(heading, version, policy, check, status, releaseNotes, download);
    }
}
