/*
 * Modal form that creates or edits one supplier packaging row for a product and returns the saved
 * entity as the dialog result. The constructor builds the grid, fills it from the existing row
 * when editing, and hooks the OK button with an event filter. In that filter, validate checks the
 * inputs, then trySave parses them again, builds a request and calls the service's create or
 * update. If either step fails, the click is consumed so the dialog stays open with the message in
 * errorLabel. On success the entity goes into savedResult, which the result converter hands back.
 */
package com.ixrelio.product.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.util.ExpressionEvaluator;
import com.ixrelio.product.Product;
import com.ixrelio.product.SupplierPackagingService;
import com.ixrelio.product.SupplierProductPackaging;
import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierService;

import java.math.BigDecimal;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.util.StringConverter;

/**
 * Dialog to add or edit a {@link SupplierProductPackaging} definition —
 * which supplier, what that supplier calls their packaging, and how it
 * converts to this product's base unit.
 */
public class SupplierPackagingFormDialog extends Dialog<SupplierProductPackaging> {

    private final SupplierPackagingService supplierPackagingService = SpringContextHolder.getBean(SupplierPackagingService.class);
    private final SupplierService supplierService = SpringContextHolder.getBean(SupplierService.class);

    private final Product product;
    private final SupplierProductPackaging existing;
    /**
     * True when an existing row was passed in; it drives the title, the prefilling, the locked
     * supplier box and whether trySave calls update or create.
     */
    private final boolean isEdit;

    private final ComboBox<Supplier> supplierBox = new ComboBox<>();
    private final TextField supplierCodeField = new TextField();
    private final TextField purchaseUnitField = new TextField();
    private final TextField conversionFactorField = new TextField();
    private final TextField minOrderQtyField = new TextField();
    private final TextField leadTimeField = new TextField();
    private final CheckBox preferredCheck = new CheckBox("Preferred supplier for this product");
    private final TextArea notesArea = new TextArea();
    private final Label errorLabel = new Label();

    /**
     * Set by the OK filter after a successful save and read by the result converter; it stays null
     * until then, so Cancel or a failed save yields no result.
     */
    private SupplierProductPackaging savedResult;

