/*
 * Builds the startup splash as a fixed-size dark pane with a centered column holding the business
 * name, the tagline, an indeterminate spinner and a status line. Callers update that line through
 * setStatus, or take the Label itself from statusLabelNode; both refer to the same node.
 */
package com.ixrelio.core;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Startup splash screen with a title, tagline, spinner and status line,
 * styled inline.
 */
public class SplashView extends StackPane {

    /**
     * Starts with placeholder text, so the line shows something before the first setStatus call.
     */
    private final Label statusLabel = new Label("Starting up...");

    public SplashView(String businessName, String tagline) {
        setStyle("-fx-background-color: #1E2B3C;");
        setPrefSize(420, 320);

        Label title = new Label(businessName);
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 26));
        title.setTextFill(Color.WHITE);

        Label subtitle = new Label(tagline);
        subtitle.setFont(Font.font("Segoe UI", 13));
        subtitle.setTextFill(Color.web("#8FA3BF"));

        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(48, 48);
        // Reading UiTheme.COLOR_ACCENT initializes UiTheme if needed, so the spinner takes the
        // accent captured there.
        spinner.setStyle("-fx-progress-color: " + UiTheme.COLOR_ACCENT + ";");

        statusLabel.setFont(Font.font("Segoe UI", 12));
        statusLabel.setTextFill(Color.web("#B8C4D6"));
        statusLabel.setWrapText(true);
        statusLabel.setAlignment(Pos.CENTER);
        // Wrapping with a 320 px cap keeps long messages inside the 420 px pane, which has 372 px
        // left after 24 px of padding on each side.
        statusLabel.setMaxWidth(320);

        VBox box = new VBox(14, new Node[]{title, subtitle, spinner, statusLabel});
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(24));
        getChildren().add(box);
    }

    /**
     * This changes a JavaFX node, so it belongs on the FX application thread.
     */
    public void setStatus(String text) {
        statusLabel.setText(text);
    }

    public Label statusLabelNode() {
        return statusLabel;
    }
}
