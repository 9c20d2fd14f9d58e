/*
 * Builds a modal dialog for creating or editing a product bundle, with header fields on the left
 * and a component picker on the right. Products picked from a search list are collected in the
 * in-memory componentCart and shown in an editable table, and every change to the cart or the
 * pricing inputs recomputes the estimate label. When OK is pressed, an event filter runs validate
 * and then trySave, which turns the form into a ProductBundle plus a list of component requests
 * for BundleService.create or update. The dialog closes only when that call returns a bundle, and
 * the result converter then hands back the saved bundle.
 */
package com.ixrelio.bundle.ui;

import com.ixrelio.bundle.BundleComponent;
import com.ixrelio.bundle.BundleService;
import com.ixrelio.bundle.ProductBundle;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.product.Category;
import com.ixrelio.product.CategoryRepository;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.StringConverter;

/**
 * Two-pane form: bundle header fields on the left, a component picker on the
 * right. Products are searched via an autocomplete box and added to an
 * in-memory cart before anything is written — the save happens in
 * BundleService.
 */
public class BundleFormDialog extends Dialog<ProductBundle> {

    /**
     * The services are fetched from SpringContextHolder while the fields are initialised, so the
     * Spring context must already be available before this dialog is constructed.
     */
    private final BundleService bundleService = SpringContextHolder.getBean(BundleService.class);
    private final ProductService productService = SpringContextHolder.getBean(ProductService.class);
    private final CategoryRepository categoryRepository = SpringContextHolder.getBean(CategoryRepository.class);

    /**
     * A null existing means create mode, and isEdit is worked out from it once. That flag chooses
     * the title, whether the fields are pre-filled, and whether trySave calls create or update.
     */
    private final ProductBundle existing;
    private final boolean isEdit;

    // header fields
    private final TextField nameField = new TextField();
    private final TextField codeField = new TextField();
    private final ComboBox<Category> categoryBox = new ComboBox<>();
    private final ComboBox<ProductBundle.BundleType> typeBox = new ComboBox<>();
    private final ComboBox<ProductBundle.PricingMethod> pricingBox = new ComboBox<>();
    private final TextField fixedPriceField = new TextField();
    private final TextField markupField = new TextField();
    private final DatePicker promoStartPicker = new DatePicker();
    private final DatePicker promoEndPicker = new DatePicker();
    private final TextField promoPriceField = new TextField();
    private final CheckBox activeCheck = new CheckBox("Active");
    private final TextArea notesArea = new TextArea();
    private final Label estimateLabel = new Label();

    // component picker
    private final TextField productSearchField = new TextField();
    private final ListView<Product> suggestionsList = new ListView<>();
    /**
     * The table is backed directly by this list, and quantity edits change the component objects
     * in place. Nothing reaches the service until trySave runs.
     */
    private final ObservableList<BundleComponent> componentCart = FXCollections.observableArrayList();
    private final TableView<BundleComponent> componentTable = new TableView<>();

    private final Label errorLabel = new Label();

    /**
     * The OK filter writes this field and the result converter reads it. It stays null after a
     * cancel or a failed save.
     */
    private ProductBundle savedResult;

