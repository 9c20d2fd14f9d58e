/*
 * Builds the screen for recording a purchase from a supplier: a product picker on the left feeds a
 * cart table in the centre, and a checkout panel below the cart submits everything through
 * PurchaseService. Clicking a product runs addToCart, which opens either a supplier packaging
 * dialog or a unit quantity dialog, then merges the result into a cart line with the same product
 * and unit or appends a new line. The observable cart list is the state everything shares:
 * dialogs, table edits, the +/- buttons and the remove buttons all change it and then call
 * recalcTotals to redraw the total and balance labels. Completing a purchase validates the form,
 * turns each line into a PurchaseLineRequest, submits it, shows a summary, resets the form and
 * fires the completion callback.
 */
package com.ixrelio.purchase.ui;

import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.core.util.ExpressionEvaluator;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.product.SupplierPackagingService;
import com.ixrelio.product.UnitConversionService;
import com.ixrelio.product.ui.ProductCard;
import com.ixrelio.product.ui.SupplierPackagingQuantityDialog;
import com.ixrelio.product.ui.UnitQuantityDialog;
import com.ixrelio.purchase.Purchase;
import com.ixrelio.purchase.PurchaseService;
import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.StringConverter;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class NewPurchaseView extends BorderPane {

    /**
     * Services are looked up once, when the field initialisers run, so every later handler in the
     * view reuses the same instances.
     */
    private final ProductService productService = SpringContextHolder.getBean(ProductService.class);
    private final SupplierService supplierService = SpringContextHolder.getBean(SupplierService.class);
    private final PurchaseService purchaseService = SpringContextHolder.getBean(PurchaseService.class);
    private final SupplierPackagingService supplierPackagingService = SpringContextHolder.getBean(SupplierPackagingService.class);
    private final UnitConversionService unitConversionService = SpringContextHolder.getBean(UnitConversionService.class);

    /**
     * The cart list is the table's item list (setItems at the end of buildCartTable), so adding or
     * removing lines updates the rows by itself, while changing a line's fields in place needs
     * cartTable.refresh().
     */
    private final ObservableList<PurchaseCartLine> cart = FXCollections.observableArrayList();
    private final TableView<PurchaseCartLine> cartTable = new TableView<>();
    /**
     * Holds the latest search results; the grid view is rebuilt from the same result list, so both
     * picker modes always show the same products.
     */
    private final ListView<Product> suggestionsList = new ListView<>();

    // Product picker - shared search field, list/grid toggle
    private final FlowPane productGrid = new FlowPane();
    /**
     * Children are added in a fixed order, the list at index 0 and the grid scroll pane at index
     * 1, and switchPickerView looks the grid up by that index.
     */
    private final StackPane pickerSwitcher = new StackPane();
    private final TextField productSearchField = new TextField();
    private final Button decreaseQtyButton = new Button("", new FontIcon(Feather.MINUS));
    private final Button increaseQtyButton = new Button("", new FontIcon(Feather.PLUS));
    private boolean pickerGridMode = false;

    private final ComboBox<Supplier> supplierBox = new ComboBox<>();
    private final TextField invoiceField = new TextField();
    private final TextField amountPaidField = new TextField();
    private final ComboBox<CashBankTransaction.AccountType> paymentChannelBox = new ComboBox<>();
    private final CheckBox updatePricesCheck = new CheckBox("Update product buying prices to match this purchase");
    private final TextArea notesArea = new TextArea();
    private final Label subtotalValue = new Label();
    private final Label balanceValue = new Label();
    private final Label errorLabel = new Label();

    /**
     * Starts as a no-op so completePurchase can call accept(null) without a null check when no
     * callback was registered.
     */
    private Consumer<Void> onPurchaseCompleted = v -> {};

    /**
     * The left picker is built first, then the centre cart and checkout; both builders fill fields
     * that were already created by the field initialisers.
     */
    public NewPurchaseView() {
        setPadding(new Insets(20));
        setLeft(buildProductPicker());
        setCenter(buildCartAndCheckout());
        // getCenter() returns the node set on the line above, so the left margin only separates
        // the cart panel from the picker.
        BorderPane.setMargin(getCenter(), new Insets(0, 0, 0, 20));
    }

    /**
     * Wraps the Runnable in the Consumer field and replaces any earlier callback; it runs only
     * after a purchase is saved and the form has been reset.
     */
    public void setOnPurchaseCompleted(Runnable callback) {
        this.onPurchaseCompleted = v -> callback.run();
    }

    // Product Picker

    private VBox buildProductPicker() {
        Label title = new Label("Find Product");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));

        productSearchField.setPromptText("Search by name or code...");
        // Every text change queries the service again and rebuilds both the list and the grid, so
        // the two picker modes never drift apart.
        productSearchField.textProperty().addListener((obs, old, val) -> refreshSuggestions(val));
        HBox.setHgrow(productSearchField, Priority.ALWAYS);

        ToggleButton listToggle = new ToggleButton("", new FontIcon(Feather.LIST));
        ToggleButton gridToggle = new ToggleButton("", new FontIcon(Feather.GRID));
        ToggleGroup pickerToggleGroup = new ToggleGroup();
        listToggle.setToggleGroup(pickerToggleGroup);
        gridToggle.setToggleGroup(pickerToggleGroup);
        // The list toggle starts selected to match the switchPickerView(false) call made after the
        // switcher is filled.
        listToggle.setSelected(true);
        listToggle.setStyle(UiTheme.secondaryButtonStyle());
        gridToggle.setStyle(UiTheme.secondaryButtonStyle());
        listToggle.setOnAction(e -> switchPickerView(false));
        gridToggle.setOnAction(e -> switchPickerView(true));

        HBox searchRow = new HBox(6, productSearchField, listToggle, gridToggle);
        searchRow.setAlignment(Pos.CENTER_LEFT);

        suggestionsList.setPrefWidth(300);
        suggestionsList.setPrefHeight(480);
        // Cells are reused while scrolling, so the empty branch must clear both graphic and text
        // or a recycled cell would keep showing an earlier product.
        suggestionsList.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(Product product, boolean empty) {
                super.updateItem(product, empty);
                if (empty || product == null) {
                    setGraphic(null);
                    setText(null);
                    return;
                }
                Label name = new Label(product.getName());
                name.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 13));
                String baseUnit = product.getUnitOfMeasure() != null ? product.getUnitOfMeasure() : "unit";
                // The cost is rounded to whole units with grouping separators, so a buying price
                // of 12500.75 shows as 12,501.
                Label details = new Label(product.getCode() + "  ·  current cost UGX "
                        + String.format("%,.0f", product.getBuyingPrice()) + "  ·  "
                        + stockDisplayText(product) + " in stock");
                details.setFont(Font.font("Segoe UI", 11));
                details.setTextFill(Color.web("#6B7688"));
                setGraphic(new VBox(2, name, details));
                setText(null);
            }
        });

        // Single click adds the selected product to the cart
        suggestionsList.setOnMouseClicked(e -> {
            // Reads the list's current selection; when nothing is selected, for example in an
            // empty result list, the click is ignored.
            Product selected = suggestionsList.getSelectionModel().getSelectedItem();
            if (selected != null) {
                addToCart(selected);
            }
        });

        productGrid.setHgap(12);
        productGrid.setVgap(12);

        ScrollPane gridScroll = new ScrollPane(productGrid);
        gridScroll.setFitToWidth(true);
        gridScroll.setPrefViewportHeight(480);
        gridScroll.setStyle("-fx-background-color: transparent;");

        // Order matters: switchPickerView and its cast expect the ScrollPane at index 1.
        pickerSwitcher.getChildren().addAll(suggestionsList, gridScroll);
        // Hides the grid at start; setting managed to false as well keeps the hidden pane from
        // taking layout space in the StackPane.
        switchPickerView(false);

        // The text listener fires only on a change, and the field starts empty, so without this
        // call the picker would open with no products.
        refreshSuggestions(""); // populate list view on open

        VBox box = new VBox(10, title, searchRow, pickerSwitcher);
        box.setPrefWidth(300);
        return box;
    }

    private void switchPickerView(boolean grid) {
        // Visibility and managed are switched together so only the active view is drawn and given
        // layout space.
        pickerGridMode = grid;
        suggestionsList.setVisible(!grid);
        suggestionsList.setManaged(!grid);
        // The cast depends on the grid scroll pane being the second child added in
        // buildProductPicker.
        ScrollPane gridScroll = (ScrollPane) pickerSwitcher.getChildren().get(1);
        gridScroll.setVisible(grid);
        gridScroll.setManaged(grid);
    }

    private void refreshSuggestions(String term) {
        // A null or blank term lists every product; any other term is trimmed before searching, so
        // "  soap " searches for "soap".
        List<Product> results = (term == null || term.isBlank())
                ? productService.findAll() : productService.search(term.trim());

        // Keep list items in sync (used in list mode, and for querying current selection)
        suggestionsList.setItems(FXCollections.observableArrayList(results));

        // Rebuild grid - onAdd routes through addToCart so grid and list mode unify
        productGrid.getChildren().clear();
        // Each card's callback captures its own product and goes through addToCart, so a grid
        // click behaves exactly like a list click.
        for (Product product : results) {
            productGrid.getChildren().add(new ProductCard(product, () -> addToCart(product)));
        }
    }

    /**
     * Splits the on-hand quantity with the unit conversion service; when it breaks into more than
     * one part the service's own display string is used, otherwise the plain base quantity and
     * unit are shown, e.g. 24.000 becomes "24 pcs".
     */
    private String stockDisplayText(Product product) {
        List<UnitConversionService.DecomposedQuantity> parts =
                unitConversionService.decompose(product, product.getQuantityOnHand());
        if (parts.size() > 1) {
            return unitConversionService.decomposeToDisplayString(product, product.getQuantityOnHand());
        }
        return product.getQuantityOnHand().stripTrailingZeros().toPlainString() + " " + product.getUnitOfMeasure();
    }

    // Add to cart - decides which dialog to open

    private void addToCart(Product product) {
        // The supplier is read at click time, so choosing a supplier only changes which dialog
        // opens for later additions, not lines already in the cart.
        Supplier supplier = supplierBox.getValue();
        List<UnitConversionService.UnitOption> options = unitConversionService.purchaseUnitOptions(product);
        // A chosen supplier makes this true even for a product with a single purchase unit, which
        // routes it to the supplier packaging dialog.
        boolean multiUnit = supplier != null || options.size() > 1;

        if (!multiUnit) {
            // Single-unit product and no supplier selected - but if the product is already in
            // the cart, just jump to that line instead of opening a duplicate dialog
            PurchaseCartLine existing = findBaseCartLine(product);
            if (existing != null) {
                cartTable.getSelectionModel().select(existing);
                cartTable.scrollTo(existing);
                return;
            }
            // showAndWait blocks until the dialog closes, and ifPresent skips the cart update when
            // the dialog is cancelled.
            UnitQuantityDialog.forPurchase(product).showAndWait().ifPresent(result -> {
                // A result in the product's base unit is stored with null display fields, the
                // marker the rest of the view uses for a base-unit line.
                boolean isBase = isBaseUnitResult(product, result.displayUnitName());
                mergeOrAddLine(product, result.baseQuantity(),
                        isBase ? null : result.displayUnitName(),
                        isBase ? null : result.displayUnitQuantity(),
                        result.unitPrice());
            });
            return;
        }

        // With a supplier chosen the supplier's packaging dialog is used, and its result carries
        // packaging id and price per purchase unit for the line.
        if (supplier != null) {
            // Supplier picked - supplier packaging dialog; merging with an existing line
            // of the same packaging happens inside the handler
            new SupplierPackagingQuantityDialog(product, supplier).showAndWait().ifPresent(result ->
                    mergeOrAddSupplierLine(product, result));
        } else {
            // Multi-unit but no supplier picked - generic unit dialog (no supplier-specific price)
            UnitQuantityDialog.forPurchase(product).showAndWait().ifPresent(result -> {
                // Same handling as the single-unit branch: base-unit results lose their display
                // fields so they merge with other base-unit lines.
                boolean isBase = isBaseUnitResult(product, result.displayUnitName());
                mergeOrAddLine(product, result.baseQuantity(),
                        isBase ? null : result.displayUnitName(),
                        isBase ? null : result.displayUnitQuantity(),
                        result.unitPrice());
            });
        }
    }

    /**
     * Matches on product id only, whatever the line's unit, and returns the first match or null
     * when the product is not in the cart.
     */
    private PurchaseCartLine findBaseCartLine(Product product) {
        return cart.stream()
                .filter(l -> l.getProduct().getId().equals(product.getId()))
                .findFirst()
                .orElse(null);
    }

    // Null-safe unit-name comparison: null means "base unit" everywhere in this view
    private boolean sameUnit(String unitName, String otherUnitName) {
        // Objects.equals treats two nulls as equal, so two base-unit lines of one product merge,
        // while a base line and a carton line stay separate.
        return Objects.equals(unitName, otherUnitName);
    }

    // True when the dialog result came back in the product's own base unit (nothing to convert
    // through the factor table - result.baseQuantity() already equals what was typed)
    private boolean isBaseUnitResult(Product product, String resultDisplayUnitName) {
        // Compares with the product's unit of measure; for a product measured in "kg", a dialog
        // result in "kg" counts as base.
        return Objects.equals(resultDisplayUnitName, product.getUnitOfMeasure());
    }

    // Merge or add from SupplierPackagingQuantityDialog result

    private void mergeOrAddSupplierLine(Product product, SupplierPackagingService.PurchaseConversionResult result) {
        // Only the first line with the same product id and purchase unit name is merged; a
        // different packaging of the same product becomes its own line.
        for (PurchaseCartLine existing : cart) {
            if (existing.getProduct().getId().equals(product.getId())
                    && sameUnit(existing.getDisplayUnitName(), result.purchaseUnitName())) {

                // Falls back to the product's current buying price when the dialog returned no
                // cost per base unit.
                BigDecimal costPerBase = result.costPerBaseUnit() != null
                        ? result.costPerBaseUnit() : product.getBuyingPrice();
                BigDecimal newBaseQty = existing.getQuantity().add(result.baseQuantity());
                // A quantity-weighted average cost per base unit at four decimals: 10 units at 500
                // plus 20 units at 560 gives (5000 + 11200) / 30 = 540.0000.
                BigDecimal blendedCost = existing.getUnitCost()
                        .multiply(existing.getQuantity())
                        .add(costPerBase.multiply(result.baseQuantity()))
                        .divide(newBaseQty, 4, RoundingMode.HALF_UP);

                existing.setQuantity(newBaseQty);
                existing.setUnitCost(blendedCost);
                // Display quantities are summed only when both sides have one, e.g. 2 cartons plus
                // 3 cartons gives 5; otherwise the incoming value is used as it is.
                BigDecimal newDisplayQty = existing.getDisplayUnitQuantity() != null
                        && result.purchaseUnitQuantity() != null
                        ? existing.getDisplayUnitQuantity().add(result.purchaseUnitQuantity())
                        : result.purchaseUnitQuantity();
                existing.setDisplayUnit(result.purchaseUnitName(), newDisplayQty);
                // Packaging id and price per purchase unit are overwritten with the latest dialog
                // result, together with the summed display quantity.
                existing.setSupplierPackaging(result.supplierPackagingId(), result.purchaseUnitName(),
                        newDisplayQty, result.pricePerPurchaseUnit());

                // The line object changed in place and the list did not, so the table must be told
                // to redraw its cells.
                cartTable.refresh();
                recalcTotals();
                // Selecting the merged line fires the selection listener, which enables the +/-
                // buttons for it.
                cartTable.getSelectionModel().select(existing);
                return;
            }
        }
        // A new line stores the quantity in base units and the cost per base unit, with the
        // packaging details kept alongside for the request.
        PurchaseCartLine line = new PurchaseCartLine(product);
        line.setQuantity(result.baseQuantity());
        line.setUnitCost(result.costPerBaseUnit() != null ? result.costPerBaseUnit() : product.getBuyingPrice());
        line.setSupplierPackaging(result.supplierPackagingId(), result.purchaseUnitName(),
                result.purchaseUnitQuantity(), result.pricePerPurchaseUnit());
        line.setDisplayUnit(result.purchaseUnitName(), result.purchaseUnitQuantity());
        cart.add(line);
        recalcTotals();
        cartTable.getSelectionModel().select(line);
    }

    // Merge or add from UnitQuantityDialog result

    private void mergeOrAddLine(Product product, BigDecimal baseQuantity,
                                 String displayUnitName, BigDecimal displayUnitQuantity,
                                 BigDecimal unitPrice) {
        for (PurchaseCartLine existing : cart) {
            if (existing.getProduct().getId().equals(product.getId())
                    && sameUnit(existing.getDisplayUnitName(), displayUnitName)) {

                // Same weighted-average blend as the supplier path, here with the dialog's
                // unitPrice taken as the price per base unit: 4 at 100 plus 6 at 150 gives 1300 /
                // 10 = 130.0000.
                BigDecimal newBaseQty = existing.getQuantity().add(baseQuantity);
                BigDecimal blendedCost = existing.getUnitCost()
                        .multiply(existing.getQuantity())
                        .add(unitPrice.multiply(baseQuantity))
                        .divide(newBaseQty, 4, RoundingMode.HALF_UP);

                existing.setQuantity(newBaseQty);
                existing.setUnitCost(blendedCost);
                // Display quantities add up only when both are present; base-unit lines keep null
                // because both sides are null.
                BigDecimal newDisplayQty = existing.getDisplayUnitQuantity() != null && displayUnitQuantity != null
                        ? existing.getDisplayUnitQuantity().add(displayUnitQuantity) : displayUnitQuantity;
                existing.setDisplayUnit(displayUnitName, newDisplayQty);

                cartTable.refresh();
                recalcTotals();
                cartTable.getSelectionModel().select(existing);
                return;
            }
        }
        // Without a matching line a new one is appended, and its base-unit status follows from
        // whether displayUnitName is null.
        PurchaseCartLine newLine = new PurchaseCartLine(product);
        newLine.setQuantity(baseQuantity);
        newLine.setUnitCost(unitPrice);
        newLine.setDisplayUnit(displayUnitName, displayUnitQuantity);
        cart.add(newLine);
        recalcTotals();
        cartTable.getSelectionModel().select(newLine);
    }

    // +/- buttons - step the selected line's display-unit quantity (e.g. 1 carton/dozen, or 1 piece for base-unit lines)
    private void adjustSelectedQuantity(int direction) {
        // The buttons are enabled only while a row is selected, but the null check still covers a
        // selection that disappears in between.
        PurchaseCartLine line = cartTable.getSelectionModel().getSelectedItem();
        if (line == null) return;

        // Display-unit lines step by one display unit and rebuild the base quantity from the
        // factor: 2 cartons with factor 12 stepped up gives 3 cartons and a quantity of 36, with
        // the cost per base unit unchanged.
        if (line.getDisplayUnitName() != null && line.getDisplayUnitQuantity() != null) {
            BigDecimal factor = conversionFactorFor(line.getProduct(), line.getDisplayUnitName());
            BigDecimal newDisplayQty = line.getDisplayUnitQuantity().add(BigDecimal.valueOf(direction));
            // Stepping to zero or below removes the line; the early return skips the refresh and
            // reselect because the row no longer exists.
            if (newDisplayQty.compareTo(BigDecimal.ZERO) <= 0) {
                cart.remove(line);
                recalcTotals();
                return;
            }
            line.setDisplayUnit(line.getDisplayUnitName(), newDisplayQty);
            // When no factor is found the base quantity is set equal to the display quantity.
            line.setQuantity(factor != null ? newDisplayQty.multiply(factor) : newDisplayQty);
        } else {
            // Base-unit lines step by one base unit, so 2.5 kg becomes 3.5 kg or 1.5 kg.
            BigDecimal newQty = line.getQuantity().add(BigDecimal.valueOf(direction));
            if (newQty.compareTo(BigDecimal.ZERO) <= 0) {
                cart.remove(line);
                recalcTotals();
                return;
            }
            line.setQuantity(newQty);
        }
        cartTable.refresh();
        recalcTotals();
        cartTable.getSelectionModel().select(line);
    }

    /**
     * Looks through the product's purchase unit options for a non-base option with this name and
     * returns its factor; the base unit or an unknown name gives null.
     */
    private BigDecimal conversionFactorFor(Product product, String unitName) {
        for (UnitConversionService.UnitOption opt : unitConversionService.purchaseUnitOptions(product)) {
            if (opt.unitName().equals(unitName) && !opt.isBase()) return opt.conversionFactor();
        }
        return null;
    }

    // Cart + checkout panel

    private VBox buildCartAndCheckout() {
        // Configures the shared cartTable field in place so it is ready before it is placed into
        // cartBox below.
        buildCartTable();
        VBox checkoutPanel = buildCheckoutPanel();

        Label title = new Label("Current Purchase");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // The growing spacer pushes the +/- controls to the right edge of the title row.
        HBox titleRow = new HBox(10, title, spacer, buildQuantityControls());
        titleRow.setAlignment(Pos.CENTER_LEFT);

        VBox cartBox = new VBox(10, titleRow, cartTable);
        VBox.setVgrow(cartTable, Priority.ALWAYS);

        return new VBox(16, cartBox, checkoutPanel);
    }

    private HBox buildQuantityControls() {
        decreaseQtyButton.setStyle(UiTheme.secondaryButtonStyle());
        increaseQtyButton.setStyle(UiTheme.secondaryButtonStyle());
        decreaseQtyButton.setTooltip(new Tooltip("Decrease quantity of selected line"));
        increaseQtyButton.setTooltip(new Tooltip("Increase quantity of selected line"));
        // Both start disabled because nothing is selected yet; the selection listener in
        // buildCartTable switches them on and off.
        decreaseQtyButton.setDisable(true);
        increaseQtyButton.setDisable(true);
        decreaseQtyButton.setOnAction(e -> adjustSelectedQuantity(-1));
        increaseQtyButton.setOnAction(e -> adjustSelectedQuantity(1));

        HBox box = new HBox(6, decreaseQtyButton, increaseQtyButton);
        box.setAlignment(Pos.CENTER_RIGHT);
        return box;
    }

    private void buildCartTable() {
        TableColumn<PurchaseCartLine, String> nameCol = new TableColumn<>("Product");
        // Cell value factories build a fresh property from the line's current fields, so a
        // refresh() is enough to show changed values.
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getProduct().getName()));
        nameCol.setPrefWidth(180);

        TableColumn<PurchaseCartLine, String> unitCol = new TableColumn<>("Unit");
        // Shows the display unit when the line has one, otherwise the product's base unit, and
        // "unit" when that is null too.
        unitCol.setCellValueFactory(c -> {
            PurchaseCartLine line = c.getValue();
            if (line.getDisplayUnitName() != null) {
                return new SimpleStringProperty(line.getDisplayUnitName());
            }
            String baseUnit = line.getProduct().getUnitOfMeasure();
            return new SimpleStringProperty(baseUnit != null ? baseUnit : "unit");
        });
        unitCol.setPrefWidth(80);

        TableColumn<PurchaseCartLine, String> qtyCol = new TableColumn<>("Qty");
        // Display-unit lines show their display quantity, so 3 cartons show "3" even though the
        // stored base quantity is 36.
        qtyCol.setCellValueFactory(c -> {
            PurchaseCartLine line = c.getValue();
            if (line.getDisplayUnitQuantity() != null) {
                return new SimpleStringProperty(line.getDisplayUnitQuantity().stripTrailingZeros().toPlainString());
            }
            return new SimpleStringProperty(line.getQuantity().stripTrailingZeros().toPlainString());
        });
        // Text cells let the user type a new quantity, which the commit handler converts back into
        // the line's fields.
        qtyCol.setCellFactory(TextFieldTableCell.forTableColumn());
        qtyCol.setOnEditCommit(e -> {
            try {
                PurchaseCartLine line = e.getRowValue();
                // Typed text goes through ExpressionEvaluator; if evaluation throws, the catch
                // leaves the line untouched and the refresh below redraws the old value.
                BigDecimal newQty = ExpressionEvaluator.evaluate(e.getNewValue().trim());
                // A zero or negative entry removes the whole line rather than keeping an empty
                // one.
                if (newQty.compareTo(BigDecimal.ZERO) <= 0) {
                    cart.remove(line);
                } else if (line.getDisplayUnitQuantity() != null && line.getDisplayUnitName() != null) {
                    BigDecimal factor = conversionFactorFor(line.getProduct(), line.getDisplayUnitName());
                    line.setQuantity(factor != null ? newQty.multiply(factor) : newQty);
                    line.setDisplayUnit(line.getDisplayUnitName(), newQty);
                } else {
                    // Base-unit lines take the typed value directly as the base quantity.
                    line.setQuantity(newQty);
                }
            } catch (Exception ignored) {}
            // Runs whether or not parsing succeeded, so the cell never keeps text that was
            // rejected.
            cartTable.refresh();
            recalcTotals();
        });

        TableColumn<PurchaseCartLine, String> costCol = new TableColumn<>("Unit Cost");
        // Display-unit lines show cost per display unit derived from the line total at four
        // decimals: a line total of 6480 for 3 cartons shows 2160; base-unit lines show the stored
        // cost per base unit.
        costCol.setCellValueFactory(c -> {
            PurchaseCartLine line = c.getValue();
            if (line.getDisplayUnitName() != null && line.getDisplayUnitQuantity() != null
                    && line.getDisplayUnitQuantity().compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal perUnitCost = line.lineTotal().divide(line.getDisplayUnitQuantity(), 4, RoundingMode.HALF_UP);
                return new SimpleStringProperty(perUnitCost.stripTrailingZeros().toPlainString());
            }
            return new SimpleStringProperty(line.getUnitCost().toPlainString());
        });
        costCol.setCellFactory(TextFieldTableCell.forTableColumn());
        costCol.setOnEditCommit(e -> {
            try {
                PurchaseCartLine line = e.getRowValue();
                BigDecimal newCost = ExpressionEvaluator.evaluate(e.getNewValue().trim());
                // Negative costs are silently ignored; zero is accepted.
                if (newCost.compareTo(BigDecimal.ZERO) >= 0) {
                    if (line.getDisplayUnitName() != null && line.getDisplayUnitQuantity() != null
                            && line.getDisplayUnitQuantity().compareTo(BigDecimal.ZERO) != 0) {
                        // Editing cost per DISPLAY unit - re-derive cost per BASE unit so the stored
                        // unitCost stays consistent with line.lineTotal() (unitCost x quantity).
                        BigDecimal costPerBase = newCost.multiply(line.getDisplayUnitQuantity())
                                .divide(line.getQuantity(), 6, RoundingMode.HALF_UP);
                        // For example 3 cartons holding 36 base units at 2500 per carton give 2500
                        // × 3 / 36 = 208.333333 per base unit, kept to six decimals.
                        line.setUnitCost(costPerBase);
                    } else {
                        line.setUnitCost(newCost);
                    }
                }
            } catch (Exception ignored) {}
            cartTable.refresh();
            recalcTotals();
        });
        costCol.setPrefWidth(140);

        TableColumn<PurchaseCartLine, String> lineTotalCol = new TableColumn<>("Line Total");
        // Line totals are shown rounded to whole currency units through formatMoney.
        lineTotalCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().lineTotal())));

        TableColumn<PurchaseCartLine, Void> removeCol = new TableColumn<>("");
        // Each cell owns one remove button, created once and reused as the cell is recycled; it
        // removes whatever line its row holds at click time.
        removeCol.setCellFactory(col -> new TableCell<>() {
            private final Button removeButton = new Button("", new FontIcon(Feather.X));
            {
                removeButton.setStyle("-fx-background-color: transparent; -fx-cursor: hand;");
                removeButton.setOnAction(e -> {
                    cart.remove(getTableRow().getItem());
                    recalcTotals();
                });
            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows below the cart get no button, so there is nothing to click where no
                // line exists.
                setGraphic(empty ? null : removeButton);
            }
        });
        removeCol.setPrefWidth(40);

        // Column order here is the order shown left to right in the table.
        cartTable.getColumns().addAll(List.of(nameCol, unitCol, qtyCol, costCol, lineTotalCol, removeCol));
        cartTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // The table itself must be editable for the quantity and cost text cells to enter edit
        // mode.
        cartTable.setEditable(true);
        cartTable.setItems(cart);
        cartTable.setPrefHeight(260);
        cartTable.setPlaceholder(new Label("Search for a product on the left and click it to add to the purchase."));

        // Enable/disable +/- buttons based on whether a row is selected
        cartTable.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> {
            boolean hasSelection = sel != null;
            increaseQtyButton.setDisable(!hasSelection);
            decreaseQtyButton.setDisable(!hasSelection);
        });
    }

    /**
     * Suppliers are loaded before the combo box is configured, so the list is filled as soon as
     * the panel appears.
     */
    private VBox buildCheckoutPanel() {
        loadSuppliers();

        supplierBox.setPromptText("Select supplier*");
        supplierBox.setMaxWidth(Double.MAX_VALUE);
        // Only toString is needed to show supplier names; the box is not made editable, so typed
        // text never has to be turned back into a Supplier.
        supplierBox.setConverter(new StringConverter<>() {
            @Override public String toString(Supplier s) { return s == null ? "" : s.getName(); }
            @Override public Supplier fromString(String s) { return null; }
        });
        Button refreshSupplierButton = new Button("", new FontIcon(Feather.REFRESH_CW));
        refreshSupplierButton.setStyle(UiTheme.secondaryButtonStyle());
        // Replaces the items with a fresh list from the service, picking up suppliers added since
        // the view opened.
        refreshSupplierButton.setOnAction(e -> loadSuppliers());
        refreshSupplierButton.setTooltip(new Tooltip("Refresh supplier list"));
        HBox supplierRow = new HBox(6, supplierBox, refreshSupplierButton);
        HBox.setHgrow(supplierBox, Priority.ALWAYS);

        invoiceField.setPromptText("Supplier invoice # (optional)");

        Button fullPaymentButton = new Button("Full", new FontIcon(Feather.CHECK_CIRCLE));
        fullPaymentButton.setStyle(UiTheme.secondaryButtonStyle());
        // Recalculates first, then reads the total back from the label by stripping "UGX " and the
        // commas, so "UGX 1,250,000" fills in 1250000; the filled amount is the total rounded to
        // whole units.
        fullPaymentButton.setOnAction(e -> {
            recalcTotals();
            String totalText = subtotalValue.getText().replace("UGX ", "").replace(",", "");
            if (!totalText.isEmpty()) {
                try {
                    BigDecimal total = ExpressionEvaluator.evaluate(totalText);
                    amountPaidField.setText(total.toPlainString());
                } catch (Exception ignored) {}
            }
        });
        HBox amountRow = new HBox(6, amountPaidField, fullPaymentButton);
        HBox.setHgrow(amountPaidField, Priority.ALWAYS);

        // Every account type is offered, with cash chosen by default and again after each reset.
        paymentChannelBox.setItems(FXCollections.observableArrayList(CashBankTransaction.AccountType.values()));
        paymentChannelBox.setValue(CashBankTransaction.AccountType.CASH);
        paymentChannelBox.setMaxWidth(Double.MAX_VALUE);

        notesArea.setPromptText("Notes (optional)");
        notesArea.setPrefRowCount(2);

        // Left-column form fields, arranged in a GridPane for consistent alignment across rows
        GridPane form = new GridPane();
        form.setHgap(16);
        form.setVgap(8);
        // Labels take a quarter of the form width and the inputs the remaining three quarters.
        form.getColumnConstraints().addAll(
                new ColumnConstraints() {{ setPercentWidth(25); }},
                new ColumnConstraints() {{ setPercentWidth(75); }}
        );
        form.setMinWidth(400);
        form.setMaxWidth(Double.MAX_VALUE);
        form.addRow(0, mutedLabel("Supplier"), supplierRow);
        form.addRow(1, mutedLabel("Invoice #"), invoiceField);
        form.addRow(2, mutedLabel("Amount paid"), amountRow);
        form.addRow(3, mutedLabel("Paid from"), paymentChannelBox);
        form.addRow(4, mutedLabel("Notes"), notesArea);
        // Checkbox spans both form columns
        form.add(updatePricesCheck, 0, 5, 2, 1);
        GridPane.setHgrow(supplierRow, Priority.ALWAYS);
        GridPane.setHgrow(invoiceField, Priority.ALWAYS);
        GridPane.setHgrow(amountRow, Priority.ALWAYS);
        GridPane.setHgrow(paymentChannelBox, Priority.ALWAYS);
        GridPane.setHgrow(notesArea, Priority.ALWAYS);

        // Right-column totals
        VBox totalsBox = buildTotalsBox();

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        Button completeButton = new Button("Record Purchase", new FontIcon(Feather.CHECK));
        completeButton.setStyle(UiTheme.primaryButtonStyle());
        completeButton.setMaxWidth(Double.MAX_VALUE);
        completeButton.setOnAction(e -> completePurchase());

        // Two-column bottom row: form fields on the left, totals pinned to the right
        GridPane bottomGrid = new GridPane();
        bottomGrid.setHgap(20);
        // Fixed 65/35 column split
        bottomGrid.getColumnConstraints().addAll(
                new ColumnConstraints() {{ setPercentWidth(65); setFillWidth(true); }},
                new ColumnConstraints() {{ setPercentWidth(35); setFillWidth(true); }}
        );
        // The form sits in the left column and the totals in the right, following the 65/35 split
        // above.
        bottomGrid.add(form, 0, 0);
        bottomGrid.add(totalsBox, 1, 0);

        VBox panel = new VBox(14, bottomGrid, errorLabel, completeButton);
        panel.setPadding(new Insets(16));
        panel.setStyle(UiTheme.cardStyle());
        return panel;
    }

    /**
     * Calls recalcTotals once so both labels show "UGX 0" before anything is in the cart.
     */
    private VBox buildTotalsBox() {
        subtotalValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 16));
        balanceValue.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 13));
        VBox box = new VBox(6,
                totalsRow("Total", subtotalValue),
                totalsRow("Balance due to supplier", balanceValue)
        );
        box.setMinWidth(250);
        box.setMaxWidth(Double.MAX_VALUE);
        recalcTotals();
        return box;
    }

    private HBox totalsRow(String label, Label valueLabel) {
        Label l = mutedLabel(label);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox row = new HBox(l, spacer, valueLabel);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setTextFill(Color.web("#6B7688"));
        l.setFont(Font.font("Segoe UI", 12));
        return l;
    }

    /**
     * Reused by the refresh button and by resetForm so the dropdown always reflects the service's
     * current list.
     */
    private void loadSuppliers() {
        supplierBox.setItems(FXCollections.observableArrayList(supplierService.findAll()));
    }

    private void recalcTotals() {
        // The total is the sum of each line's lineTotal, starting from zero, so an empty cart
        // gives zero.
        BigDecimal total = cart.stream().map(PurchaseCartLine::lineTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal amountPaid = parsePaid();
        BigDecimal balance = total.subtract(amountPaid);
        // Overpayment is not shown as a negative balance: a total of 540,000 with 600,000 paid
        // shows a balance of 0.
        if (balance.compareTo(BigDecimal.ZERO) < 0) balance = BigDecimal.ZERO;
        subtotalValue.setText(formatMoney(total));
        balanceValue.setText(formatMoney(balance));
    }

    /**
     * A blank or unreadable amount counts as zero for totals; completePurchase separately refuses
     * a blank field.
     */
    private BigDecimal parsePaid() {
        try {
            return ExpressionEvaluator.evaluate(amountPaidField.getText().trim());
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Checks that unit cost × quantity matches the line total for every cart line, within a
     * small rounding tolerance (unit cost may have up to 6 decimal places), before submitting.
     *
     * @return true when every line is internally consistent.
     */
    private boolean cartLinesAreConsistent() {
        // An absolute tolerance of one hundredth per line allows for the six-decimal cost per base
        // unit set when editing display-unit costs.
        BigDecimal tolerance = new BigDecimal("0.01");
        for (PurchaseCartLine line : cart) {
            BigDecimal expected = line.getUnitCost().multiply(line.getQuantity());
            BigDecimal actual = line.lineTotal();
            if (expected.subtract(actual).abs().compareTo(tolerance) > 0) {
                errorLabel.setText("Line total for " + line.getProduct().getName()
                        + " doesn't match unit cost × quantity. Please review that line before submitting.");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in order and stop at the first failure, each leaving a message in errorLabel,
     * which is cleared first so an old message never lingers.
     */
    private void completePurchase() {
        errorLabel.setText("");
        if (cart.isEmpty()) {
            errorLabel.setText("Add at least one product to the purchase.");
            return;
        }
        Supplier supplier = supplierBox.getValue();
        if (supplier == null) {
            errorLabel.setText("Select a supplier for this purchase.");
            return;
        }

        String paidText = amountPaidField.getText().trim();
        // A blank field would otherwise be read as zero by parsePaid, so the user must type 0 on
        // purpose to record an unpaid purchase.
        if (paidText.isEmpty()) {
            errorLabel.setText("Please enter the amount paid (enter 0 if no payment now).");
            return;
        }

        // The consistency check writes its own message naming the product line that failed.
        if (!cartLinesAreConsistent()) return;

        // The total is recomputed from the cart at full precision instead of being read from the
        // rounded label.
        BigDecimal total = cart.stream().map(PurchaseCartLine::lineTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal amountPaid = parsePaid();

        // Overpayment -> ask for confirmation
        if (amountPaid.compareTo(total) > 0) {
            BigDecimal excess = amountPaid.subtract(total);
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Overpayment");
            alert.setHeaderText("Overpayment detected");
            alert.setContentText("You entered UGX " + amountPaid + " but the purchase total is UGX " + total
                    + ".\nThe excess UGX " + excess + " will be recorded as a credit balance for this supplier.\n\n"
                    + "The purchase will be recorded with payment of UGX " + total + ".");
            alert.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            if (alert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            amountPaid = total;
            amountPaidField.setText(total.toPlainString());
        }

        final BigDecimal finalAmountPaid = amountPaid;
        // Each request carries the base quantity and cost per base unit together with the display
        // unit details; base-unit lines send null display fields, and packaging fields are set
        // only on lines built by mergeOrAddSupplierLine.
        List<PurchaseService.PurchaseLineRequest> lines = cart.stream()
                .map(line -> new PurchaseService.PurchaseLineRequest(
                        line.getProduct().getId(),
                        line.getQuantity(),
                        line.getUnitCost(),
                        line.getDisplayUnitName(),
                        line.getDisplayUnitQuantity(),
                        line.getSupplierPackagingId(),
                        line.getPricePerPurchaseUnit()))
                .toList();

        try {
            // A blank invoice number is sent as null and any other is trimmed, while the notes are
            // passed exactly as typed.
            Purchase purchase = purchaseService.createPurchase(
                    supplier.getId(),
                    invoiceField.getText().isBlank() ? null : invoiceField.getText().trim(),
                    lines,
                    finalAmountPaid,
                    paymentChannelBox.getValue(),
                    updatePricesCheck.isSelected(),
                    notesArea.getText()
            );

            Alert confirmation = new Alert(Alert.AlertType.INFORMATION);
            confirmation.setTitle("Purchase Recorded");
            // The summary uses the totals returned by the service rather than the values shown on
            // screen.
            confirmation.setHeaderText("Stock updated for " + purchase.getItems().size() + " product(s)");
            confirmation.setContentText("Total: " + formatMoney(purchase.getTotal())
                    + "\nBalance due to supplier: " + formatMoney(purchase.getBalanceDue()));
            confirmation.showAndWait();

            // The form is cleared before the callback runs, so the callback always sees an empty
            // purchase screen.
            resetForm();
            onPurchaseCompleted.accept(null);
        } catch (Exception e) {
            // Any failure from the service leaves the cart and fields as they were, so the user
            // can correct them and submit again.
            errorLabel.setText(e.getMessage());
        }
    }

    /**
     * Restores every input to its starting state, including the cash default and an empty supplier
     * choice, and reloads the supplier and product lists.
     */
    private void resetForm() {
        cart.clear();
        invoiceField.clear();
        amountPaidField.clear();
        notesArea.clear();
        supplierBox.setValue(null);
        updatePricesCheck.setSelected(false);
        paymentChannelBox.setValue(CashBankTransaction.AccountType.CASH);
        loadSuppliers(); // refresh dropdown so newly onboarded suppliers show up
        refreshSuggestions(""); // reset product picker back to full list
        // Run last so the total and balance labels reflect the now empty cart and blank payment
        // field.
        recalcTotals();
    }

    private static String formatMoney(BigDecimal amount) {
        // Null amounts are shown as zero; other amounts are rounded half-up to whole units with
        // grouping, so 1234567.5 shows as "UGX 1,234,568".
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
