/*
 * Shows a modal form for one product, then records a manual stock increase or decrease through
 * InventoryAdjustmentService. The form offers a movement type, a direction, a quantity and
 * optional notes. An event filter on the OK button runs validate() and then trySave(), and
 * consumes the click so the dialog stays open if either fails. Only a successful save sets
 * savedResult to true, which the result converter returns. Errors from validation or the service
 * appear in errorLabel, which every validate() call clears first.
 */
package com.ixrelio.inventory.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.inventory.AdjustmentReason;
import com.ixrelio.inventory.InventoryAdjustmentService;
import com.ixrelio.inventory.StockMovement;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.security.SessionContext;

import java.math.BigDecimal;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Modality;

public class AdjustStockDialog extends Dialog<Boolean> {

    /**
     * Each dialog instance looks up its services from SpringContextHolder once, when its fields
     * are initialised.
     */
    private final ProductService productService = SpringContextHolder.getBean(ProductService.class);
    private final InventoryAdjustmentService inventoryAdjustmentService =
            SpringContextHolder.getBean(InventoryAdjustmentService.class);
    private final SessionContext sessionContext = SpringContextHolder.getBean(SessionContext.class);

    private final Product product;

    /**
     * Only ADJUSTMENT, DAMAGED and RETURN are offered here, and ADJUSTMENT is preselected in
     * buildForm(), so the value is normally non-null when trySave() reads it.
     */
    private final ComboBox<StockMovement.MovementType> typeBox = new ComboBox<>();
    private final ToggleGroup directionGroup = new ToggleGroup();
    private final RadioButton increaseRadio = new RadioButton("Increase stock");
    private final RadioButton decreaseRadio = new RadioButton("Decrease stock");
    private final TextField quantityField = new TextField();
    private final TextArea notesArea = new TextArea();
    private final Label errorLabel = new Label();
    // Set by the OK button's event filter from trySave() once validation passes.
    // Read by the result converter to return the Boolean value to showAndWait().
    private Boolean savedResult;