    public BundleFormDialog(ProductBundle existing) {
        this.existing = existing;
        this.isEdit = existing != null;

        setTitle(isEdit ? "Edit Bundle" : "Add Bundle");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(760);
        getDialogPane().setPrefHeight(600);

        // Pre-filling has to come after buildForm, because it relies on the combo items and the
        // change listeners that buildForm installs.
        if (isEdit) populateFromExisting();
        else {
            activeCheck.setSelected(true);
            refreshPricingVisibility();
        }

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // The converter only runs once the OK filter has let the event through, so by then
        // savedResult holds the bundle returned by the service.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? savedResult : null);

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // The filter runs before the dialog's own OK handling. Consuming the event keeps the
        // dialog open so the user can fix the input, and that happens both when validation fails
        // and when trySave returns null.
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

    // ── Layout ────────────────────────────────────────────────────────────────

    private HBox buildForm() {
        VBox left = buildHeaderForm();
        VBox right = buildComponentPicker();

        // Only the header column is given horizontal grow, so any extra width goes to the left
        // pane.
        HBox row = new HBox(20, left, right);
        HBox.setHgrow(left, Priority.ALWAYS);
        return row;
    }

    private VBox buildHeaderForm() {
        // Categories are loaded once, when the form is built, so categories added later appear
        // only in a dialog that is opened afterwards.
        categoryBox.setItems(FXCollections.observableArrayList(categoryRepository.findAll()));
        categoryBox.setConverter(nameConverter(Category::getName));

        typeBox.setItems(FXCollections.observableArrayList(ProductBundle.BundleType.values()));
        // The default is set before the listener is attached, so it does not trigger
        // refreshPricingVisibility.
        typeBox.setValue(ProductBundle.BundleType.PERMANENT);
        typeBox.valueProperty().addListener((obs, o, n) -> refreshPricingVisibility());

        pricingBox.setItems(FXCollections.observableArrayList(ProductBundle.PricingMethod.values()));
        pricingBox.setValue(ProductBundle.PricingMethod.FIXED);
        // Only the display direction is implemented, and fromString always returns null.
        pricingBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(ProductBundle.PricingMethod m) {
                if (m == null) return "";
                // This switch expression has no default branch, so adding a PricingMethod constant
                // means adding a case here before the code compiles.
                return switch (m) {
                    case FIXED -> "Fixed Price";
                    case CALCULATED -> "Calculated (cost + markup %)";
                    case SUM_OF_SELLING_PRICES -> "Sum of Selling Prices (no discount)";
                };
            }
            @Override
            public ProductBundle.PricingMethod fromString(String s) { return null; }
        });
        pricingBox.valueProperty().addListener((obs, o, n) -> refreshPricingVisibility());

        fixedPriceField.setPromptText("Fixed selling price");
        markupField.setPromptText("Markup % over component cost");
        promoPriceField.setPromptText("Promotional price");
        notesArea.setPrefRowCount(3);

        estimateLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");
        // Any keystroke in these three fields recomputes the estimate, although only the markup
        // value changes the text that is shown.
        List.of(fixedPriceField, markupField, promoPriceField)
                .forEach(f -> f.textProperty().addListener((obs, o, n) -> updateEstimate()));

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(8);
        // Fixed label column so labels can never squash a field; the field column absorbs all extra width.
        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setMinWidth(100);
        labelCol.setPrefWidth(100);
        labelCol.setHgrow(Priority.NEVER);
        ColumnConstraints fieldCol = new ColumnConstraints();
        fieldCol.setPrefWidth(200);
        fieldCol.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(labelCol, fieldCol);
        // Rows are numbered in the order of the addRow calls, so a new field goes in by adding its
        // call at the position wanted.
        int row = 0;
        grid.addRow(row++, label("Name*"), nameField);
        grid.addRow(row++, label("Code*"), codeField);
        grid.addRow(row++, label("Category"), categoryBox);
        grid.addRow(row++, label("Bundle type"), typeBox);
        grid.addRow(row++, label("Pricing method"), pricingBox);
        grid.addRow(row++, label("Fixed price"), fixedPriceField);
        grid.addRow(row++, label("Markup %"), markupField);
        grid.addRow(row++, label("Promo starts"), promoStartPicker);
        grid.addRow(row++, label("Promo ends"), promoEndPicker);
        grid.addRow(row++, label("Promo price"), promoPriceField);
        grid.addRow(row++, label(""), activeCheck);
        grid.addRow(row++, label("Notes"), notesArea);

        // Stretch every input to fill the field column.
        List<Control> controls = List.of(
                nameField, codeField, categoryBox, typeBox, pricingBox,
                fixedPriceField, markupField, promoStartPicker, promoEndPicker,
                promoPriceField, notesArea);
        for (Control c : controls) {
            GridPane.setHgrow(c, Priority.ALWAYS);
            c.setMaxWidth(Double.MAX_VALUE);
        }

