/*
 * Collects supplier details in a modal form and returns the saved supplier as the dialog result.
 * The constructor builds the form, fills it when editing, and installs a filter on the OK button
 * that runs validate and then trySave before the dialog may close. trySave copies the fields into
 * the supplier object, stores any newly picked logo, and hands the object to SupplierService. The
 * result converter only passes on whatever trySave returned, so the dialog yields the saved
 * supplier on OK and null on Cancel. The two services are fetched from SpringContextHolder as each
 * dialog is constructed.
 */
package com.ixrelio.supplier.ui;

import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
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
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;

/**
 * Modal dialog for adding or editing a single {@link Supplier}.
 */
public class SupplierFormDialog extends Dialog<Supplier> {

    private final SupplierService supplierService =
            SpringContextHolder.getBean(SupplierService.class);
    private final ImageStorageService imageStorageService =
            SpringContextHolder.getBean(ImageStorageService.class);

    /**
     * The object being edited, or a fresh one when adding; trySave writes the form values into
     * this same instance before saving it.
     */
    private final Supplier supplier;

    // Form fields
    private final TextField nameField = new TextField();
    private final TextField contactPersonField = new TextField();
    private final TextField phoneField = new TextField();
    private final TextField emailField = new TextField();
    private final TextField addressField = new TextField();
    private final TextArea notesArea = new TextArea();

    // Logo
    private final ImageView logoPreview = new ImageView();
    /**
     * Stays null unless the user picks a file; the logo is copied into storage only at save time,
     * so cancelling stores nothing.
     */
    private File pickedLogoFile;

    private final Label errorLabel = new Label();
    /**
     * Set by the OK filter and read by the result converter, which runs after the filter lets the
     * click through.
     */
    private Supplier savedResult;

