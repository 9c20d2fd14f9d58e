/*
 * A modal dialog that collects a category name and an optional description, saves them through
 * CategoryService when OK is pressed, and returns the saved Category as the dialog result. An
 * event filter on the OK button runs validation and then the save. If either step fails, it
 * consumes the event so the dialog stays open and the error label shows why. The result converter
 * only reads savedResult, so the save has already happened by the time conversion runs, and Cancel
 * yields null.
 */
package com.ixrelio.product.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.product.Category;
import com.ixrelio.product.CategoryService;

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
 * Form for capturing and persisting a new product Category.
 */
public class CategoryFormDialog extends Dialog<Category> {

    /**
     * The service is fetched from the Spring context when the dialog is constructed, so the
     * context must be started before any dialog is created.
     */
    private final CategoryService categoryService =
            SpringContextHolder.getBean(CategoryService.class);

    private final TextField nameField = new TextField();
    private final TextField descriptionField = new TextField();
    private final Label errorLabel = new Label();

    /**
     * Stays null until a save succeeds; the OK filter writes it and the result converter reads it.
     */
    private Category savedResult;

    public CategoryFormDialog() {
        setTitle("Add Category");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(360);
        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        setResultConverter(button -> button == ButtonType.OK ? savedResult : null);

        // lookupButton finds OK only because the button types were added above, so this must stay
        // after that call.
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // A filter sees the action before the dialog's own OK handling, so consuming the event
        // here is what keeps the dialog from closing.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            // Reached only with a non-blank name; a null return means the service threw and the
            // error label already holds its message.
            savedResult = trySave();
            if (savedResult == null) {
                event.consume();
            }
        });
    }

    private GridPane buildForm() {
        nameField.setPromptText("e.g. Electronics, Cables, Hardware");
        descriptionField.setPromptText("Optional");

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        grid.addRow(0, new Label("Category name*"), nameField);
        grid.addRow(1, new Label("Description"), descriptionField);
        grid.add(errorLabel, 0, 2, 2, 1);

        GridPane.setHgrow(nameField, Priority.ALWAYS);
        GridPane.setHgrow(descriptionField, Priority.ALWAYS);
        return grid;
    }

    private boolean validate() {
        errorLabel.setText("");
        // Whitespace-only input such as "   " counts as empty.
        if (nameField.getText() == null || nameField.getText().isBlank()) {
            errorLabel.setText("Enter a category name.");
            return false;
        }
        return true;
    }

    private Category trySave() {
        try {
            // The name is trimmed, so "  Cables " is saved as "Cables", while the description is
            // passed exactly as typed, possibly empty.
            return categoryService.createCategory(
                    nameField.getText().trim(),
                    descriptionField.getText());
        } catch (Exception e) {
            // Any exception from the service is reported by its message alone, and the dialog
            // stays open for another try.
            errorLabel.setText(e.getMessage());
            return null;
        }
    }
}