    public SupplierPackagingFormDialog(Product product, SupplierProductPackaging existing) {
        this.product = product;
        this.existing = existing;
        this.isEdit = existing != null;

        setTitle(isEdit ? "Edit Supplier Packaging" : "Add Supplier Packaging");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(450);

        if (isEdit) {
            populateFromExisting();
        }

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // A failed validation or save keeps the dialog open so the inline
        // error stays visible.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? savedResult : null);

        // The filter runs before the dialog's own OK handling, so consuming the event stops the
        // dialog from closing. savedResult is assigned before the close goes ahead, which is why
        // the converter sees the saved entity.
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            // Reached only when every field parsed; trySave returns null on any failure and has
            // already written the message to errorLabel.
            savedResult = trySave();
            if (savedResult == null) {
                event.consume();
            }
        });
    }

    private GridPane buildForm() {
        // Every supplier is loaded, not only those already linked to this product. In edit mode
        // the box is disabled, so the supplier shown by populateFromExisting is the one sent on
        // save.
        supplierBox.setItems(FXCollections.observableArrayList(supplierService.findAll()));
        // The supplier of an existing packaging row can't be changed here.
        supplierBox.setDisable(isEdit);
        // Shows supplier names only; fromString returns null, and the box is never made editable
        // here, so typed text is never converted back.
        supplierBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(Supplier s) {
                return s == null ? "" : s.getName();
            }

            @Override
            public Supplier fromString(String s) {
                return null;
            }
        });
        supplierBox.setMaxWidth(Double.MAX_VALUE);

        purchaseUnitField.setPromptText("e.g. Roll, Carton");
        // The prompts hint that numeric fields accept arithmetic, since their text is passed
        // through ExpressionEvaluator.
        conversionFactorField.setPromptText("e.g. 90 or 1/90");
        minOrderQtyField.setPromptText("Optional (e.g. 10 or 5*2)");
        leadTimeField.setPromptText("Optional, in days (e.g. 7 or 14/2)");
        notesArea.setPrefRowCount(2);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setMinWidth(160);
        labelCol.setHgrow(Priority.NEVER);
        ColumnConstraints inputCol = new ColumnConstraints();
        inputCol.setHgrow(Priority.ALWAYS);
        inputCol.setFillWidth(true);
        grid.getColumnConstraints().addAll(labelCol, inputCol);

        int row = 0;
        grid.addRow(row++, label("Supplier*"), supplierBox);
        grid.addRow(row++, label("Supplier's product code"), supplierCodeField);
        grid.addRow(row++, label("Purchase unit*"), purchaseUnitField);
        grid.addRow(row++, label("= how many base units*"), conversionFactorField);
        grid.addRow(row++, label("Minimum order qty"), minOrderQtyField);
        grid.addRow(row++, label("Lead time (days)"), leadTimeField);
        // The checkbox and the error label start in column 0 and span both columns so they are not
        // squeezed into the fixed label column.
        grid.add(preferredCheck, 0, row++, 2, 1);
        grid.addRow(row++, label("Notes"), notesArea);
        grid.add(errorLabel, 0, row, 2, 1);

        for (Control c : List.of(supplierBox, supplierCodeField, purchaseUnitField, conversionFactorField,
                minOrderQtyField, leadTimeField, notesArea)) {
            GridPane.setHgrow(c, Priority.ALWAYS);
            c.setMaxWidth(Double.MAX_VALUE);
        }
        return grid;
    }

    private Label label(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        l.setAlignment(Pos.CENTER_RIGHT);
        // Setting the minimum width to the preferred width keeps label text from being cut off
        // when the dialog narrows.
        l.setMinWidth(javafx.scene.layout.Region.USE_PREF_SIZE);
        return l;
    }

    private void populateFromExisting() {
        supplierBox.setValue(existing.getSupplier());
        supplierCodeField.setText(existing.getSupplierProductCode());
        purchaseUnitField.setText(existing.getPurchaseUnitName());
        // stripTrailingZeros plus toPlainString shows a stored 90.0000 as "90" and avoids exponent
        // form, so 1E+2 becomes "100". A null value becomes empty text, which the optional checks
        // treat as not given.
        conversionFactorField.setText(
                existing.getConversionFactor() != null ? existing.getConversionFactor().stripTrailingZeros().toPlainString() : "");
        minOrderQtyField.setText(
                existing.getMinimumOrderQuantity() != null ? existing.getMinimumOrderQuantity().stripTrailingZeros().toPlainString() : "");
        leadTimeField.setText(existing.getLeadTimeDays() != null ? String.valueOf(existing.getLeadTimeDays()) : "");
        preferredCheck.setSelected(existing.isPreferred());
        notesArea.setText(existing.getNotes());
    }

    private boolean validate() {
        // The old message is cleared first. Checks run in form order and stop at the first
        // failure, so only one message is shown.
        errorLabel.setText("");

        if (supplierBox.getValue() == null) {
            errorLabel.setText("Select a supplier.");
            return false;
        }
        if (purchaseUnitField.getText() == null || purchaseUnitField.getText().isBlank()) {
            errorLabel.setText("Enter the purchase unit name (e.g. Roll).");
            return false;
        }

        try {
            BigDecimal factor = evaluateDecimal(conversionFactorField.getText(), "Conversion factor");
            // Zero and negative factors are rejected, so "0" fails here while a positive result
            // such as 90 passes.
            if (factor.compareTo(BigDecimal.ZERO) <= 0) {
                errorLabel.setText("Conversion factor must be greater than zero.");
                return false;
            }
        } catch (IllegalArgumentException e) {
            errorLabel.setText(e.getMessage());
            return false;
        }

        // Optional fields are parsed only when non-blank. Zero is allowed for the minimum order
        // quantity; only negatives fail.
        if (!minOrderQtyField.getText().isBlank()) {
            try {
                BigDecimal minQty = evaluateDecimal(minOrderQtyField.getText(), "Minimum order quantity");
                if (minQty.compareTo(BigDecimal.ZERO) < 0) {
                    errorLabel.setText("Minimum order quantity cannot be negative.");
                    return false;
                }
            } catch (IllegalArgumentException e) {
                errorLabel.setText(e.getMessage());
                return false;
            }
        }

        if (!leadTimeField.getText().isBlank()) {
            try {
                BigDecimal leadTime = evaluateDecimal(leadTimeField.getText(), "Lead time");
                if (leadTime.compareTo(BigDecimal.ZERO) < 0) {
                    errorLabel.setText("Lead time cannot be negative.");
                    return false;
                }
                // "7" has scale 0 and equals its int value, so it passes; "3.5" has scale 1 and
                // fails. Because any positive scale fails, a result that carries decimal places is
                // rejected even when its value is whole.
                if (leadTime.scale() > 0 || leadTime.compareTo(BigDecimal.valueOf(leadTime.intValue())) != 0) {
                    errorLabel.setText("Lead time must be a whole number of days.");
                    return false;
                }
            } catch (IllegalArgumentException e) {
                errorLabel.setText(e.getMessage());
                return false;
            }
        }
        return true;
    }

    private BigDecimal evaluateDecimal(String input, String fieldName) throws IllegalArgumentException {
        // Blank input is reported as empty under the field's name. Any exception from the
        // evaluator is rewrapped as IllegalArgumentException with the field name prefixed, so
        // callers catch one type and can show the message as is.
        if (input == null || input.isBlank()) throw new IllegalArgumentException(fieldName + " cannot be empty.");
        try {
            return ExpressionEvaluator.evaluate(input.trim());
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid " + fieldName + ": " + e.getMessage());
        }
    }

    private SupplierProductPackaging trySave() {
        try {
            // The text is parsed again rather than reusing validate's values. intValueExact throws
            // ArithmeticException if the lead time has a fractional part or overflows int, and
            // that exception is handled by the generic catch below.
            BigDecimal conversionFactor = evaluateDecimal(conversionFactorField.getText(), "Conversion factor");
            BigDecimal minOrderQty = minOrderQtyField.getText().isBlank() ? null
                    : evaluateDecimal(minOrderQtyField.getText(), "Minimum order quantity");
            Integer leadTimeDays = leadTimeField.getText().isBlank() ? null
                    : evaluateDecimal(leadTimeField.getText(), "Lead time").intValueExact();

            // Blank optional text is sent as null and other text is trimmed. The purchase unit is
            // only trimmed, because validate has already ensured it is not blank.
            SupplierPackagingService.PackagingDefinitionRequest def = new SupplierPackagingService.PackagingDefinitionRequest(
                    supplierBox.getValue().getId(),
                    emptyToNull(supplierCodeField.getText()),
                    purchaseUnitField.getText().trim(),
                    conversionFactor,
                    minOrderQty,
                    leadTimeDays,
                    preferredCheck.isSelected(),
                    emptyToNull(notesArea.getText())
            );

            // Editing updates by the existing row's id, while adding creates the row under this
            // product's id. The entity the service returns becomes the dialog result.
            return isEdit
                    ? supplierPackagingService.update(existing.getId(), def)
                    : supplierPackagingService.create(product.getId(), def);
        } catch (IllegalArgumentException e) {
            errorLabel.setText(e.getMessage());
            return null;
        } catch (Exception e) {
            // Any other failure, including errors thrown by the service, is also shown inline.
            // Returning null makes the OK filter keep the dialog open.
            errorLabel.setText(e.getMessage());
            return null;
        }
    }

    /**
     * Null or blank text becomes null; anything else is trimmed.
     */
    private String emptyToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }
}
