/*
 * Modal dialog that lets the user choose an active bundle and a quantity, then asks BundleService
 * to expand the bundle into sale lines and hands them back with the bundle id and quantity. The OK
 * button's action filter runs validate and then tryExpand while the dialog is still open. If
 * either fails, a message goes into errorLabel and the event is consumed, so the user can correct
 * the input. Only a successful expansion is stored in resolvedResult, which the result converter
 * returns on OK; Cancel yields null.
 */
package com.ixrelio.sales.ui;

import com.ixrelio.bundle.BundleService;
import com.ixrelio.bundle.ProductBundle;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.util.ExpressionEvaluator;

import java.math.BigDecimal;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;
import javafx.util.StringConverter;

/**
 * Lets the cashier pick a named {@link ProductBundle} and a quantity. On success, the
 * {@link BundleService.BundleSaleLine expanded components} are returned as a {@link Result}.
 * The dialog's result is null if cancelled.
 */
public class BundlePickerDialog extends Dialog<BundlePickerDialog.Result> {

    /**
     * Immutable result holding the selected bundle's id, the whole-number quantity, and the
     * component lines BundleService produced for that quantity.
     */
    public record Result(Long bundleId, int quantity, List<BundleService.BundleSaleLine> lines) {}

    /**
     * Looked up from the Spring context when the dialog is constructed, so the context must
     * already be running; used both to list and price bundles and to expand them.
     */
    private final BundleService bundleService = SpringContextHolder.getBean(BundleService.class);

    private final ComboBox<ProductBundle> bundleBox = new ComboBox<>();
    /**
     * Starts at "1"; the text is evaluated with ExpressionEvaluator and must come out as a
     * positive whole number.
     */
    private final TextField quantityField = new TextField("1");
    private final Label errorLabel = new Label();

    private Result resolvedResult;   // captured at OK-click time and handed out by the result converter

    public BundlePickerDialog() {
        setTitle("Add Bundle to Sale");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(380);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Returns whatever the filter stored. Because the filter consumes the event whenever
        // resolvedResult is null, OK only closes the dialog with a non-null value.
        setResultConverter(buttonType ->
                buttonType == ButtonType.OK ? resolvedResult : null);

        // Validate/expand BEFORE closing. addEventFilter fires before setResultConverter,
        // so consuming the event here keeps the dialog open.
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // The cheap input checks in validate run first, so tryExpand is only reached once a bundle
        // is chosen and the quantity is a positive int.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            resolvedResult = tryExpand();
            if (resolvedResult == null) {
                event.consume();
            }
        });
    }

    private GridPane buildForm() {
        // findActive is called once while the form is built, so the list does not change while the
        // dialog is open.
        bundleBox.setItems(FXCollections.observableArrayList(bundleService.findActive()));
        bundleBox.setPromptText("Select a bundle");
        bundleBox.setMaxWidth(Double.MAX_VALUE);
        // Each bundle is shown as its name plus the service's effective selling price, with
        // grouping and no decimals, so 45000 shows as "45,000". fromString returns null because
        // the combo box is never made editable and never parses typed text.
        bundleBox.setConverter(new StringConverter<ProductBundle>() {
            @Override
            public String toString(ProductBundle b) {
                return b == null ? "" : b.getName()
                        + "  (UGX " + String.format("%,.0f", bundleService.effectiveSellingPrice(b)) + ")";
            }

            @Override
            public ProductBundle fromString(String s) {
                return null;
            }
        });

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        grid.addRow(0, new Label("Bundle"), bundleBox);
        grid.addRow(1, new Label("Quantity"), quantityField);
        // The error label spans both columns of row 2, so long messages wrap across the full
        // width.
        grid.add(errorLabel, 0, 2, 2, 1);

        GridPane.setHgrow(bundleBox, Priority.ALWAYS);
        GridPane.setHgrow(quantityField, Priority.ALWAYS);
        return grid;
    }

    /** Returns false and populates errorLabel if inputs are not fully valid. Does NOT open a second dialog. */
    private boolean validate() {
        // Clears the previous message so a stale error never stays next to corrected input.
        errorLabel.setText("");
        if (bundleBox.getValue() == null) {
            errorLabel.setText("Select a bundle.");
            return false;
        }
        try {
            BigDecimal qty = ExpressionEvaluator.evaluate(quantityField.getText().trim());
            // intValueExact throws for a fractional value such as 2.5 or one outside the int
            // range, and the catch below turns that into an "Invalid quantity" message.
            int intQty = qty.intValueExact();
            // Zero and negative values, such as 0 or -3, parse fine but are rejected here with
            // their own message.
            if (intQty <= 0) {
                errorLabel.setText("Quantity must be greater than zero.");
                return false;
            }
            return true;
        } catch (Exception ex) {
            errorLabel.setText("Invalid quantity: " + ex.getMessage());
            return false;
        }
    }

    /** Performs the actual bundle expansion. Returns null + sets errorLabel on failure. */
    private Result tryExpand() {
        try {
            // Runs only after validate has passed, so the bundle value is non-null here and the
            // quantity re-parses to the same positive int.
            Long bundleId = bundleBox.getValue().getId();
            BigDecimal qtyBd = ExpressionEvaluator.evaluate(quantityField.getText().trim());
            int quantity = qtyBd.intValueExact();
            // Any exception thrown by expandForSale is caught below. Its message is shown and null
            // is returned, which keeps the dialog open.
            List<BundleService.BundleSaleLine> lines = bundleService.expandForSale(bundleId, quantity);
            return new Result(bundleId, quantity, lines);
        } catch (Exception ex) {
            errorLabel.setText(ex.getMessage());
            return null;
        }
    }
}
