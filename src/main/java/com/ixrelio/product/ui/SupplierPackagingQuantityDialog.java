/*
 * Modal JavaFX form that collects a purchase unit, quantity and per-unit price for one product
 * from one supplier, and turns them into a purchase conversion result through the supplier
 * packaging service. The constructor makes sure a default packaging exists, loads the packaging
 * options, builds the form and installs an OK-button filter. That filter runs validate and then
 * tryResolve, and the dialog stays open unless both succeed. The resolved result is held in a
 * field that the result converter hands back only when OK closes the dialog, while every edit to
 * the unit, quantity or price re-runs updatePreview.
 */
package com.ixrelio.product.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.product.Product;
import com.ixrelio.product.SupplierPackagingService;
import com.ixrelio.product.SupplierProductPackaging;
import com.ixrelio.supplier.Supplier;

import java.math.BigDecimal;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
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
 * Asks for purchase quantity and unit price from a specific supplier.
 * Pre-fills price with the last recorded purchase price of the selected
 * packaging for this product+supplier combination.
 */
public class SupplierPackagingQuantityDialog extends Dialog<SupplierPackagingService.PurchaseConversionResult> {

    /**
     * Fetched from the Spring context as the dialog is built, so the context must already be
     * running before construction.
     */
    private final SupplierPackagingService supplierPackagingService =
            SpringContextHolder.getBean(SupplierPackagingService.class);

    private final ComboBox<SupplierProductPackaging> packagingBox = new ComboBox<>();
    private final TextField quantityField = new TextField("1");
    private final TextField priceField    = new TextField();
    private final Label costPreviewLabel  = new Label();
    private final Label errorLabel        = new Label();

    /**
     * Set only by the OK filter and stays null until a resolve succeeds; the result converter
     * returns it as the dialog's value.
     */
    private SupplierPackagingService.PurchaseConversionResult resolvedResult;

    public SupplierPackagingQuantityDialog(Product product, Supplier supplier) {
        setTitle("Purchase " + product.getName() + " from " + supplier.getName());
        initModality(Modality.APPLICATION_MODAL);

        // Ensure at least one packaging option exists for this product+supplier
        supplierPackagingService.findOrCreateDefaultPackaging(product, supplier);
        // Loaded after the default-packaging call so the list has at least one entry, because
        // buildForm reads element 0 and would fail on an empty list.
        List<SupplierProductPackaging> options =
                supplierPackagingService.packagingForProductAndSupplier(product.getId(), supplier.getId());

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm(options));
        getDialogPane().setPrefWidth(380);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Cancel or closing the window yields null, so showAndWait gives an empty Optional; OK
        // yields whatever the filter stored.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? resolvedResult : null);