    public AdjustStockDialog(Product product) {
        this.product = product;
        setTitle("Adjust Stock — " + product.getName());
        initModality(Modality.APPLICATION_MODAL);

        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(500);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // OK reaches this converter only when the filter did not consume the click, which needs
        // savedResult to be true. Any other button yields false.
        setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                return savedResult.booleanValue();   // true only if trySave() succeeded
            }
            return false;             // cancelled
        });

        // The event filter runs BEFORE the dialog processes the button click, so
        // consume() keeps the dialog open when validation or saving fails.
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            // trySave() runs only after validate() has passed, so its own quantity parse always
            // receives text that validate() accepted.
            savedResult = trySave();
            if (savedResult == null || !savedResult) {
                event.consume();
            }
        });
    }

    /**
     * Builds a two-column grid with a fixed-width label column and a growing field column. The
     * current-stock line and the error label each span both columns, in the first and last rows.
     */
    private GridPane buildForm() {
        typeBox.setItems(FXCollections.observableArrayList(
                StockMovement.MovementType.ADJUSTMENT,
                StockMovement.MovementType.DAMAGED,
                StockMovement.MovementType.RETURN));
        typeBox.setValue(StockMovement.MovementType.ADJUSTMENT);
        typeBox.setMaxWidth(Double.MAX_VALUE);

        increaseRadio.setToggleGroup(directionGroup);
        decreaseRadio.setToggleGroup(directionGroup);
        // Increase is the default, so a quantity entered without touching the radios adds stock.
        increaseRadio.setSelected(true);

        HBox directionRow = new HBox(16, increaseRadio, decreaseRadio);

        quantityField.setPromptText("Quantity (decimals allowed, e.g. 0.45)");

        notesArea.setPromptText("Reason / notes (optional)");
        notesArea.setPrefRowCount(3);

        Label currentStock = new Label("Currently in stock: " + plain(product.getQuantityOnHand()));
        currentStock.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        ColumnConstraints col1 = new ColumnConstraints();
        col1.setMinWidth(100);
        col1.setHgrow(Priority.NEVER);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(col1, col2);

        int row = 0;
        grid.add(currentStock, 0, row++, 2, 1);
        grid.addRow(row++, mutedLabel("Reason"), typeBox);
        grid.addRow(row++, mutedLabel("Direction"), directionRow);
        grid.addRow(row++, mutedLabel("Quantity"), quantityField);
        grid.addRow(row++, mutedLabel("Notes"), notesArea);
        grid.add(errorLabel, 0, row, 2, 1);

        GridPane.setHgrow(typeBox, Priority.ALWAYS);
        GridPane.setHgrow(quantityField, Priority.ALWAYS);
        GridPane.setHgrow(notesArea, Priority.ALWAYS);
        return grid;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        return l;
    }

    /**
     * Checks run in order and stop at the first failure: blank text, then an unparseable number,
     * then a value of zero or less, then a decrease larger than the stock on hand.
     */
    private boolean validate() {
        errorLabel.setText("");
        String qtyText = quantityField.getText();
        if (qtyText == null || qtyText.isBlank()) {
            errorLabel.setText("Enter a quantity.");
            return false;
        }
        BigDecimal qty;
        try {
            // The text is trimmed before parsing, so " 0.45 " is accepted; "abc" or "1,5" throws
            // NumberFormatException and shows the number error.
            qty = new BigDecimal(qtyText.trim());
        } catch (NumberFormatException e) {
            errorLabel.setText("Quantity must be a valid number.");
            return false;
        }
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            errorLabel.setText("Quantity must be greater than zero.");
            return false;
        }
        // With 3 on hand, a decrease of 5 is rejected, while a decrease of exactly 3 passes
        // because only a result greater than zero fails.
        if (decreaseRadio.isSelected() && qty.compareTo(product.getQuantityOnHand()) > 0) {
            errorLabel.setText("Cannot decrease by more than the current stock ("
                    + plain(product.getQuantityOnHand()) + ").");
            return false;
        }
        return true;
    }

    /**
     * Returns true if the adjustment was saved, or false if an error was caught
     * (the error message is shown in the dialog). The caller uses the return value
     * to decide whether to let the dialog close or consume the close event.
     */
    private Boolean trySave() {
        BigDecimal qty = new BigDecimal(quantityField.getText().trim());
        // The service receives a signed amount: a decrease of 0.45 becomes -0.45, while an
        // increase is passed unchanged.
        BigDecimal delta = decreaseRadio.isSelected() ? qty.negate() : qty;
        try {
            AdjustmentReason reason = mapToReason(typeBox.getValue());
            // With no current user, the adjustment is recorded with a null user id rather than
            // failing.
            Long userId = (sessionContext.getCurrentUser() != null)
                    ? sessionContext.getCurrentUser().getId() : null;
            // The type name is always recorded first. For example, DAMAGED with notes " broken
            // seal " gives "Adjustment type: DAMAGED - broken seal"; blank notes give only
            // "Adjustment type: DAMAGED".
            String fullNotes = "Adjustment type: " + typeBox.getValue().name()
                    + (notesArea.getText() != null && !notesArea.getText().isBlank()
                    ? " - " + notesArea.getText().trim() : "");
            inventoryAdjustmentService.createAdjustment(
                    product.getId(),
                    delta,
                    reason,
                    null,
                    fullNotes,
                    userId
            );
            return true;
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return false;
        }
    }

    /**
     * A null type and any unlisted type fall back to DATA_CORRECTION, the same reason that
     * ADJUSTMENT maps to.
     */
    private AdjustmentReason mapToReason(StockMovement.MovementType type) {
        if (type == null) return AdjustmentReason.DATA_CORRECTION;
        return switch (type) {
            case ADJUSTMENT -> AdjustmentReason.DATA_CORRECTION;
            case DAMAGED -> AdjustmentReason.DAMAGED_ITEMS;
            case RETURN -> AdjustmentReason.SUPPLIER_SHORTAGE;
            default -> AdjustmentReason.DATA_CORRECTION;
        };
    }

    /**
     * Drops trailing zeros without switching to exponent form: 2.500 shows as "2.5", and 100
     * (which stripTrailingZeros makes 1E+2) still prints "100". A null value shows "0".
     */
    private String plain(BigDecimal value) {
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }
}
