/*
 * Creates one storage zone from a name and an optional description and returns it as the dialog's
 * result. As in the location form, the OK button's filter validates and saves before the dialog
 * closes. It keeps the dialog open on a blank name or a failed save, and the result converter then
 * hands back the saved zone.
 */
package com.ixrelio.product.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.product.ProductLocationService;
import com.ixrelio.product.StorageZone;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

/**
 * Small "+ New Zone" dialog, used from {@link ProductLocationFormDialog}
 * whenever a user needs a zone that doesn't exist yet.
 */
public class StorageZoneFormDialog extends Dialog<StorageZone> {

    private final ProductLocationService locationService =
            SpringContextHolder.getBean(ProductLocationService.class);

    private final TextField nameField = new TextField();
    private final TextField descriptionField = new TextField();
    private final Label errorLabel = new Label();

    /**
     * Written by the OK filter and returned on OK; it holds null after a failed save.
     */
    private StorageZone savedResult;

    public StorageZoneFormDialog() {
        setTitle("Add Storage Zone");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(360);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Cancel gives null, so the caller's showAndWait is empty and no zone gets selected.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? savedResult : null);

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            savedResult = trySave();
            if (savedResult == null) {
                event.consume();
            }
        });
    }

    private GridPane buildForm() {
        nameField.setPromptText("e.g. B - Cable Section, Main Store, A1");
        descriptionField.setPromptText("Optional");

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        grid.addRow(0, new Label("Zone name*"), nameField);
        grid.addRow(1, new Label("Description"), descriptionField);
        grid.add(errorLabel, 0, 2, 2, 1);

        GridPane.setHgrow(nameField, Priority.ALWAYS);
        GridPane.setHgrow(descriptionField, Priority.ALWAYS);
        return grid;
    }

    private boolean validate() {
        errorLabel.setText("");
        // A name made only of spaces is rejected here, so trySave always gets a non-empty name
        // after trimming.
        if (nameField.getText() == null || nameField.getText().isBlank()) {
            errorLabel.setText("Enter a zone name.");
            return false;
        }
        return true;
    }

    /**
     * Trims the name, so " A1 " is stored as "A1". A blank description such as "   " becomes null;
     * any other description is trimmed. An exception's message is shown, and the null return keeps
     * the dialog open.
     */
    private StorageZone trySave() {
        try {
            return locationService.createZone(
                    nameField.getText().trim(),
                    (descriptionField.getText() == null || descriptionField.getText().isBlank())
                            ? null : descriptionField.getText().trim());
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return null;
        }
    }
}