        // The estimate and error labels sit under the grid, and validate and trySave write their
        // messages into errorLabel.
        VBox box = new VBox(10, grid, estimateLabel, errorLabel);
        box.setPrefWidth(360);
        return box;
    }

    private VBox buildComponentPicker() {
        productSearchField.setPromptText("Search products to add...");
        productSearchField.textProperty()
                .addListener((obs, o, n) -> refreshSuggestions(n));

        suggestionsList.setPrefHeight(140);
        suggestionsList.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(Product p, boolean empty) {
                super.updateItem(p, empty);
                // Recycled or empty cells clear their text. A product is shown as its name
                // followed by its code in parentheses.
                setText(empty || p == null ? null : p.getName() + "  (" + p.getCode() + ")");
            }
        });
        // Any click on the list adds whatever item is currently selected. Clicking the same
        // product again therefore raises its quantity by one each time.
        suggestionsList.setOnMouseClicked(e -> {
            Product selected = suggestionsList.getSelectionModel().getSelectedItem();
            if (selected != null) addComponent(selected);
        });
        // Filling the list with an empty term shows every product before the user types anything.
        refreshSuggestions("");

        buildComponentTable();

        VBox box = new VBox(10, new Label("Components"), productSearchField, suggestionsList, componentTable);
        VBox.setVgrow(componentTable, Priority.ALWAYS);
        box.setPrefWidth(360);
        return box;
    }

    @SuppressWarnings("unchecked")
    private void buildComponentTable() {
        TableColumn<BundleComponent, String> nameCol = new TableColumn<>("Product");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getProduct().getName()));
        nameCol.setPrefWidth(160);

        TableColumn<BundleComponent, String> qtyCol = new TableColumn<>("Qty");
        // Trailing zeros are stripped for display, so a quantity of 2.000 shows as 2.
        qtyCol.setCellValueFactory(c -> new SimpleStringProperty(plain(c.getValue().getQuantity())));
        qtyCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // Only positive numbers are stored. For example, "2.5" is kept, while "0", "-1" or "abc"
        // leave the quantity unchanged.
        qtyCol.setOnEditCommit(e -> {
            try {
                BigDecimal qty = new BigDecimal(e.getNewValue().trim());
                if (qty.compareTo(BigDecimal.ZERO) > 0) e.getRowValue().setQuantity(qty);
            } catch (NumberFormatException ignored) {
            }
            // The cell values are fresh properties built from the model, so this refresh redraws
            // rejected input with the stored quantity.
            componentTable.refresh();
            updateEstimate();
        });

        TableColumn<BundleComponent, Boolean> optionalCol = new TableColumn<>("Optional");
        // The value is rebuilt from the component each time a cell is rendered; a tick is written
        // back to the component.
        optionalCol.setCellValueFactory(c -> {
            SimpleBooleanProperty p = new SimpleBooleanProperty(c.getValue().isOptionalComponent());
            p.addListener((obs, o, n) -> c.getValue().setOptionalComponent(n));
            return p;
        });
        optionalCol.setCellFactory(CheckBoxTableCell.forTableColumn(optionalCol));

        TableColumn<BundleComponent, Void> removeCol = new TableColumn<>("");
        // Each cell keeps one button while it is being recycled. The row item is looked up when
        // the button is clicked, so it removes whichever component the cell shows at that moment.
        removeCol.setCellFactory(col -> new TableCell<>() {
            private final Button removeButton = new Button("x");
            {
                removeButton.setOnAction(e -> {
                    componentCart.remove(getTableRow().getItem());
                    updateEstimate();
                });
            }
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : removeButton);
            }
        });

        componentTable.getColumns().addAll(List.of(nameCol, qtyCol, optionalCol, removeCol));
        componentTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        componentTable.setEditable(true);
        componentTable.setItems(componentCart);
        componentTable.setPlaceholder(new Label("Add products from the list above."));
    }

    private void refreshSuggestions(String term) {
        // A null or blank term lists all products, and any other term is trimmed before it is
        // searched.
        List<Product> results = (term == null || term.isBlank())
                ? productService.findAll()
                : productService.search(term.trim());
        suggestionsList.setItems(FXCollections.observableArrayList(results));
    }

    private void addComponent(Product product) {
        // Components are matched by product id. Adding a product that is already in the cart
        // raises its quantity by one instead of adding a second line.
        for (BundleComponent c : componentCart) {
            if (c.getProduct().getId().equals(product.getId())) {
                c.setQuantity(c.getQuantity().add(BigDecimal.ONE));
                componentTable.refresh();
                updateEstimate();
                return;
            }
        }
        // A new line starts with quantity 1, the product's unit of measure, not optional, and no
        // notes.
        componentCart.add(new BundleComponent(product, BigDecimal.ONE, product.getUnitOfMeasure(), false, null));
        updateEstimate();
    }

    // ── Dependent visibility / estimate ───────────────────────────────────────

    private void refreshPricingVisibility() {
        // The promo fields are enabled only for PROMOTIONAL bundles. The fixed price field is
        // enabled only for FIXED pricing and the markup field only for CALCULATED, so
        // SUM_OF_SELLING_PRICES disables both.
        boolean promo = typeBox.getValue() == ProductBundle.BundleType.PROMOTIONAL;
        promoStartPicker.setDisable(!promo);
        promoEndPicker.setDisable(!promo);
        promoPriceField.setDisable(!promo);

        boolean fixed = pricingBox.getValue() == ProductBundle.PricingMethod.FIXED;
        boolean calculated = pricingBox.getValue() == ProductBundle.PricingMethod.CALCULATED;
        fixedPriceField.setDisable(!fixed);
        markupField.setDisable(!calculated);
        updateEstimate();
    }

    private void updateEstimate() {
        // Both totals are sums over the cart lines, and an empty cart gives zero for each.
        BigDecimal cost = componentCart.stream()
                .map(BundleComponent::lineCost)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal standardValue = componentCart.stream()
                .map(BundleComponent::lineStandardValue)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // The pattern adds thousands separators and rounds to whole units. For example, 12500.4 is
        // shown as 12,500.
        StringBuilder sb = new StringBuilder("Component cost: UGX " + String.format("%,.0f", cost));
        ProductBundle.PricingMethod method = pricingBox.getValue();
        if (method == ProductBundle.PricingMethod.SUM_OF_SELLING_PRICES) {
            sb.append("   ·   Bundle price (sum of selling prices): UGX ")
                    .append(String.format("%,.0f", standardValue));
        } else if (method == ProductBundle.PricingMethod.CALCULATED) {
            BigDecimal markup = parseOrNull(markupField.getText());
            // A blank or unparsable markup shows the bare cost. For example, a cost of 10000 with
            // a markup of 25 gives 10000 × 1.25 = 12500, rounded half-up to whole units.
            BigDecimal suggested = (markup == null) ? cost
                    : cost.multiply(BigDecimal.ONE.add(markup.divide(BigDecimal.valueOf(100))))
                            .setScale(0, RoundingMode.HALF_UP);
            sb.append("   ·   Bundle price (cost + markup): UGX ")
                    .append(String.format("%,.0f", suggested));
        }
        estimateLabel.setText(sb.toString());
    }

    private void populateFromExisting() {
        nameField.setText(existing.getName());
        codeField.setText(existing.getCode());
        categoryBox.setValue(existing.getCategory());
        typeBox.setValue(existing.getBundleType());
        pricingBox.setValue(existing.getPricingMethod());
        fixedPriceField.setText(existing.getFixedPrice() != null ? existing.getFixedPrice().toPlainString() : "");
        markupField.setText(existing.getMarkupPercent() != null ? existing.getMarkupPercent().toPlainString() : "");
        promoStartPicker.setValue(existing.getPromoStartDate());
        promoEndPicker.setValue(existing.getPromoEndDate());
        promoPriceField.setText(existing.getPromoPrice() != null ? existing.getPromoPrice().toPlainString() : "");
        activeCheck.setSelected(existing.isActive());
        notesArea.setText(existing.getNotes());
        componentCart.setAll(existing.getComponents().stream()
                .map(c -> new BundleComponent(c.getProduct(), c.getQuantity(), c.getUnitOfMeasure(),
                        c.isOptionalComponent(), c.getNotes()))
                .toList());
        // These calls are made explicitly because setValue fires no change event when the existing
        // values equal the defaults, and the field states and estimate still need to match the
        // loaded bundle.
        refreshPricingVisibility();
        updateEstimate();
    }

    // ── Validation / save ─────────────────────────────────────────────────────

    private boolean validate() {
        // The previous message is cleared first, and the first check that fails sets the message
        // and stops the rest.
        errorLabel.setText("");
        if (nameField.getText().isBlank() || codeField.getText().isBlank()) {
            errorLabel.setText("Name and code are required.");
            return false;
        }
        if (componentCart.isEmpty()) {
            errorLabel.setText("Add at least one component product.");
            return false;
        }
        // A price is required only for FIXED pricing. Zero is accepted, while a negative, blank or
        // unparsable entry is rejected.
        if (pricingBox.getValue() == ProductBundle.PricingMethod.FIXED) {
            BigDecimal fixed = parseOrNull(fixedPriceField.getText());
            if (fixed == null || fixed.compareTo(BigDecimal.ZERO) < 0) {
                errorLabel.setText("Enter a valid fixed selling price, or switch Pricing Method to Calculated.");
                return false;
            }
        }
        // The dates are compared only when both are set, and equal start and end dates pass.
        if (typeBox.getValue() == ProductBundle.BundleType.PROMOTIONAL
                && promoStartPicker.getValue() != null && promoEndPicker.getValue() != null
                && promoStartPicker.getValue().isAfter(promoEndPicker.getValue())) {
            errorLabel.setText("Promotional start date must be before the end date.");
            return false;
        }
        return true;
    }

    private ProductBundle trySave() {
        // A fresh bundle is built from the form even in edit mode. The id of the existing bundle
        // is passed to update separately.
        ProductBundle bundle = new ProductBundle();
        bundle.setName(nameField.getText().trim());
        bundle.setCode(codeField.getText().trim());
        bundle.setCategory(categoryBox.getValue());
        bundle.setBundleType(typeBox.getValue());
        bundle.setPricingMethod(pricingBox.getValue());
        bundle.setFixedPrice(parseOrNull(fixedPriceField.getText()));
        bundle.setMarkupPercent(parseOrNull(markupField.getText()));
        bundle.setPromoStartDate(promoStartPicker.getValue());
        bundle.setPromoEndDate(promoEndPicker.getValue());
        bundle.setPromoPrice(parseOrNull(promoPriceField.getText()));
        bundle.setActive(activeCheck.isSelected());
        bundle.setNotes(notesArea.getText());

        // Each cart line becomes a request that carries the product id rather than the Product
        // object.
        List<BundleService.ComponentRequest> requests = componentCart.stream()
                .map(c -> new BundleService.ComponentRequest(
                        c.getProduct().getId(), c.getQuantity(), c.getUnitOfMeasure(),
                        c.isOptionalComponent(), c.getNotes()))
                .toList();

        try {
            return isEdit
                    ? bundleService.update(existing.getId(), bundle, requests)
                    : bundleService.create(bundle, requests);
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return null;
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private BigDecimal parseOrNull(String s) {
        try {
            // Blank or unparsable text gives null. For example, "1,000" gives null because
            // BigDecimal does not accept grouping commas.
            return (s == null || s.isBlank()) ? null : new BigDecimal(s.trim());
        } catch (Exception e) {
            return null;
        }
    }

    private Label label(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        return l;
    }

    private String plain(BigDecimal value) {
        // For example, 10.50 becomes "10.5" and 10 stays "10", because toPlainString avoids the
        // exponent form that stripTrailingZeros would otherwise produce.
        return value == null ? "" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * This converter is shared by any combo that displays items through a name getter, and it
     * shows null as an empty string.
     */
    private <T> StringConverter<T> nameConverter(Function<T, String> namer) {
        return new StringConverter<>() {
            @Override public String toString(T t) { return t == null ? "" : namer.apply(t); }
            @Override public T fromString(String s) { return null; }
        };
    }
}
