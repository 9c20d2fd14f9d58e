/*
 * Builds the one-time picker as a column: a title, then one radio row per EbosMode with its
 * description, then a Continue button. All radios share one ToggleGroup, so at most one is on, and
 * rows for modes ModeConfig does not support are disabled and carry an extra note. STANDALONE
 * starts selected, and Continue passes the selected mode to the onChosen callback.
 */
package com.ixrelio.mode;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * The one-time setup choice. One button per setup, each with the
 * description of what it is for. A setup this build cannot run is greyed
 * out with a note.
 */
public class ModeSelectionView extends VBox {

    public ModeSelectionView(Consumer<EbosMode> onChosen) {
        setSpacing(14);
        setPadding(new Insets(28));
        setAlignment(Pos.TOP_LEFT);
        setStyle("-fx-background-color: white; -fx-border-color: #c9ced6; -fx-border-width: 1;");

        Label title = new Label("Choose setup type");
        title.setStyle("-fx-font-size: 22px; -fx-font-weight: bold;");

        Label subtitle = new Label("How will this computer be used? "
                + "You can only choose once during setup.");
        subtitle.setWrapText(true);
        subtitle.setStyle("-fx-text-fill: #555;");

        getChildren().addAll(title, subtitle);

        ToggleGroup group = new ToggleGroup();
        RadioButton standaloneButton = null;

        // Rows appear in the enum's declaration order.
        for (EbosMode mode : EbosMode.values()) {
            boolean supported = ModeConfig.isSupported(mode);
            RadioButton radio = new RadioButton(mode.label());
            // The mode rides on the radio as user data so the Continue handler can read it back
            // without a separate map.
            radio.setUserData(mode);
            radio.setToggleGroup(group);
            // A disabled radio cannot be clicked, so the user can only pick a supported mode.
            radio.setDisable(!supported);
            radio.setStyle("-fx-font-size: 15px; -fx-font-weight: bold;");

            String text = supported ? mode.description()
                    : mode.description() + "\n(Available in a later update.)";
            Label description = new Label(text);
            description.setWrapText(true);
            description.setStyle("-fx-text-fill: #555;");
            // Left inset lines the description up under the radio's label text.
            description.setPadding(new Insets(0, 0, 0, 26));

            VBox row = new VBox(4, radio, description);
            getChildren().add(row);

            if (mode == EbosMode.STANDALONE) {
                standaloneButton = radio;
            }
        }
        if (standaloneButton != null) {
            // Preselecting gives Continue a choice to report from the first moment.
            standaloneButton.setSelected(true);
        }

        Button continueButton = new Button("Continue");
        continueButton.setDefaultButton(true);
        continueButton.setStyle("-fx-font-size: 14px; -fx-padding: 8 24 8 24;");
        continueButton.setOnAction(e -> {
            // Null when no toggle is selected.
            Object selected = group.getSelectedToggle() == null ? null
                    : group.getSelectedToggle().getUserData();
            // When the value is not an EbosMode, including null, Continue does nothing and
            // onChosen is not called.
            if (selected instanceof EbosMode mode) {
                onChosen.accept(mode);
            }
        });
        VBox buttonBar = new VBox(continueButton);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setPadding(new Insets(10, 0, 0, 0));
        getChildren().add(buttonBar);
    }
}
