/*
 * A modal add/edit form copies a customer's fields into inputs, checks them when OK is pressed,
 * and writes them back onto that customer before saving through the customer service. The
 * constructor builds the layout and puts a bundled placeholder image in the preview. When editing,
 * it also fills the fields and swaps in the stored photo if one exists. An event filter on OK runs
 * validate and then trySave, and consumes the event on any failure, so the dialog stays open with
 * the error shown. A picked photo file is copied into image storage only during trySave, never
 * when it is picked.
 */
package com.ixrelio.customer.ui;

import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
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
 * Add / Edit dialog for a Customer.
 * Shows a default avatar placeholder; the user may pick a custom photo which is
 * persisted via {@link ImageStorageService}.
 */
public class CustomerFormDialog extends Dialog<Customer> {

    /**
     * Classpath resource that getDefaultAvatar loads once into DEFAULT_AVATAR.
     */
    private static final String DEFAULT_AVATAR_RESOURCE = "/images/avatar.jpeg";
    /**
     * Shared by every dialog instance; it stays null if the resource is missing or unreadable, and
     * each later call then tries the load again.
     */
    private static Image DEFAULT_AVATAR;

    /**
     * Both services are fetched from the Spring context when the dialog is built, so that context
     * must already be available.
     */
    private final CustomerService customerService = SpringContextHolder.getBean(CustomerService.class);
    private final ImageStorageService imageStorageService = SpringContextHolder.getBean(ImageStorageService.class);

    /**
     * The customer being edited, or a fresh one in add mode; trySave mutates this same object
     * before passing it to the service.
     */
    private final Customer customer;

    private final TextField nameField          = new TextField();
    private final TextField businessNameField  = new TextField();
    private final TextField phoneField         = new TextField();
    private final TextField emailField         = new TextField();
    private final TextField addressField       = new TextField();
    private final ComboBox<String> customerTypeBox = new ComboBox<>();
    private final TextField creditLimitField   = new TextField();
    private final TextArea  notesArea          = new TextArea();
    private final ImageView photoPreview       = new ImageView();
    private final Label     errorLabel         = new Label();

    /**
     * Set by pickPhoto; when non-null, trySave must store this file as the customer's new photo.
     */
    private File pickedPhotoFile;
    /**
     * Written only by the OK filter; null means no save has succeeded yet, and the result
     * converter returns it only for OK.
     */
    private Customer savedResult;

