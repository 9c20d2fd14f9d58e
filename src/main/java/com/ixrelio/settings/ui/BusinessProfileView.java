/*
 * Form for the business details printed on documents. The constructor fetches
 * BusinessProfileService from the Spring context, builds the header and form, then fills the
 * fields and logo preview from the stored profile. A chosen logo file is held in pickedLogoFile
 * and shown in the preview, but it is written only when save runs. save validates the name, copies
 * trimmed field values onto the loaded profile, stores any picked logo first, then the profile.
 * Removing a logo either drops the pending choice or, after confirmation, deletes the stored logo
 * through the service, and outcomes appear in the status and error labels.
 */
package com.ixrelio.settings.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.settings.BusinessProfile;
import com.ixrelio.settings.BusinessProfileService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;

public class BusinessProfileView extends BorderPane {

    private final BusinessProfileService businessProfileService;
    private final TextField nameField = new TextField();
    private final TextField taglineField = new TextField();
    private final TextField phoneField = new TextField();
    private final TextField emailField = new TextField();
    private final TextField websiteField = new TextField();
    private final TextField taxIdField = new TextField();
    private final TextArea addressArea = new TextArea();
    private final TextArea notesArea = new TextArea();
    private final ImageView logoPreview = new ImageView();
    private final Label statusLabel = new Label();
    private final Label errorLabel = new Label();

    /**
     * Null unless a file has been chosen and not yet saved or cleared. removeLogo reads it
     * together with the preview image to tell a pending choice from a stored logo.
     */
    private File pickedLogoFile;

    public BusinessProfileView() {
        this.businessProfileService = SpringContextHolder.getBean(BusinessProfileService.class);
        setPadding(new Insets(24));
        setTop(buildHeader());
        setCenter(buildForm());
        populateFromExisting();
    }

    private VBox buildHeader() {
        Label title = new Label("Business Profile");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        title.setTextFill(Color.web("#1E2B3C"));
        Label subtitle = new Label("This information appears on every receipt, report, and quotation you print.");
        subtitle.setFont(Font.font("Segoe UI", 12));
        subtitle.setTextFill(Color.web("#6B7688"));
        return new VBox(4, title, subtitle);
    }