        // Validate and try conversion before allowing OK to close the dialog
        javafx.scene.control.Button okButton =
                (javafx.scene.control.Button) getDialogPane().lookupButton(ButtonType.OK);
        // An event filter runs before the dialog's own close handling, so consuming the ACTION
        // event keeps the dialog open with the error label showing.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            // On failure tryResolve has already written the service's message to the error label
            // and returns null.
            resolvedResult = tryResolve();
            if (resolvedResult == null) {
                event.consume();
            }
        });
    }

    /**
     * Fills the packaging box, preselects the first option, wires the listeners and lays out three
     * input rows, followed by the preview and error labels spanning both columns.
     */
    private GridPane buildForm(List<SupplierProductPackaging> options) {
        packagingBox.setItems(FXCollections.observableArrayList(options));
        // The value is set before the change listener is added, so the price pre-fill for this
        // first option has to be done separately below.
        packagingBox.setValue(options.get(0));
        packagingBox.setMaxWidth(Double.MAX_VALUE);
        packagingBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(SupplierProductPackaging p) {
                if (p == null) return "";
                // A packaging with unit name Box and factor 24.000 shows as "Box  (1 = 24 base
                // units)" because stripTrailingZeros drops the trailing zeros.
                return p.getPurchaseUnitName()
                        + "  (1 = "
                        + p.getConversionFactor().stripTrailingZeros().toPlainString()
                        + " base units)";
            }
            // The box is not made editable, so no typed text is ever turned back into a packaging.
            @Override public SupplierProductPackaging fromString(String s) { return null; }
        });

        // Pre-fill price from last known purchase price for this packaging
        if (options.get(0).getLastPurchasePrice() != null) {
            priceField.setText(options.get(0).getLastPurchasePrice().toPlainString());
        }

        // Switching packaging replaces the price with that packaging's last purchase price when
        // one is recorded; otherwise the price already typed is kept.
        packagingBox.valueProperty().addListener((obs, old, val) -> {
            if (val != null && val.getLastPurchasePrice() != null) {
                priceField.setText(val.getLastPurchasePrice().toPlainString());
            }
            updatePreview();
        });

        quantityField.setPromptText("Quantity");
        priceField.setPromptText("Price per unit from this supplier");
        quantityField.textProperty().addListener((obs, old, val) -> updatePreview());
        priceField.textProperty().addListener((obs, old, val) -> updatePreview());

        costPreviewLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        grid.addRow(0, new Label("Purchase unit"), packagingBox);
        grid.addRow(1, new Label("Quantity"), quantityField);
        grid.addRow(2, new Label("Price per unit"), priceField);
        grid.add(costPreviewLabel, 0, 3, 2, 1);
        grid.add(errorLabel, 0, 4, 2, 1);

        GridPane.setHgrow(packagingBox, Priority.ALWAYS);
        GridPane.setHgrow(quantityField, Priority.ALWAYS);
        GridPane.setHgrow(priceField, Priority.ALWAYS);

        // Runs once so the preview reflects the default quantity 1 and any pre-filled price before
        // the dialog is shown.
        updatePreview();
        return grid;
    }

    /**
     * Recomputes the grey preview from the current fields: quantity 2 of a packaging with factor
     * 12 gives "= 24 base units", followed by the cost per base unit when costPerBaseUnit returns
     * a value. An empty or unparsable field, or a missing selection, falls into the catch and
     * clears the label so no stale value remains.
     */
    private void updatePreview() {
        try {
            SupplierProductPackaging packaging = packagingBox.getValue();
            BigDecimal qty   = new BigDecimal(quantityField.getText().trim());
            BigDecimal price = new BigDecimal(priceField.getText().trim());

            BigDecimal baseQty        = qty.multiply(packaging.getConversionFactor());
            BigDecimal costPerBase    = packaging.costPerBaseUnit(price);

            costPreviewLabel.setText("= "
                    + baseQty.stripTrailingZeros().toPlainString() + " base units"
                    + (costPerBase != null
                            ? ", UGX " + String.format("%,.2f", costPerBase) + " per base unit"
                            : ""));
        } catch (Exception ignored) {
            costPreviewLabel.setText("");
        }
    }

    /**
     * Checks the inputs in order and reports only the first problem, clearing the previous error
     * first. Quantity must be strictly positive, while a price of zero is accepted.
     */
    private boolean validate() {
        errorLabel.setText("");
        if (packagingBox.getValue() == null) {
            errorLabel.setText("Select a purchase unit.");
            return false;
        }
        try {
            BigDecimal qty = new BigDecimal(quantityField.getText().trim());
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                errorLabel.setText("Quantity must be greater than zero.");
                return false;
            }
        } catch (Exception e) {
            errorLabel.setText("Enter a valid quantity.");
            return false;
        }
        try {
            BigDecimal price = new BigDecimal(priceField.getText().trim());
            if (price.compareTo(BigDecimal.ZERO) < 0) {
                errorLabel.setText("Price cannot be negative.");
                return false;
            }
        } catch (Exception e) {
            errorLabel.setText("Enter a valid price.");
            return false;
        }
        return true;
    }

    /**
     * Re-parses the fields that validate has just checked and passes the selected packaging's id
     * to the service. Any exception becomes the error text and a null return, which keeps the
     * dialog open.
     */
    private SupplierPackagingService.PurchaseConversionResult tryResolve() {
        try {
            BigDecimal qty   = new BigDecimal(quantityField.getText().trim());
            BigDecimal price = new BigDecimal(priceField.getText().trim());
            return supplierPackagingService.resolveForPurchase(
                    packagingBox.getValue().getId(), qty, price);
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return null;
        }
    }
}
