/*
 * Modal JavaFX form that asks for a unit and a quantity of one product, for either a sale or a
 * purchase, and returns the unit conversion service's result. The private constructor is reached
 * only through forSale and forPurchase. The flag it stores decides which unit options are loaded,
 * how prices are previewed and which service method does the final conversion. Changes to the unit
 * or quantity re-run updateInfo for a live preview, and the OK-button filter runs validate and
 * then tryConvert, keeping the dialog open unless both succeed.
 */
package com.ixrelio.product.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductUnit;
import com.ixrelio.product.UnitConversionService;

import java.math.BigDecimal;
import java.math.RoundingMode;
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

/**
 * Modal dialog to capture unit selection + quantity.
 *
 * <p>Usage (sales):
 * <pre>
 *   UnitQuantityDialog dialog = UnitQuantityDialog.forSale(product);
 *   Optional&lt;ConversionResult&gt; result = dialog.showAndWait();
 * </pre>
 *
 * <p>Usage (purchase):
 * <pre>
 *   UnitQuantityDialog dialog = UnitQuantityDialog.forPurchase(product);
 *   Optional&lt;ConversionResult&gt; result = dialog.showAndWait();
 * </pre>
 */
public class UnitQuantityDialog extends Dialog<UnitConversionService.ConversionResult> {

    private final Product product;
    private final ComboBox<UnitConversionService.UnitOption> unitBox = new ComboBox<>();
    private final TextField quantityField = new TextField();
    private final Label errorLabel = new Label();
    private final Label conversionInfo = new Label();
    private final Label priceInfo = new Label();
    /**
     * Fixed at construction: true selects purchase units, the buying-price preview and
     * resolveForPurchase, and false selects their sales counterparts.
     */
    private final boolean forPurchase;

    /**
     * Null until tryConvert succeeds inside the OK filter; the result converter returns it only
     * for OK.
     */
    private UnitConversionService.ConversionResult result;

    private UnitQuantityDialog(Product product, boolean forPurchase) {
        this.product = product;
        this.forPurchase = forPurchase;

        setTitle((forPurchase ? "Purchase" : "Sale") + " Quantity for " + product.getName());
        initModality(Modality.APPLICATION_MODAL);

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(420);
        getDialogPane().setPrefHeight(320);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);
        conversionInfo.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");
        priceInfo.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");