    private ScrollPane buildForm() {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 8, 8, 8));

        // row is post-incremented on each add, so every control takes the next grid row. The logo
        // picker fills row 0 across both columns.
        int row = 0;

        // Logo picker section
        grid.add(buildLogoPicker(), 0, row++, 2, 1);

        // Text fields section
        grid.addRow(row++, label("Business name*"), nameField);
        grid.addRow(row++, label("Tagline / Subtitle"), taglineField);
        grid.addRow(row++, label("Phone"), phoneField);
        grid.addRow(row++, label("Email"), emailField);
        grid.addRow(row++, label("Website"), websiteField);
        grid.addRow(row++, label("Tax ID / TIN"), taxIdField);
        addressArea.setPromptText("Street, city, country");
        addressArea.setPrefRowCount(2);
        grid.addRow(row++, label("Address"), addressArea);
        notesArea.setPromptText("Internal notes (not printed)");
        notesArea.setPrefRowCount(2);
        grid.addRow(row++, label("Notes"), notesArea);

        // Lets each input stretch across the second column as the window widens. Without the
        // unbounded max width, controls stop growing at their preferred size.
        for (TextInputControl col : List.of(nameField, taglineField, phoneField, emailField, websiteField, taxIdField, addressArea, notesArea)) {
            GridPane.setHgrow(col, Priority.ALWAYS);
            col.setMaxWidth(Double.MAX_VALUE);
        }

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);
        statusLabel.setStyle("-fx-text-fill: #27AE60; -fx-font-size: 12px;");
        statusLabel.setWrapText(true);

        Button saveButton = new Button("Save Business Profile");
        saveButton.setStyle(UiTheme.primaryButtonStyle());
        saveButton.setOnAction(e -> save());

        VBox actions = new VBox(6, errorLabel, statusLabel, saveButton);
        actions.setPadding(new Insets(12, 0, 0, 0));

        VBox content = new VBox(4, grid, actions);
        // Caps the form's width so fields stay readable on wide windows, while the scroll pane
        // handles short ones.
        content.setMaxWidth(560);

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent;");
        return scroll;
    }

    private VBox buildLogoPicker() {
        // Logo preview box
        logoPreview.setFitWidth(110);
        logoPreview.setFitHeight(110);
        // Preserving the ratio fits a wide or tall logo inside the 110-pixel box without
        // distorting it.
        logoPreview.setPreserveRatio(true);
        StackPane previewBox = new StackPane(logoPreview);
        previewBox.setPrefSize(110, 110);
        previewBox.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 8;");

        // Buttons
        Button pickButton = new Button("Choose Logo...");
        pickButton.setStyle(UiTheme.secondaryButtonStyle());
        pickButton.setOnAction(e -> pickLogo());

        Button removeButton = new Button("Remove");
        removeButton.setStyle("-fx-background-color: #EB5757; -fx-text-fill: white; -fx-padding: 8 16 8 16; -fx-font-weight: bold; -fx-background-radius: 6;");
        removeButton.setOnAction(e -> removeLogo());

        VBox buttons = new VBox(8, pickButton, removeButton);

        // Container
        HBox row = new HBox(12, previewBox, buttons);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(0, 0, 8, 0));

        return new VBox(6, label("Business Logo"), row);
    }

    private Label label(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        return l;
    }

    private void populateFromExisting() {
        BusinessProfile profile = businessProfileService.getProfile();
        nameField.setText(profile.getBusinessName());
        taglineField.setText(profile.getTagline());
        phoneField.setText(profile.getPhone());
        emailField.setText(profile.getEmail());
        websiteField.setText(profile.getWebsite());
        taxIdField.setText(profile.getTaxId());
        addressArea.setText(profile.getAddress());
        notesArea.setText(profile.getNotes());

        // Load existing logo if present
        businessProfileService.logoDataUri().ifPresent(uri -> {
            try {
                Image image = new Image(uri);
                logoPreview.setImage(image);
            } catch (Exception e) {
                // fail silently if can't load
            }
        });
    }

    private void pickLogo() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choose Business Logo");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif")
        );
        // With no scene yet, the dialog has no owner window. A cancelled dialog returns null,
        // which leaves any earlier choice unchanged.
        File file = chooser.showOpenDialog(getScene() != null ? getScene().getWindow() : null);
        if (file != null) {
            pickedLogoFile = file;
            // The preview shows the file immediately, but nothing is stored until save.
            Image image = new Image(file.toURI().toString());
            logoPreview.setImage(image);
            errorLabel.setText("");
            statusLabel.setText("");
        }
    }

    private void removeLogo() {
        // A shown image with no pending file counts as the stored logo. If a file was picked over
        // a stored logo, this is false, so removal only clears the pending choice and the preview
        // returns to the stored logo, which is not deleted.
        boolean hasExistingLogo = logoPreview.getImage() != null && pickedLogoFile == null;
        boolean hasPickedLogo = pickedLogoFile != null;
        // With neither a preview image nor a picked file, the user gets an error and nothing
        // changes.
        if (!hasExistingLogo && !hasPickedLogo) {
            errorLabel.setText("There is no logo to remove.");
            statusLabel.setText("");
            return;
        }
        if (hasPickedLogo && !hasExistingLogo) {
            pickedLogoFile = null;
            logoPreview.setImage(null);
            businessProfileService.logoDataUri().ifPresent(uri -> {
                try {
                    logoPreview.setImage(new Image(uri));
                } catch (Exception e) {
                    // fail silently if can't load
                }
            });
            errorLabel.setText("");
            statusLabel.setText("Logo selection cleared.");
            return;
        }
        // Have existing logo: confirm removal because it's destructive
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Remove the business logo? This cannot be undone.",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Confirm Removal");
        confirm.setHeaderText(null);
        // showAndWait blocks until the dialog closes. Any answer other than YES leaves everything
        // unchanged.
        confirm.showAndWait().ifPresent(b -> {
            if (b == ButtonType.YES) {
                try {
                    // The preview and the pending choice are cleared only after the service call
                    // returns, so a failure leaves the logo displayed.
                    businessProfileService.deleteLogo();
                    logoPreview.setImage(null);
                    pickedLogoFile = null;
                    errorLabel.setText("");
                    statusLabel.setText("Logo removed.");
                } catch (Exception e) {
                    errorLabel.setText("Failed to remove logo: " + e.getMessage());
                    statusLabel.setText("");
                }
            }
        });
    }

    private void save() {
        // Clears messages from any earlier attempt before this one reports.
        errorLabel.setText("");
        statusLabel.setText("");

        // Validate
        if (nameField.getText() == null || nameField.getText().isBlank()) {
            errorLabel.setText("Business name is required.");
            return;
        }

        // Build updated profile
        BusinessProfile profile = businessProfileService.getProfile();
        profile.setBusinessName(nameField.getText().trim());
        // emptyToNull stores blank entries as null and trims the rest, so "  Main St  " becomes
        // "Main St".
        profile.setTagline(emptyToNull(taglineField.getText()));
        profile.setPhone(emptyToNull(phoneField.getText()));
        profile.setEmail(emptyToNull(emailField.getText()));
        profile.setWebsite(emptyToNull(websiteField.getText()));
        profile.setTaxId(emptyToNull(taxIdField.getText()));
        profile.setAddress(emptyToNull(addressArea.getText()));
        profile.setNotes(emptyToNull(notesArea.getText()));

        // Save logo if picked
        if (pickedLogoFile != null) {
            try {
                byte[] logoData = Files.readAllBytes(pickedLogoFile.toPath());
                String fileName = pickedLogoFile.getName();
                // The extension is the text after the last dot, so "logo.PNG" gives "PNG". With no
                // dot, lastIndexOf returns -1 and the whole name is used.
                String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
                // The logo is stored before the profile. If saveProfile then fails, the logo stays
                // saved and pickedLogoFile is kept, so the next save writes it again.
                businessProfileService.saveLogo(logoData, ext);
            } catch (IOException e) {
                errorLabel.setText("Failed to read logo file: " + e.getMessage());
                // A read failure stops here, before the profile is saved.
                return;
            }
        }

        // Save profile
        try {
            businessProfileService.saveProfile(profile);

            // Clear picker state after successful save (logo has been persisted)
            statusLabel.setText("Saved. Changes apply to every new receipt, report, and quotation you print.");
            // Cleared only on success, so a failed save keeps the pending logo for another
            // attempt.
            pickedLogoFile = null;
        } catch (Exception e) {
            // The exception's own message is shown unchanged.
            errorLabel.setText(e.getMessage());
        }
    }

    private String emptyToNull(String s) {
        // Null and whitespace-only text become null, and other text is trimmed, so empty optional
        // fields are stored as null rather than as empty strings.
        return s == null || s.isBlank() ? null : s.trim();
    }
}
