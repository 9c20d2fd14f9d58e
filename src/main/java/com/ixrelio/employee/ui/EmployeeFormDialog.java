/*
 * Builds a modal form for adding or editing an employee and returns the employee saved through
 * EmployeeService, or null on cancel. The constructor lays out the fields and shows a default
 * avatar. When editing, it also fills in the fields and the stored photo. It then attaches a
 * filter to the OK button that runs validate and then trySave. trySave copies the fields into the
 * employee, stores any picked photo through ImageStorageService and saves. On failure the filter
 * consumes the event, so the dialog stays open with the error shown.
 */
package com.ixrelio.employee.ui;

import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.employee.Employee;
import com.ixrelio.employee.EmployeeService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Modal dialog for adding/editing an employee.
 * Returns the saved {@link Employee} when OK is clicked, or null when canceled.
 */
public class EmployeeFormDialog extends Dialog<Employee> {

    private static final String DEFAULT_AVATAR_RESOURCE = "/images/avatar.jpeg";
    /**
     * Shared cache of the bundled avatar, loaded on first use by getDefaultAvatar and reused by
     * every dialog. It stays null if the resource is missing or fails to load.
     */
    private static Image DEFAULT_AVATAR;

    /**
     * Services are fetched through SpringContextHolder when the dialog is constructed, not
     * injected, so the Spring context must be ready before any dialog is created.
     */
    private final EmployeeService employeeService = SpringContextHolder.getBean(EmployeeService.class);
    private final ImageStorageService imageStorageService = SpringContextHolder.getBean(ImageStorageService.class);

    /**
     * The entity that the form changes in place: the caller's instance when editing, or a new one
     * when adding.
     */
    private final Employee employee;

    private final TextField nameField = new TextField();
    private final TextField phoneField = new TextField();
    private final TextField emailField = new TextField();
    private final TextField roleField = new TextField();
    private final TextArea notesArea = new TextArea();
    private final TextField discordUserIdField = new TextField();
    private final ImageView photoPreview = new ImageView();
    private final Label errorLabel = new Label();

    // Holds a freshly picked photo; stored only when the employee is saved.
    private File pickedPhotoFile;

    /**
     * Set by the OK filter and read by the result converter. It is null whenever the last save
     * attempt failed.
     */
    private Employee savedResult;