        // Any button other than OK yields null, so Cancel gives an empty Optional from
        // showAndWait.
        setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) return result;
            return null;
        });

        // Wire OK button to attempt conversion before letting dialog close
        javafx.scene.control.Button okButton = (javafx.scene.control.Button) getDialogPane().lookupButton(ButtonType.OK);
        // Consuming ACTION in a filter stops the dialog from closing, so a failed validation or
        // conversion keeps the form open with its error showing.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            // Build the ConversionResult
            result = tryConvert();
            if (result == null) {
                event.consume();
            }
        });
    }

    public static UnitQuantityDialog forSale(Product product) {
        return new UnitQuantityDialog(product, false);
    }

    public static UnitQuantityDialog forPurchase(Product product) {
        return new UnitQuantityDialog(product, true);
    }

    /**
     * Loads the unit options for the current mode and shows each with its factor against the
     * product's unit of measure. It preselects the first option and lays out the unit and quantity
     * rows, followed by the conversion, price and error lines.
     */
    private GridPane buildForm() {
        // Load unit options
        List<UnitConversionService.UnitOption> options;
        if (forPurchase) {
            options = unitConversionService().purchaseUnitOptions(product);
        } else {
            options = unitConversionService().salesUnitOptions(product);
        }

        unitBox.setItems(FXCollections.observableArrayList(options));
        unitBox.setPromptText("Select unit");
        unitBox.setMaxWidth(Double.MAX_VALUE);
        unitBox.setConverter(new javafx.util.StringConverter<>() {
            @Override
            public String toString(UnitConversionService.UnitOption u) {
                if (u == null) return "";
                String label = u.unitName();
                // The base unit gets no factor suffix. A Carton option with factor 12 on a product
                // measured in pieces shows "Carton (1 = 12 pieces)", and "unit" stands in when the
                // product has no unit of measure.
                if (!u.isBase()) {
                    String baseUnit = product.getUnitOfMeasure() != null ? product.getUnitOfMeasure() : "unit";
                    label += " (1 = " + u.conversionFactor().stripTrailingZeros().toPlainString() + " " + baseUnit + ")";
                }
                return label;
            }
            // The box is not made editable, so no typed text is ever converted back into an
            // option.
            @Override public UnitConversionService.UnitOption fromString(String s) { return null; }
        });

        // Default to the first unit in the list
        if (!unitBox.getItems().isEmpty()) {
            unitBox.setValue(unitBox.getItems().get(0));
        }

        // Added after the default value is set, so the initial preview comes from the explicit
        // updateInfo call at the end of buildForm.
        unitBox.valueProperty().addListener((obs, old, val) -> updateInfo());

        quantityField.setPromptText("Enter quantity");
        quantityField.setText("1");
        quantityField.textProperty().addListener((obs, old, val) -> updateInfo());

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        grid.addRow(0, new Label("Unit"), unitBox);
        grid.addRow(1, new Label("Quantity"), quantityField);
        grid.add(conversionInfo, 0, 2, 2, 1);
        grid.add(priceInfo, 0, 3, 2, 1);
        grid.add(errorLabel, 0, 4, 2, 1);

        GridPane.setHgrow(unitBox, Priority.ALWAYS);
        GridPane.setHgrow(quantityField, Priority.ALWAYS);

        // Initial info
        updateInfo();

        return grid;
    }

    /**
     * Builds the two preview lines from the current unit and quantity, blanking both when no unit
     * is selected or the quantity is empty, unparsable or not above zero. The conversion line is
     * the quantity times the unit's factor, so 25 of a factor-12 unit gives "= 300 pieces".
     */
    private void updateInfo() {
        UnitConversionService.UnitOption unit = unitBox.getValue();
        if (unit == null) {
            conversionInfo.setText("");
            priceInfo.setText("");
            return;
        }

        try {
            String qtyText = quantityField.getText().trim();
            if (qtyText.isEmpty()) {
                conversionInfo.setText("");
                priceInfo.setText("");
                return;
            }
            BigDecimal qty = new BigDecimal(qtyText);
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                conversionInfo.setText("");
                priceInfo.setText("");
                return;
            }

            BigDecimal baseQty = qty.multiply(unit.conversionFactor());
            String baseUnitName = product.getUnitOfMeasure() != null ? product.getUnitOfMeasure() : "unit";

            // Show conversion, e.g. "= 300 pieces"
            conversionInfo.setText("= " + baseQty.stripTrailingZeros().toPlainString() + " " + baseUnitName);

            // Show unit price
            if (forPurchase) {
                // Purchase cost is always figured per base unit from the product's buying price,
                // so 300 pieces at 50 give a total of 15,000.
                BigDecimal totalCost = product.getBuyingPrice().multiply(baseQty);
                priceInfo.setText("Cost: UGX " + String.format("%,.2f", product.getBuyingPrice())
                                  + " per " + baseUnitName + "  |  Total: UGX " + String.format("%,.2f", totalCost));
            } else {
                // Starts from the product's selling price for one chosen unit (selling price x
                // conversion factor), which is replaced by the matching product unit's override
                // selling price when the option is not the base unit and an override is set.
                BigDecimal unitPrice = product.getSellingPrice().multiply(unit.conversionFactor());
                // Use override price if available
                if (!unit.isBase() && unit.productUnitId() != null) {
                    // A one-element array lets the lambda below assign the override, since a
                    // lambda cannot reassign the local unitPrice.
                    final BigDecimal[] pu = {unitPrice};
                    // Reads all units of the product through the service on every edit to find the
                    // one whose id matches the selected option.
                    List<ProductUnit> units = unitConversionService().allUnitsFor(product.getId());
                    units.stream()
                         .filter(u -> u.getId().equals(unit.productUnitId()) && u.getOverrideSellingPrice() != null)
                         .findFirst()
                         .ifPresent(u -> pu[0] = u.getOverrideSellingPrice());
                    unitPrice = pu[0];
                }
                // The total multiplies the per-unit price by the quantity as entered, not by the
                // base quantity, so 2 at 600 give 1,200.
                BigDecimal totalPrice = unitPrice.multiply(qty);
                BigDecimal pricePerBase = unitPrice.divide(unit.conversionFactor(), 4, RoundingMode.HALF_UP);
                priceInfo.setText("Price: UGX " + String.format("%,.2f", unitPrice) + " per " + unit.unitName()
                                  + "  |  Total: UGX " + String.format("%,.2f", totalPrice));
            }

        } catch (NumberFormatException e) {
            // Only NumberFormatException is caught here; empty and non-positive quantities are
            // already handled by the early returns above.
            conversionInfo.setText("");
            priceInfo.setText("");
        }
    }

    /**
     * Reports the first failing check, in this order: no unit, empty quantity, unparsable
     * quantity, or a quantity not above zero. Any earlier error is cleared first.
     */
    private boolean validate() {
        errorLabel.setText("");

        if (unitBox.getValue() == null) {
            errorLabel.setText("Please select a unit.");
            return false;
        }

        try {
            String qtyText = quantityField.getText().trim();
            if (qtyText.isEmpty()) {
                errorLabel.setText("Please enter a quantity.");
                return false;
            }
            BigDecimal qty = new BigDecimal(qtyText);
            if (qty.compareTo(BigDecimal.ZERO) <= 0) {
                errorLabel.setText("Quantity must be greater than zero.");
                return false;
            }
        } catch (NumberFormatException e) {
            errorLabel.setText("Please enter a valid number.");
            return false;
        }

        return true;
    }

    /**
     * Passes the option's product unit id and the quantity to the resolve method for the current
     * mode. Any exception's message becomes the error text, and null is returned so the dialog
     * stays open.
     */
    private UnitConversionService.ConversionResult tryConvert() {
        try {
            UnitConversionService.UnitOption unit = unitBox.getValue();
            BigDecimal qty = new BigDecimal(quantityField.getText().trim());

            if (forPurchase) {
                return unitConversionService().resolveForPurchase(product, unit.productUnitId(), qty);
            } else {
                return unitConversionService().resolveForSale(product, unit.productUnitId(), qty);
            }
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return null;
        }
    }

    /**
     * Looks the service up in the Spring context on every call instead of keeping it in a field.
     */
    private UnitConversionService unitConversionService() {
        return SpringContextHolder.getBean(UnitConversionService.class);
    }
}
