/*
 * Modal form for adding a user or editing one, closing with true only after the user service has
 * stored the changes. The constructor builds the grid, fills it from the given user when editing,
 * and hooks the OK button so that validation and saving run before the dialog closes. A failed
 * check or a thrown exception writes its message to the error label and keeps the dialog open. The
 * result converter then returns the outcome of the save that let the dialog close, or false on
 * cancel.
 */
package com.ixrelio.security.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.security.User;
import com.ixrelio.security.UserService;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

public class UserFormDialog extends Dialog<Boolean> {

    private final UserService userService = SpringContextHolder.getBean(UserService.class);
    /**
     * A null user puts the dialog in add mode, and isEdit keeps that choice for every later step.
     */
    private final User existing;
    private final boolean isEdit;

    private final TextField fullNameField = new TextField();
    private final TextField usernameField = new TextField();
    private final ComboBox<User.Role> roleBox = new ComboBox<>();
    private final PasswordField passwordField = new PasswordField();
    private final PasswordField confirmPasswordField = new PasswordField();
    private final TextField discordUserIdField = new TextField();
    private final Label errorLabel = new Label();

    /**
     * Set only by the OK button's filter, so it holds the outcome of the last save attempt when
     * the result converter reads it.
     */
    private Boolean savedResult;

    /** In add mode, the user returned by createUser, kept so that a later OK does not create it again. */
    private User createdUser;

    public UserFormDialog(User existing) {
        this.existing = existing;
        this.isEdit = (existing != null);

        setTitle(isEdit ? "Edit User" : "Add User");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(420);

        if (isEdit) populateFromExisting();

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Cancel, or closing the window, gives false. OK can only close the dialog after the
        // filter has set savedResult to true.
        setResultConverter(btn -> btn == ButtonType.OK ? savedResult : false);

        // Validate and save before the dialog closes; keep it open on failure.
        Button okBtn = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // An event filter runs before the button's default close action, so consuming the event
        // here cancels the close.
        okBtn.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            savedResult = trySave();
            // A save that threw leaves savedResult false; consuming the event keeps the form open
            // with the exception message showing.
            if (!savedResult) event.consume();
        });
    }

    private GridPane buildForm() {
        roleBox.setItems(FXCollections.observableArrayList(User.Role.values()));
        roleBox.setValue(User.Role.CASHIER);
        roleBox.setMaxWidth(Double.MAX_VALUE);

        // In edit mode the username field only shows the value, and updateUser is never passed a
        // username.
        usernameField.setDisable(isEdit);
        passwordField.setPromptText(isEdit ? "New password (leave blank to keep current)" : "Password");
        confirmPasswordField.setPromptText("Confirm password");
        discordUserIdField.setPromptText("Discord User ID (for owner only)");

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        int row = 0;
        grid.addRow(row++, mutedLabel("Full name*"), fullNameField);
        grid.addRow(row++, mutedLabel("Username*"), usernameField);
        grid.addRow(row++, mutedLabel("Role*"), roleBox);
        grid.addRow(row++, mutedLabel(isEdit ? "New password" : "Password*"), passwordField);
        grid.addRow(row++, mutedLabel("Confirm password"), confirmPasswordField);
        grid.addRow(row++, mutedLabel("Discord User ID"), discordUserIdField);
        grid.add(errorLabel, 0, row, 2, 1);

        for (Control c : List.of(fullNameField, usernameField, roleBox,
                passwordField, confirmPasswordField, discordUserIdField)) {
            GridPane.setHgrow(c, Priority.ALWAYS);
        }
        return grid;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        return l;
    }

    private void populateFromExisting() {
        fullNameField.setText(existing.getFullName());
        usernameField.setText(existing.getUsername());
        roleBox.setValue(existing.getRole());
        discordUserIdField.setText(existing.getDiscordUserId());
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one message shows at a
     * time. In edit mode a blank password means keep the current one, and the confirm field is
     * then not compared.
     */
    private boolean validate() {
        errorLabel.setText("");

        if (fullNameField.getText() == null || fullNameField.getText().isBlank()) {
            errorLabel.setText("Full name is required.");
            return false;
        }
        if (!isEdit && (usernameField.getText() == null || usernameField.getText().isBlank())) {
            errorLabel.setText("Username is required.");
            return false;
        }
        boolean pwProvided = !passwordField.getText().isBlank();
        if (!isEdit && !pwProvided) {
            errorLabel.setText("Password is required.");
            return false;
        }
        if (pwProvided && !passwordField.getText().equals(confirmPasswordField.getText())) {
            errorLabel.setText("Passwords do not match.");
            return false;
        }
        return true;
    }

    /**
     * In edit mode up to three service calls run in turn: name and role, then the password only if
     * one was typed, then the Discord ID. Adding a user creates it first and then stores the
     * Discord ID under the ID returned by createUser.
     */
    private Boolean trySave() {
        try {
            if (isEdit) {
                userService.updateUser(existing.getId(),
                        fullNameField.getText().trim(), roleBox.getValue());

                if (!passwordField.getText().isBlank()) {
                    userService.resetPassword(existing.getId(), passwordField.getText());
                }

                // The Discord user ID is saved separately from the other fields.
                existing.setDiscordUserId(emptyToNull(discordUserIdField.getText()));
                // The value comes from the copy just set on existing, so the in-memory user and
                // the stored one get the same trimmed or null value.
                userService.updateDiscordUserId(existing.getId(), existing.getDiscordUserId());
            } else {
                if (createdUser == null) {
                    createdUser = userService.createUser(
                            usernameField.getText().trim(),
                            passwordField.getText(),
                            fullNameField.getText().trim(),
                            roleBox.getValue());
                }
                userService.updateDiscordUserId(createdUser.getId(), emptyToNull(discordUserIdField.getText()));
            }
            return true;
        } catch (Exception e) {
            // Any exception from the service ends up in the label as its message text.
            errorLabel.setText(e.getMessage());
            return false;
        }
    }

    /**
     * Blank input becomes null and anything else is trimmed, so "  42 " is stored as "42" and "
     * " clears the stored ID.
     */
    private String emptyToNull(String s) {
        return (s == null || s.isBlank()) ? null : s.trim();
    }
}