    /**
     * A null argument means add mode; any other value switches to edit mode and prefills the
     * fields.
     */
    public SupplierFormDialog(Supplier existing) {
        this.supplier = existing != null ? existing : new Supplier();
        boolean isEdit = existing != null;

        setTitle(isEdit ? "Edit Supplier" : "Add Supplier");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(500);

        if (isEdit) populateFromExisting();

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        setResultConverter(buttonType -> buttonType == ButtonType.OK ? savedResult : null);

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // The filter runs before the dialog's own OK handling, so consuming the event keeps the
        // dialog open with the error shown.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            savedResult = trySave();
            // trySave returns null on any failure, which blocks closing; on success the converter
            // hands savedResult to the caller.
            if (savedResult == null) event.consume();
        });
    }

    // ------------------------------------------------------------------
    // Form construction
    // ------------------------------------------------------------------

    private ScrollPane buildForm() {
        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        ColumnConstraints labelCol = new ColumnConstraints();
        // Percent widths override the grow priorities, so labels always take 30% and inputs 70% of
        // the grid width.
        labelCol.setPercentWidth(30);
        labelCol.setHgrow(Priority.NEVER);

        ColumnConstraints inputCol = new ColumnConstraints();
        inputCol.setPercentWidth(70);
        inputCol.setHgrow(Priority.ALWAYS);

        grid.getColumnConstraints().addAll(labelCol, inputCol);

        int row = 0;
        grid.addRow(row++, label("Name*"), nameField);
        grid.addRow(row++, label("Contact person"), contactPersonField);
        grid.addRow(row++, label("Phone"), phoneField);
        grid.addRow(row++, label("Email"), emailField);
        grid.addRow(row++, label("Address"), addressField);

        notesArea.setPrefRowCount(3);
        grid.addRow(row++, label("Notes"), notesArea);

        // Lets every input stretch to the full width of its column instead of stopping at its
        // preferred width.
        for (TextInputControl col : List.of(nameField, contactPersonField, phoneField,
                emailField, addressField, notesArea)) {
            GridPane.setHgrow(col, Priority.ALWAYS);
            col.setMaxWidth(Double.MAX_VALUE);
        }

        // Rows 0 to 5 hold the six fields, so the logo picker spans both columns at row 6 and the
        // error label at row 7.
        grid.add(buildLogoPicker(), 0, row++, 2, 1);
        grid.add(errorLabel, 0, row, 2, 1);

        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(420);
        return scroll;
    }

    private VBox buildLogoPicker() {
        logoPreview.setFitWidth(90);
        logoPreview.setFitHeight(90);
        // The preview is forced into a 90 by 90 box, so images that are not square appear
        // stretched.
        logoPreview.setPreserveRatio(false);

        StackPane previewBox = new StackPane(logoPreview);
        previewBox.setPrefSize(90, 90);
        previewBox.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 8;");

        Button pickButton = new Button("Choose Logo (optional)...");
        pickButton.setStyle(UiTheme.secondaryButtonStyle());
        pickButton.setOnAction(e -> pickLogo());

        HBox row = new HBox(12, previewBox, pickButton);
        row.setPadding(new Insets(8, 0, 8, 0));
        return new VBox(6, label("Supplier Logo"), row);
    }

    private Label label(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        l.setAlignment(Pos.CENTER_RIGHT);
        l.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(l, Priority.ALWAYS);
        return l;
    }

    private void populateFromExisting() {
        nameField.setText(supplier.getName());
        contactPersonField.setText(supplier.getContactPerson());
        phoneField.setText(supplier.getPhone());
        emailField.setText(supplier.getEmail());
        addressField.setText(supplier.getAddress());
        notesArea.setText(supplier.getNotes());

        // A logo is loaded only when a path is recorded and the storage service reports that it
        // exists; any read or decode error is swallowed and leaves the preview empty.
        if (supplier.getLogoPath() != null && imageStorageService.exists(supplier.getLogoPath())) {
            try (InputStream in = imageStorageService.readImage(supplier.getLogoPath())) {
                logoPreview.setImage(new Image(in));
            } catch (Exception ignored) {}
        }
    }

    private void pickLogo() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choose Supplier Logo");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif"));
        java.io.File file = chooser.showOpenDialog(getDialogPane().getScene().getWindow());
        // If the chooser is cancelled, the file is null and the earlier choice and preview stay in
        // place.
        if (file != null) {
            pickedLogoFile = file;
            logoPreview.setImage(new Image(file.toURI().toString()));
        }
    }

    // ------------------------------------------------------------------
    // Validation & save
    // ------------------------------------------------------------------

    private boolean validate() {
        errorLabel.setText("");
        // Only the name is required; a blank or whitespace-only name keeps the dialog open.
        if (nameField.getText() == null || nameField.getText().isBlank()) {
            errorLabel.setText("Supplier name is required.");
            return false;
        }
        return true;
    }

    /** @return the saved supplier, or null on failure (with error message shown). */
    private Supplier trySave() {
        String[] previous = {supplier.getName(), supplier.getContactPerson(), supplier.getPhone(),
                supplier.getEmail(), supplier.getAddress(), supplier.getNotes(), supplier.getLogoPath()};
        supplier.setName(nameField.getText().trim());
        supplier.setContactPerson(emptyToNull(contactPersonField.getText()));
        supplier.setPhone(emptyToNull(phoneField.getText()));
        supplier.setEmail(emptyToNull(emailField.getText()));
        supplier.setAddress(emptyToNull(addressField.getText()));
        supplier.setNotes(emptyToNull(notesArea.getText()));

        // With no new file picked, the logo path already on the supplier is left unchanged.
        if (pickedLogoFile != null) {
            try {
                String storedPath = imageStorageService.storeSupplierLogo(pickedLogoFile.toPath());
                supplier.setLogoPath(storedPath);
            } catch (IOException e) {
                errorLabel.setText("Failed to save logo: " + e.getMessage());
                restoreValues(previous);
                return null;
            }
        }

        try {
            return supplierService.save(supplier);
        } catch (Exception e) {
            // Any exception from the service shows its message, and returning null keeps the
            // dialog open for another try.
            errorLabel.setText(e.getMessage());
            if (pickedLogoFile != null) {
                // The logo stored above belongs to no saved supplier; the next try stores it again.
                try { imageStorageService.deleteImage(supplier.getLogoPath()); } catch (Exception ignored) {}
            }
            restoreValues(previous);
            return null;
        }
    }

    private void restoreValues(String[] values) {
        supplier.setName(values[0]);
        supplier.setContactPerson(values[1]);
        supplier.setPhone(values[2]);
        supplier.setEmail(values[3]);
        supplier.setAddress(values[4]);
        supplier.setNotes(values[5]);
        supplier.setLogoPath(values[6]);
    }

    /**
     * Blank input becomes null and other text is trimmed, for example "  " gives null and " Bob "
     * gives "Bob".
     */
    private String emptyToNull(String s) {
        return (s == null || s.isBlank()) ? null : s.trim();
    }
}