    public EmployeeFormDialog(Employee existing) {
        this.employee = existing != null ? existing : new Employee();
        boolean isEdit = existing != null;

        setTitle(isEdit ? "Edit Employee" : "Add Employee");
        initModality(javafx.stage.Modality.APPLICATION_MODAL);

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(520);

        // The default avatar is applied before populateFromExisting, so a stored photo that loads
        // replaces it, and one that does not load leaves it in place.
        applyDefaultAvatar();
        if (isEdit) {
            populateFromExisting();
        }

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // The converter returns savedResult instead of building an employee, because saving has
        // already happened in the OK filter. Cancel or closing the window gives null.
        setResultConverter(button -> button == ButtonType.OK ? savedResult : null);

        // Save handler. Prevent the dialog from closing on validation errors.
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // An event filter runs before the button's default action closes the dialog, so consuming
        // the event here is what keeps the dialog open after a failed check or save.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            savedResult = trySave();
            if (savedResult == null) {
                // trySave set an error message; keep the dialog open.
                event.consume();
            }
        });
    }

    /**
     * Loads the avatar on first use and caches it. If the resource is absent, nothing is cached,
     * so each call tries again and returns null, which callers treat as no image.
     */
    private static Image getDefaultAvatar() {
        if (DEFAULT_AVATAR == null) {
            try (InputStream in = EmployeeFormDialog.class.getResourceAsStream(DEFAULT_AVATAR_RESOURCE)) {
                if (in != null) {
                    DEFAULT_AVATAR = new Image(in);
                }
            } catch (Exception ignored) {
                // Fall back to no image
            }
        }
        return DEFAULT_AVATAR;
    }

    private void applyDefaultAvatar() {
        // For both Add and Edit mode — if no photo is shown yet, use the default avatar.
        if (photoPreview.getImage() == null) {
            Image avatar = getDefaultAvatar();
            if (avatar != null) {
                photoPreview.setImage(avatar);
            }
        }
    }

    private ScrollPane buildForm() {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        ColumnConstraints leftCol = new ColumnConstraints();
        leftCol.setPrefWidth(120);
        ColumnConstraints rightCol = new ColumnConstraints();
        rightCol.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        rightCol.setFillWidth(true);
        grid.getColumnConstraints().addAll(leftCol, rightCol);

        int row = 0;
        grid.addRow(row++, label("Name*"), nameField);
        grid.addRow(row++, label("Phone"), phoneField);
        grid.addRow(row++, label("Email"), emailField);
        grid.addRow(row++, label("Role"), roleField);

        notesArea.setPrefRowCount(3);
        grid.addRow(row++, label("Notes"), notesArea);

        grid.addRow(row++, label("Discord User ID (for DMs)"), discordUserIdField);

        for (TextInputControl col : java.util.List.of(nameField, phoneField, emailField, roleField, notesArea, discordUserIdField)) {
            GridPane.setHgrow(col, javafx.scene.layout.Priority.ALWAYS);
            col.setMaxWidth(Double.MAX_VALUE);
        }

        // The photo picker and the error label each span both columns, and the error label sits on
        // the last row.
        grid.add(buildPhotoPicker(), 0, row++, 2, 1);
        grid.add(errorLabel, 0, row, 2, 1);

        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(520);
        return scroll;
    }

    private VBox buildPhotoPicker() {
        photoPreview.setFitWidth(90);
        photoPreview.setFitHeight(90);
        // The image is stretched to exactly 90 by 90. The radius of 45 on the 90-pixel box below
        // is half its size, which makes the background round.
        photoPreview.setPreserveRatio(false);
        javafx.scene.layout.StackPane previewBox = new javafx.scene.layout.StackPane(photoPreview);
        previewBox.setPrefSize(90, 90);
        previewBox.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 45;");

        Button pickButton = new Button("Choose Photo (optional)...");
        pickButton.setStyle(UiTheme.secondaryButtonStyle());
        pickButton.setOnAction(e -> pickPhoto());

        HBox row = new HBox(12, previewBox, pickButton);
        row.setPadding(new Insets(8, 0, 8, 0));
        return new VBox(6, label("Employee Photo"), row);
    }

    private Label label(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        return l;
    }

    private void populateFromExisting() {
        nameField.setText(employee.getName());
        phoneField.setText(employee.getPhone());
        emailField.setText(employee.getEmail());
        roleField.setText(employee.getRole());
        notesArea.setText(employee.getNotes());
        discordUserIdField.setText(employee.getDiscordUserId());

        // The photo is read only when a path is set and the storage service reports that it
        // exists. Otherwise, or if reading or decoding throws, the default avatar stays.
        if (employee.getPhotoPath() != null && imageStorageService.exists(employee.getPhotoPath())) {
            try (InputStream in = imageStorageService.readImage(employee.getPhotoPath())) {
                photoPreview.setImage(new Image(in));
            } catch (Exception ignored) {
                // Keep the default avatar if load fails
            }
        }
    }

    private void pickPhoto() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choose Employee Photo");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif"));
        // Cancelling the chooser returns null, which keeps any earlier pick and the current
        // preview.
        File file = chooser.showOpenDialog(getDialogPane().getScene().getWindow());
        if (file != null) {
            pickedPhotoFile = file;
            // Only the preview changes here. The file is copied into storage by trySave, after
            // validation passes.
            photoPreview.setImage(new Image(file.toURI().toString()));
        }
    }

    private boolean validate() {
        // The previous message is cleared first so that an error the user has fixed does not
        // linger. The checks stop at the first failure.
        errorLabel.setText("");
        if (nameField.getText() == null || nameField.getText().isBlank()) {
            errorLabel.setText("Employee name is required.");
            return false;
        }
        // Lightweight email format check for sanity; just reject obviously invalid emails.
        String email = emailField.getText();
        // Email is optional, so an empty or blank field skips the format check.
        if (email != null && !email.isBlank() && !isValidEmail(email.trim())) {
            errorLabel.setText("Please enter a valid email address.");
            return false;
        }
        return true;
    }

    private Employee trySave() {
        String[] previous = {employee.getName(), employee.getPhone(), employee.getEmail(), employee.getRole(),
                employee.getNotes(), employee.getDiscordUserId(), employee.getPhotoPath()};
        // validate has already made sure the name is not blank, so trimming never leaves it empty.
        // The optional fields go through emptyToNull.
        employee.setName(nameField.getText().trim());
        employee.setPhone(emptyToNull(phoneField.getText()));
        employee.setEmail(emptyToNull(emailField.getText()));
        employee.setRole(emptyToNull(roleField.getText()));
        employee.setNotes(emptyToNull(notesArea.getText()));
        employee.setDiscordUserId(emptyToNull(discordUserIdField.getText()));

        // The photo is stored before the employee is saved so that the stored path is on the
        // entity when it is saved. An IOException stops the save and keeps the dialog open.
        if (pickedPhotoFile != null) {
            try {
                String storedPath = imageStorageService.storeEmployeePhoto(pickedPhotoFile.toPath());
                employee.setPhotoPath(storedPath);
            } catch (IOException e) {
                errorLabel.setText("Failed to save photo: " + e.getMessage());
                restoreValues(previous);
                return null;
            }
        }

        // Any exception from the service, including its own name check, is shown as the error
        // message and reported to the OK filter as null.
        try {
            return employeeService.save(employee);
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            if (pickedPhotoFile != null) {
                // The photo stored above belongs to no saved employee; the next try stores it again.
                try { imageStorageService.deleteImage(employee.getPhotoPath()); } catch (Exception ignored) {}
            }
            restoreValues(previous);
            return null;
        }
    }

    private void restoreValues(String[] values) {
        employee.setName(values[0]);
        employee.setPhone(values[1]);
        employee.setEmail(values[2]);
        employee.setRole(values[3]);
        employee.setNotes(values[4]);
        employee.setDiscordUserId(values[5]);
        employee.setPhotoPath(values[6]);
    }

    private String emptyToNull(String s) {
        // Example: "  " becomes null and " 555-1234 " becomes "555-1234", so blank optional fields
        // are saved as null, not as empty strings.
        return s == null || s.isBlank() ? null : s.trim();
    }

    private boolean isValidEmail(String email) {
        if (email == null) return false;
        return email.matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    }
}