    public CustomerFormDialog(Customer existing) {
        // A null argument selects add mode with a new empty Customer.
        this.customer = existing != null ? existing : new Customer();
        boolean isEdit = (existing != null);

        setTitle(isEdit ? "Edit Customer" : "Add Customer");
        initModality(Modality.APPLICATION_MODAL);

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(520);

        // Start with default avatar; replaced later if customer has photo.
        applyDefaultAvatar();

        // Runs after the placeholder is applied so that a readable stored photo replaces it; if
        // the read fails, the placeholder stays.
        if (isEdit) populateFromExisting();

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // The saved customer is produced by the OK event filter below.
        setResultConverter(buttonType -> (buttonType == ButtonType.OK) ? savedResult : null);

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // The filter runs before the dialog's own OK handling, so consuming the event keeps the
        // dialog open; for example, a blank name shows "Customer name is required." and never
        // reaches the service.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) { event.consume(); return; }
            savedResult = trySave();
            // trySave returns null after a photo-storage or service failure, with the message
            // already placed in errorLabel.
            if (savedResult == null) event.consume();
        });
    }

    /**
     * Loads the placeholder lazily; any exception while reading or closing the stream is
     * swallowed, and null is returned if nothing loaded.
     */
    private static Image getDefaultAvatar() {
        if (DEFAULT_AVATAR == null) {
            try (InputStream in = CustomerFormDialog.class.getResourceAsStream(DEFAULT_AVATAR_RESOURCE)) {
                if (in != null) DEFAULT_AVATAR = new Image(in);
            } catch (Exception ignored) {}
        }
        return DEFAULT_AVATAR;
    }

    /**
     * Only fills an empty preview, so it never overwrites a photo that is already shown.
     */
    private void applyDefaultAvatar() {
        if (photoPreview.getImage() == null) {
            Image a = getDefaultAvatar();
            if (a != null) photoPreview.setImage(a);
        }
    }

    private ScrollPane buildForm() {
        // Editable, so a typed type outside the three presets is accepted, and trySave stores that
        // text as given.
        customerTypeBox.setItems(FXCollections.observableArrayList("RETAIL", "CONTRACTOR", "WHOLESALE"));
        customerTypeBox.setEditable(true);

        GridPane grid = new GridPane();
        grid.setHgap(12); grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        // Make label column narrow so input fields get more room.
        ColumnConstraints c1 = new ColumnConstraints(); c1.setPercentWidth(30); c1.setHgrow(Priority.NEVER);
        // Fixed percentages split the grid 30/70 between captions and inputs.
        ColumnConstraints c2 = new ColumnConstraints(); c2.setPercentWidth(70); c2.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(c1, c2);

        int row = 0;
        grid.addRow(row++, label("Name*"),           nameField);
        grid.addRow(row++, label("Business name"),   businessNameField);
        grid.addRow(row++, label("Phone"),           phoneField);
        grid.addRow(row++, label("Email"),           emailField);
        grid.addRow(row++, label("Address"),         addressField);
        grid.addRow(row++, label("Customer type"),   customerTypeBox);
        grid.addRow(row++, label("Credit limit"),    creditLimitField);
        notesArea.setPrefRowCount(3);
        grid.addRow(row++, label("Notes"),           notesArea);

        // Lets every input stretch across the full width of the second column.
        for (Control n : List.of(nameField, businessNameField, phoneField, emailField, addressField, customerTypeBox, creditLimitField, notesArea)) {
            GridPane.setHgrow(n, Priority.ALWAYS);
            n.setMaxWidth(Double.MAX_VALUE);
        }

        // The photo picker and the error label span both columns below the last field row.
        grid.add(buildPhotoPicker(), 0, row++, 2, 1);
        grid.add(errorLabel, 0, row, 2, 1);

        // ScrollPane so the dialog works even when form is taller than screen.
        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        // A preferred height of 480 keeps the dialog compact while the scroll pane shows the rest
        // of the form.
        scroll.setPrefHeight(480);
        return scroll;
    }

    private VBox buildPhotoPicker() {
        photoPreview.setFitWidth(90); photoPreview.setFitHeight(90);
        // The aspect ratio is not preserved, so any chosen photo is stretched to exactly 90x90.
        photoPreview.setPreserveRatio(false);
        StackPane previewBox = new StackPane(photoPreview);
        previewBox.setPrefSize(90, 90);
        // A radius of 45, half of 90, makes the grey backdrop a circle.
        previewBox.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 45;");

        Button pickButton = new Button("Choose Photo (optional)...");
        pickButton.setStyle(UiTheme.secondaryButtonStyle());
        pickButton.setOnAction(e -> pickPhoto());

        HBox row = new HBox(12, previewBox, pickButton);
        row.setPadding(new Insets(8, 0, 8, 0));
        return new VBox(6, label("Customer Photo"), row);
    }

    /**
     * Builds the grey, right-aligned caption used in column 0 of each grid row.
     */
    private Label label(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        l.setAlignment(Pos.CENTER_RIGHT);
        l.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(l, Priority.ALWAYS);
        return l;
    }

    private void populateFromExisting() {
        nameField.setText(customer.getName());
        businessNameField.setText(customer.getBusinessName());
        phoneField.setText(customer.getPhone());
        emailField.setText(customer.getEmail());
        addressField.setText(customer.getAddress());
        customerTypeBox.setValue(customer.getCustomerType());
        // A null limit shows as empty; toPlainString avoids exponent form, so 1E+6 displays as
        // 1000000.
        creditLimitField.setText(customer.getCreditLimit() != null
                ? customer.getCreditLimit().toPlainString() : "");
        notesArea.setText(customer.getNotes());
        // Reads the photo only if a path is set and storage reports that it exists; any read error
        // is ignored, which leaves the placeholder.
        if (customer.getPhotoPath() != null && imageStorageService.exists(customer.getPhotoPath())) {
            try (InputStream in = imageStorageService.readImage(customer.getPhotoPath())) {
                photoPreview.setImage(new Image(in));
            } catch (Exception ignored) {}
        }
    }

    private void pickPhoto() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choose Customer Photo");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                "Images", "*.png", "*.jpg", "*.jpeg", "*.gif"));
        // The dialog's window is the owner; a null return means the chooser was cancelled, and any
        // earlier pick is kept.
        File file = chooser.showOpenDialog(getDialogPane().getScene().getWindow());
        if (file != null) {
            pickedPhotoFile = file;
            // Only previews the file through its URI; nothing is copied until trySave.
            photoPreview.setImage(new Image(file.toURI().toString()));
        }
    }

    private boolean validate() {
        // Cleared on every attempt so that an earlier message does not linger after a fix.
        errorLabel.setText("");
        if (nameField.getText() == null || nameField.getText().isBlank()) {
            errorLabel.setText("Customer name is required.");
            return false;
        }
        // Validate credit limit if provided.
        if (!creditLimitField.getText().isBlank()) {
            // Only non-blank text is parsed; blank is allowed and becomes zero in trySave. For
            // example, " 2500 " passes after trimming, while "-5" and "abc" are rejected.
            try {
                BigDecimal limit = new BigDecimal(creditLimitField.getText().trim());
                if (limit.compareTo(BigDecimal.ZERO) < 0) {
                    errorLabel.setText("Credit limit cannot be negative.");
                    return false;
                }
            } catch (NumberFormatException e) {
                errorLabel.setText("Credit limit must be a valid number.");
                return false;
            }
        }
        return true;
    }

    private Customer trySave() {
        String[] previous = {customer.getName(), customer.getBusinessName(), customer.getPhone(), customer.getEmail(),
                customer.getAddress(), customer.getCustomerType(), customer.getNotes(), customer.getPhotoPath()};
        BigDecimal previousLimit = customer.getCreditLimit();
        // validate has already ensured the name is non-blank; it is stored trimmed.
        customer.setName(nameField.getText().trim());
        customer.setBusinessName(emptyToNull(businessNameField.getText()));
        customer.setPhone(emptyToNull(phoneField.getText()));
        customer.setEmail(emptyToNull(emailField.getText()));
        customer.setAddress(emptyToNull(addressField.getText()));
        customer.setCustomerType(emptyToNull(customerTypeBox.getValue()));
        // A blank limit is saved as zero, not null; parsing cannot fail here because validate
        // accepted the same text.
        customer.setCreditLimit(creditLimitField.getText().isBlank() ? BigDecimal.ZERO
                : new BigDecimal(creditLimitField.getText().trim()));
        customer.setNotes(emptyToNull(notesArea.getText()));

        // The photo is stored before the customer is saved; the path is set on the customer only
        // if storing succeeds, and an IOException returns null so the dialog stays open.
        if (pickedPhotoFile != null) {
            try {
                String storedPath = imageStorageService.storeCustomerPhoto(pickedPhotoFile.toPath());
                customer.setPhotoPath(storedPath);
            } catch (IOException e) {
                errorLabel.setText("Failed to save photo: " + e.getMessage());
                restoreValues(previous, previousLimit);
                return null;
            }
        }

        try {
            // The entity returned by the service becomes the dialog's result; any exception's
            // message is shown and null is returned.
            return customerService.save(customer);
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            if (pickedPhotoFile != null) {
                // The photo stored above belongs to no saved customer; the next try stores it again.
                try { imageStorageService.deleteImage(customer.getPhotoPath()); } catch (Exception ignored) {}
            }
            restoreValues(previous, previousLimit);
            return null;
        }
    }

    private void restoreValues(String[] values, BigDecimal creditLimit) {
        customer.setName(values[0]);
        customer.setBusinessName(values[1]);
        customer.setPhone(values[2]);
        customer.setEmail(values[3]);
        customer.setAddress(values[4]);
        customer.setCustomerType(values[5]);
        customer.setNotes(values[6]);
        customer.setPhotoPath(values[7]);
        customer.setCreditLimit(creditLimit);
    }

    /**
     * Maps null or blank text to null and trims the rest; for example, "  " becomes null and " abc
     * " becomes "abc".
     */
    private String emptyToNull(String s) {
        return (s == null || s.isBlank()) ? null : s.trim();
    }
}
