/*
 * Builds and runs a point-of-sale screen. The left side finds products through a debounced search,
 * shown as a list or a card grid, plus barcode, bundle and service entry. Every pick lands in one
 * of two observable carts, one for product lines and one for service lines, and each change ends
 * in recalcTotals, which rewrites the totals labels from both carts and the amount-paid text.
 * completeSale validates the form, turns both carts into request records and hands them to
 * SalesService as a draft or a finished sale. It then records pending bundles against the saved
 * sale and resets every field. All services are looked up through SpringContextHolder while the
 * fields initialise, so the Spring context must be ready before the view is constructed.
 */
package com.ixrelio.sales.ui;

import com.ixrelio.bundle.BundleService;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.core.util.ExpressionEvaluator;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.messaging.Category;
import com.ixrelio.messaging.ui.SendMessageDialog;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductImageService;
import com.ixrelio.product.ProductLocation;
import com.ixrelio.product.ProductLocationService;
import com.ixrelio.product.ProductService;
import com.ixrelio.product.ProductUnit;
import com.ixrelio.product.UnitConversionService;
import com.ixrelio.product.ui.ProductCard;
import com.ixrelio.product.ui.UnitQuantityDialog;
import com.ixrelio.sales.ReceiptService;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleItem;
import com.ixrelio.sales.SalesService;
import com.ixrelio.services.ServicePricingService;
import com.ixrelio.services.ui.ServiceCartLine;

import java.io.File;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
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
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The new-sale screen: a product picker on the left (searchable as the user
 * types) and a cart on the right where quantity and unit price for each line
 * can be edited before checking out. Checkout either records a completed sale
 * (cash or credit) or saves it as a draft.
 */
public class NewSaleView extends BorderPane {

    /**
     * Each service is fetched from the Spring context during field initialisation, which runs
     * before the constructor body, so building this view needs the context already set up.
     */
    private final ProductService productService = SpringContextHolder.getBean(ProductService.class);
    private final CustomerService customerService = SpringContextHolder.getBean(CustomerService.class);
    private final SalesService salesService = SpringContextHolder.getBean(SalesService.class);
    private final ReceiptService receiptService = SpringContextHolder.getBean(ReceiptService.class);
    private final BundleService bundleService = SpringContextHolder.getBean(BundleService.class);
    private final UnitConversionService unitConversionService = SpringContextHolder.getBean(UnitConversionService.class);
    private final ProductLocationService productLocationService = SpringContextHolder.getBean(ProductLocationService.class);
    private final ProductImageService productImageService = SpringContextHolder.getBean(ProductImageService.class);
    /**
     * Holds bundles chosen through openBundlePicker until a non-draft sale succeeds and they can
     * be recorded against its id. resetForm and prefillFromSale clear it, so after a draft is
     * saved the list is empty again.
     */
    private final List<PendingBundleSale> pendingBundleSales = new java.util.ArrayList<>();
    private final ServicePricingService servicePricingService = SpringContextHolder.getBean(ServicePricingService.class);
    /**
     * Service lines are kept apart from the product cart. recalcTotals and completeSale add them
     * into every total, and both the services table and the visibility of its box are bound to
     * this list.
     */
    private final javafx.collections.ObservableList<ServiceCartLine> serviceCart = FXCollections.observableArrayList();
    private final TableView<ServiceCartLine> serviceTable = new TableView<>();
    private final Button addServiceButton = new Button("Add Service", new FontIcon(Feather.TOOL));
    /**
     * This is the table's own item list, so adding or removing lines here updates the table
     * directly. Changes to a line's fields only repaint after cartTable.refresh().
     */
    private final ObservableList<CartLine> cart = FXCollections.observableArrayList();
    private final TableView<CartLine> cartTable = new TableView<>();

    // Picker controls: the classic list (name-heavy) or a visual grid of
    // ProductCards (image/category-heavy). A toggle switches between them in-place.
    private final ListView<Product> suggestionsList = new ListView<>();
    /**
     * Holds one ProductCard per search result. refreshSuggestions rebuilds it from the same
     * results that fill suggestionsList, so both views always show the same products.
     */
    private final FlowPane productGrid = new FlowPane();
    /**
     * Its children are the list at index 0 and the grid's ScrollPane at index 1. switchPickerView
     * reads index 1 directly, so that order must be kept.
     */
    private final StackPane pickerSwitcher = new StackPane();
    private final TextField productSearchField = new TextField();
    private final TextField barcodeScanField = new TextField();
    private final Button addBundleButton = new Button("Add Bundle", new FontIcon(Feather.PACKAGE));
    private final Button decreaseQtyButton = new Button("", new FontIcon(Feather.MINUS));
    private final Button increaseQtyButton = new Button("", new FontIcon(Feather.PLUS));
    /**
     * A single shared timer for the text search. Each keystroke restarts it, so refreshSuggestions
     * runs only once typing has paused for 300 ms.
     */
    private final PauseTransition searchPause = new PauseTransition(Duration.millis(300));
    /**
     * Written only by switchPickerView.
     */
    private boolean pickerGridMode = false;

    private final ComboBox<Customer> customerBox = new ComboBox<>();
    private final ToggleGroup saleTypeGroup = new ToggleGroup();
    private final RadioButton cashRadio = new RadioButton("Cash");
    private final RadioButton creditRadio = new RadioButton("Credit");
    private final TextField amountPaidField = new TextField();
    private final ComboBox<CashBankTransaction.AccountType> paymentChannelBox = new ComboBox<>();
    private final TextArea notesArea = new TextArea();
    /**
     * This box is enabled only while Credit is selected, through the listener in
     * buildCheckoutPanel. completeSale also requires the credit flag, so a ticked box alone never
     * produces an invoice.
     */
    private final javafx.scene.control.CheckBox generateInvoiceCheck = new javafx.scene.control.CheckBox("Generate Invoice");
    /**
     * Defaults to 30 days from today when the form is built and on every reset. Leaving Credit
     * sets it to null.
     */
    private final javafx.scene.control.DatePicker dueDatePicker = new javafx.scene.control.DatePicker();
    private final TextField paymentTermsField = new TextField();

    /**
     * Written only by recalcTotals. The Full button reads totalValue's text back to get a number.
     */
    private final Label subtotalValue = new Label();
    private final Label discountValue = new Label();
    private final Label totalValue = new Label();
    private final Label balanceValue = new Label();
    private final Label profitValue = new Label();
    /**
     * A single shared message line. Validation failures, barcode misses, service re-add failures
     * and save errors all write here, and most actions clear it first.
     */
    private final Label errorLabel = new Label();

    /**
     * Stored as a Consumer so completeSale can call accept(null). The no-op default lets a sale
     * complete before any callback has been set.
     */
    private Consumer<Void> onSaleCompleted = v -> {};

    /**
     * The picker is built first, and building it already runs an unfiltered search that fills both
     * the list and the grid.
     */
    public NewSaleView() {
        setPadding(new Insets(20));
        setLeft(buildProductPicker());
        setCenter(buildCartAndCheckout());
        BorderPane.setMargin(getCenter(), new Insets(0, 0, 0, 20));
    }

    /**
     * Wraps the Runnable. A later call replaces the earlier callback rather than adding a second
     * one.
     */
    public void setOnSaleCompleted(Runnable callback) {
        this.onSaleCompleted = v -> callback.run();
    }

    // ------------------------------------------------------------------
    // Left: product picker
    // ------------------------------------------------------------------

    private VBox buildProductPicker() {
        // Lays out, top to bottom: title, barcode and search row, list/grid toggle, bundle and
        // service buttons, then the picker stack. Both picker views send a clicked product to
        // addToCart.
        Label title = new Label("Find Product");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));

        // Barcode scan field
        barcodeScanField.setPromptText("Scan barcode...");
        barcodeScanField.setPrefWidth(150);
        // Pressing Enter runs the barcode lookup at once, without the search debounce.
        barcodeScanField.setOnAction(e -> handleBarcodeScan());
        barcodeScanField.setTooltip(new Tooltip("Scan or type a barcode and press Enter to add the product directly to the cart."));

        // Debounced text search
        productSearchField.setPromptText("Search by name or code...");
        // The finish handler is replaced on every keystroke, so when the pause ends it searches
        // for the latest text, not the first. playFromStart restarts the full 300 ms wait.
        productSearchField.textProperty().addListener((obs, old, val) -> {
            searchPause.setOnFinished(e -> refreshSuggestions(val));
            searchPause.playFromStart();
        });

        // Search row: barcode + text field
        HBox.setHgrow(productSearchField, Priority.ALWAYS);
        HBox searchRow = new HBox(8, barcodeScanField, productSearchField);
        searchRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(productSearchField, Priority.ALWAYS);

        // Toggle between list and grid view
        javafx.scene.control.ToggleButton listToggle = new javafx.scene.control.ToggleButton("", new FontIcon(Feather.LIST));
        javafx.scene.control.ToggleButton gridToggle = new javafx.scene.control.ToggleButton("", new FontIcon(Feather.GRID));
        javafx.scene.control.ToggleGroup pickerToggleGroup = new javafx.scene.control.ToggleGroup();
        // The two toggles share a group so only one shows as pressed. The list toggle starts
        // selected to match the switchPickerView(false) call further down.
        listToggle.setToggleGroup(pickerToggleGroup);
        gridToggle.setToggleGroup(pickerToggleGroup);
        listToggle.setSelected(true);
        listToggle.setStyle(UiTheme.secondaryButtonStyle());
        gridToggle.setStyle(UiTheme.secondaryButtonStyle());
        listToggle.setOnAction(e -> switchPickerView(false));
        gridToggle.setOnAction(e -> switchPickerView(true));
        HBox toggleRow = new HBox(6, listToggle, gridToggle);
        toggleRow.setAlignment(Pos.CENTER_LEFT);

        // Bundle button
        addBundleButton.setStyle(UiTheme.secondaryButtonStyle());
        addBundleButton.setMaxWidth(Double.MAX_VALUE);
        addBundleButton.setOnAction(e -> openBundlePicker());

        suggestionsList.setPrefWidth(300);
        suggestionsList.setPrefHeight(480);
        // Each cell builds a two-line graphic: the name, then code, category, brand, selling price
        // and stock joined by middle dots. A missing category or brand shows "-". Empty cells
        // clear both graphic and text because cells are reused while scrolling.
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
                String categoryText = product.getCategory() != null ? product.getCategory().getName() : "-";
                String brandText = product.getBrand() != null ? product.getBrand() : "-";
                Label details = new Label(product.getCode()
                        + "  ·  " + categoryText
                        + "  ·  " + brandText
                        + "  ·  UGX " + String.format("%,.0f", product.getSellingPrice())
                        + "  ·  " + stockDisplayText(product));
                details.setFont(Font.font("Segoe UI", 11));
                details.setTextFill(Color.web("#6B7688"));
                setGraphic(new VBox(2, name, details));
                setText(null);
            }
        });
        // Any click adds the currently selected product, including a click on an item that was
        // already selected. A click that leaves nothing selected does nothing.
        suggestionsList.setOnMouseClicked(e -> {
            Product selected = suggestionsList.getSelectionModel().getSelectedItem();
            if (selected != null) {
                addToCart(selected);
            }
        });

        // Visual grid alternative to the list.
        productGrid.setHgap(12);
        productGrid.setVgap(12);
        // Fit-to-width makes the FlowPane wrap its cards into rows at the picker's width instead
        // of growing sideways.
        ScrollPane gridScroll = new ScrollPane(productGrid);
        gridScroll.setFitToWidth(true);
        gridScroll.setPrefViewportHeight(480);
        gridScroll.setStyle("-fx-background-color: transparent;");

        // Added list first and grid second, which is the order switchPickerView relies on when it
        // calls get(1).
        pickerSwitcher.getChildren().addAll(suggestionsList, gridScroll);
        // Must run after both views are in the stack, since switchPickerView casts child 1. The
        // empty-term refresh then loads every product.
        switchPickerView(false);
        refreshSuggestions("");

        addServiceButton.setStyle(UiTheme.secondaryButtonStyle());
        addServiceButton.setMaxWidth(Double.MAX_VALUE);
        addServiceButton.setOnAction(e -> openServicePicker());
        addServiceButton.setTooltip(new Tooltip("Add a service (labour, time, hire...) to this sale. Optional - a sale can be products only."));

        HBox.setHgrow(addBundleButton, Priority.ALWAYS);
        HBox.setHgrow(addServiceButton, Priority.ALWAYS);
        HBox bundleServiceRow = new HBox(8, addBundleButton, addServiceButton);
        VBox box = new VBox(10, title, searchRow, toggleRow, bundleServiceRow, pickerSwitcher);
        box.setPrefWidth(300);
        return box;
    }

    /**
     * Looks up the trimmed text with findByBarcode. On a hit it clears the error and the field and
     * sends the product through addToCart, which may still open the quantity dialog. On a miss the
     * text stays in the field so it can be corrected. Focus returns to the field either way, ready
     * for the next scan.
     */
    private void handleBarcodeScan() {
        String barcode = barcodeScanField.getText().trim();
        if (barcode.isEmpty()) {
            errorLabel.setText("Please scan or enter a barcode.");
            return;
        }
        Product product = productService.findByBarcode(barcode);
        if (product == null) {
            errorLabel.setText("Product with barcode '" + barcode + "' not found.");
        } else {
            errorLabel.setText("");
            addToCart(product);
            barcodeScanField.clear();
        }
        barcodeScanField.requestFocus();
    }

    /**
     * Shows one view and hides the other. setManaged(false) also takes the hidden view out of
     * layout, so it occupies no space in the stack.
     */
    private void switchPickerView(boolean grid) {
        pickerGridMode = grid;
        suggestionsList.setVisible(!grid);
        suggestionsList.setManaged(!grid);
        ScrollPane gridScroll = (ScrollPane) pickerSwitcher.getChildren().get(1);
        gridScroll.setVisible(grid);
        gridScroll.setManaged(grid);
    }

    /**
     * A null or blank term loads all products; otherwise the trimmed term goes to search. The
     * three service calls that follow fetch locations, units and default images for every result
     * id at once, each keyed by product id, instead of querying once per card.
     */
    private void refreshSuggestions(String term) {
        List<Product> results = (term == null || term.isBlank())
                ? productService.findAll()
                : productService.search(term.trim());

        // Batch-load locations, units and default images for all results at once
        List<Long> productIds = results.stream().map(Product::getId).collect(Collectors.toList());
        Map<Long, ProductLocation> locationMap = productLocationService.findPrimaryLocationsByProductIds(productIds);
        Map<Long, List<ProductUnit>> unitMap = unitConversionService.findActiveUnitsByProductIds(productIds);
        Map<Long, com.ixrelio.product.ProductImage> defaultImageMap = productImageService.findDefaultImagesByProductIds(productIds);

        // The list gets a fresh observable copy of the results, and the grid is cleared and
        // rebuilt, so no cards from the previous search remain.
        suggestionsList.setItems(FXCollections.observableArrayList(results));
        productGrid.getChildren().clear();
        for (Product product : results) {
            ProductLocation loc = locationMap.get(product.getId());
            List<ProductUnit> units = unitMap.get(product.getId());
            // An image from the default-image map wins; otherwise the product's own image path is
            // used. A product missing from the location or unit map gets null for that card.
            String defaultPath = defaultImageMap.containsKey(product.getId())
                    ? defaultImageMap.get(product.getId()).getImagePath()
                    : product.getImagePath();
            // The lambda captures this iteration's product, so each card adds its own product.
            productGrid.getChildren().add(new ProductCard(product, () -> addToCart(product), defaultPath, loc, units));
        }
    }

    /**
     * The stock line shown in picker suggestions — a decomposed breakdown
     * when the stock splits into more than one unit part, or the plain
     * quantity in the base unit otherwise.
     */
    private String stockDisplayText(Product product) {
        // decompose splits the on-hand quantity into unit parts. When there is one part or none,
        // the plain number is shown with trailing zeros stripped, followed by the unit of measure,
        // so 12.000 is shown as "12" plus the unit.
        List<UnitConversionService.DecomposedQuantity> parts =
                unitConversionService.decompose(product, product.getQuantityOnHand());
        return parts.size() > 1
                ? unitConversionService.decomposeToDisplayString(product, product.getQuantityOnHand())
                : product.getQuantityOnHand().stripTrailingZeros().toPlainString() + " " + product.getUnitOfMeasure();
    }

    /**
     * Clears any old error, then shows the service dialog. Only a confirmed result adds a
     * ServiceCartLine, built from the dialog's input, quote, final price and worker name;
     * cancelling leaves the service cart as it was.
     */
    private void openServicePicker() {
        errorLabel.setText("");
        new com.ixrelio.services.ui.ServicePickerDialog()
                .showAndWait()
                .ifPresent(result -> {
                    serviceCart.add(new ServiceCartLine(
                            result.input(), result.quote(), result.finalPrice(), result.workerName()));
                    recalcTotals();
                });
    }

    /**
     * Builds a read-only table over serviceCart. Name, detail, quantity, price and profit are
     * shown as formatted strings, and removal is the only change a user can make here.
     */
    private VBox buildServiceBox() {
        TableColumn<ServiceCartLine, String> nameCol = new TableColumn<>("Service");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().serviceName()));
        nameCol.setPrefWidth(170);

        TableColumn<ServiceCartLine, String> detailCol = new TableColumn<>("Details");
        detailCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().detail()));
        detailCol.setPrefWidth(170);

        TableColumn<ServiceCartLine, String> qtyCol = new TableColumn<>("Qty");
        // stripTrailingZeros followed by toPlainString shows 2.00 as "2" and prints 10 as "10"
        // rather than "1E+1".
        qtyCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().quantity().stripTrailingZeros().toPlainString()));
        qtyCol.setPrefWidth(60);

        TableColumn<ServiceCartLine, String> priceCol = new TableColumn<>("Price");
        priceCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().finalPrice())));
        priceCol.setPrefWidth(110);

        TableColumn<ServiceCartLine, String> profitCol = new TableColumn<>("Profit");
        profitCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().profit())));
        profitCol.setPrefWidth(100);

        TableColumn<ServiceCartLine, Void> removeCol = new TableColumn<>("");
        removeCol.setCellFactory(col -> new TableCell<>() {
            private final Button removeButton = new Button("", new FontIcon(Feather.X));

            {
                removeButton.setStyle(UiTheme.secondaryButtonStyle());
                removeButton.setOnAction(e -> {
                    // Looks up the row's service by its index in the table's items, which is
                    // serviceCart itself, removes it, then recomputes totals.
                    serviceCart.remove(getTableView().getItems().get(getIndex()));
                    recalcTotals();
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : removeButton);
            }
        });
        removeCol.setPrefWidth(40);

        serviceTable.getColumns().addAll(List.of(nameCol, detailCol, qtyCol, priceCol, profitCol, removeCol));
        serviceTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        serviceTable.setItems(serviceCart);
        serviceTable.setPrefHeight(150);
        // Only takes up space once a service has been added.
        Label title = new Label("Services");
        title.setFont(Font.font("Segoe UI", javafx.scene.text.FontWeight.BOLD, 14));
        VBox box = new VBox(6, title, serviceTable);
        // Bound to whether the list is empty. With no services the box is hidden and unmanaged, so
        // it leaves no gap under the product table.
        box.visibleProperty().bind(Bindings.isNotEmpty(serviceCart));
        box.managedProperty().bind(Bindings.isNotEmpty(serviceCart));
        return box;
    }

    private void openBundlePicker() {
        // A confirmed bundle is spread into cart lines, one per component, each merged through
        // mergeBundleLine at its allocated price.
        BundlePickerDialog dialog = new BundlePickerDialog();
        dialog.showAndWait().ifPresent(result -> {
            // Add bundle lines to cart (merged with existing lines when same product)
            for (BundleService.BundleSaleLine line : result.lines()) {
                mergeBundleLine(line.product(), line.quantity(), line.allocatedUnitPrice());
            }
            // Remember the bundle sale so it can be recorded against the sale once it is saved.
            java.math.BigDecimal revenue = result.lines().stream()
                    .map(l -> l.allocatedUnitPrice().multiply(l.quantity()))
                    .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
            java.math.BigDecimal cost = result.lines().stream()
                    .map(l -> l.product().getBuyingPrice().multiply(l.quantity()))
                    .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
            // Kept with the bundle id and count so completeSale can record it once the sale has an
            // id.
            pendingBundleSales.add(new PendingBundleSale(result.bundleId(), result.quantity(), revenue, cost,
                    result.lines().stream().collect(Collectors.toMap(l -> l.product().getId(),
                            BundleService.BundleSaleLine::quantity, java.math.BigDecimal::add))));
            cartTable.refresh();
            recalcTotals();
        });
    }

    /**
     * Bundle quantities are in base units, so a match must be a line with no display unit. A line
     * held in a pack unit is left alone, and a separate base line is added instead.
     */
    private void mergeBundleLine(Product product, java.math.BigDecimal baseQuantity, java.math.BigDecimal unitPrice) {
        // Merge only into a line for the same product that has no display unit;
        // the unit price is blended by quantity.
        for (CartLine line : cart) {
            if (line.getProduct().getId().equals(product.getId())
                    && line.getDisplayUnitName() == null) {
                java.math.BigDecimal newQty = line.getQuantity().add(baseQuantity);
                // The blended price keeps the line total equal to the sum of both parts. For
                // example, 4 at 1,000 plus 2 at 700 gives (4000 + 1400) / 6 = 900.0000, kept to
                // four decimals with HALF_UP.
                java.math.BigDecimal blendedPrice = line.getUnitPrice().multiply(line.getQuantity())
                        .add(unitPrice.multiply(baseQuantity))
                        .divide(newQty, 4, java.math.RoundingMode.HALF_UP);
                line.setQuantity(newQty);
                line.setUnitPrice(blendedPrice);
                cartTable.refresh();
                recalcTotals();
                return;
            }
        }
        CartLine newLine = new CartLine(product);
        newLine.setQuantity(baseQuantity);
        newLine.setUnitPrice(unitPrice);
        cart.add(newLine);
        recalcTotals();
    }

    /**
     * With one sales-unit option or none, a product already in the cart is only selected and
     * scrolled into view; its quantity must then be changed in the table or with the +/- buttons.
     * A new product, or any multi-unit product, goes through UnitQuantityDialog.forSale for unit,
     * quantity and price.
     */
    private void addToCart(Product product) {
        // Products with several sales units always go through the quantity
        // dialog. A single-unit product that is already in the cart is just
        // selected instead of being added again.
        List<UnitConversionService.UnitOption> options = unitConversionService.salesUnitOptions(product);
        boolean multiUnit = options.size() > 1;

        if (!multiUnit) {
            CartLine existing = findBaseCartLine(product);
            if (existing != null) {
                cartTable.getSelectionModel().select(existing);
                cartTable.scrollTo(existing);
                return;
            }
        }

        UnitQuantityDialog.forSale(product).showAndWait().ifPresent(result -> {
            // A result in the product's own unit of measure is stored with no display unit. It
            // then merges with other base lines, and the table shows its base quantity.
            boolean isBase = isBaseUnitResult(product, result.displayUnitName());
            mergeOrAddLine(product, result.baseQuantity(),
                    isBase ? null : result.displayUnitName(),
                    isBase ? null : result.displayUnitQuantity(),
                    result.unitPrice());
        });
    }

    // The first cart line for the product, whatever unit it is in.
    private CartLine findBaseCartLine(Product product) {
        // Products are compared by id, so two Product objects loaded separately still match.
        // Returns null when the product is not in the cart.
        return cart.stream()
                .filter(l -> l.getProduct().getId().equals(product.getId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Objects.equals treats two nulls as equal, so two base lines, which have no display unit,
     * count as the same unit.
     */
    private boolean sameUnit(String first, String second) {
        return java.util.Objects.equals(first, second);
    }

    // A dialog result in the product's own unit of measure is treated as the base line.
    private boolean isBaseUnitResult(Product product, String resultDisplayUnitName) {
        // The comparison is exact and case-sensitive, so a unit name that differs only in case is
        // treated as a display unit.
        return java.util.Objects.equals(resultDisplayUnitName, product.getUnitOfMeasure());
    }

    /**
     * Core "add with these display-unit semantics" - finds a matching cart line
     * for the same product+unit and merges onto it, or creates a fresh line.
     */
    private void mergeOrAddLine(Product product, java.math.BigDecimal baseQuantity,
                                 String displayUnitName, java.math.BigDecimal displayUnitQuantity,
                                 java.math.BigDecimal unitPrice) {
        // A line matches only when both the product id and the display unit agree. The base
        // quantity is added, and the per-base-unit price is blended by quantity in the same way as
        // mergeBundleLine.
        for (CartLine existing : cart) {
            if (existing.getProduct().getId().equals(product.getId())
                    && sameUnit(existing.getDisplayUnitName(), displayUnitName)) {
                java.math.BigDecimal newBaseQty = existing.getQuantity().add(baseQuantity);
                java.math.BigDecimal blendedPrice = existing.getUnitPrice()
                        .multiply(existing.getQuantity())
                        .add(unitPrice.multiply(baseQuantity))
                        .divide(newBaseQty, 4, java.math.RoundingMode.HALF_UP);
                existing.setQuantity(newBaseQty);
                existing.setUnitPrice(blendedPrice);
                // Display quantities are added only when both sides have one; otherwise the
                // incoming value is kept, which for two base lines is null. For example, 3 bottles
                // plus 2 bottles gives 5 bottles.
                java.math.BigDecimal newDisplayQty = existing.getDisplayUnitQuantity() != null && displayUnitQuantity != null
                        ? existing.getDisplayUnitQuantity().add(displayUnitQuantity)
                        : displayUnitQuantity;
                existing.setDisplayUnit(displayUnitName, newDisplayQty);
                cartTable.refresh();
                recalcTotals();
                // The merged or new line is selected so the +/- buttons act on it straight away.
                cartTable.getSelectionModel().select(existing);
                return;
            }
        }
        CartLine newLine = new CartLine(product);
        newLine.setQuantity(baseQuantity);
        newLine.setUnitPrice(unitPrice);
        newLine.setDisplayUnit(displayUnitName, displayUnitQuantity);
        cart.add(newLine);
        recalcTotals();
        cartTable.getSelectionModel().select(newLine);
    }

    /**
     * Adjusts the selected cart line by {@code direction} (+1 to increase, -1 to
     * decrease) of one whole conversion unit. For a pack/carton line this steps
     * the display-unit quantity (e.g. 5 pieces -> 4 pieces); for a plain line it
     * steps the base quantity. Reaching zero or below removes the line.
     */
    private void adjustSelectedQuantity(int direction) {
        // With no selection nothing happens; the selection listener also keeps both buttons
        // disabled in that case.
        CartLine line = cartTable.getSelectionModel().getSelectedItem();
        if (line == null) {
            return;
        }
        if (line.getDisplayUnitName() != null && line.getDisplayUnitQuantity() != null) {
            // For a display-unit line the step is one display unit, and the base quantity is
            // rebuilt as display quantity times factor. For example, 4 packs at factor 6 step up
            // to 5 packs and 30 base units. With no factor found, the display quantity is used as
            // the base quantity as it stands.
            java.math.BigDecimal factor = conversionFactorFor(line.getProduct(), line.getDisplayUnitName());
            java.math.BigDecimal newDisplayQty = line.getDisplayUnitQuantity()
                    .add(java.math.BigDecimal.valueOf(direction));
            // Zero or below removes the line and returns at once, skipping the refresh and
            // reselect at the end.
            if (newDisplayQty.compareTo(java.math.BigDecimal.ZERO) <= 0) {
                cart.remove(line);
                recalcTotals();
                return;
            }
            line.setDisplayUnit(line.getDisplayUnitName(), newDisplayQty);
            // Only quantities change here; the stored per-base-unit price is left as it was.
            line.setQuantity(factor != null
                    ? newDisplayQty.multiply(factor)
                    : newDisplayQty);
        } else {
            // A plain line steps by one base unit, so 2.5 becomes 3.5 or 1.5.
            java.math.BigDecimal newQty = line.getQuantity().add(java.math.BigDecimal.valueOf(direction));
            if (newQty.compareTo(java.math.BigDecimal.ZERO) <= 0) {
                cart.remove(line);
                recalcTotals();
                return;
            }
            line.setQuantity(newQty);
        }
        cartTable.refresh();
        recalcTotals();
        // Reselecting after the refresh keeps the same line chosen, so repeated clicks keep acting
        // on it.
        cartTable.getSelectionModel().select(line);
    }

    /**
     * Searches the product's sales units for this exact name, skipping the base option. Returns
     * null when the name matches only the base unit or nothing, and callers then use the display
     * quantity unscaled.
     */
    private java.math.BigDecimal conversionFactorFor(Product product, String unitName) {
        for (UnitConversionService.UnitOption opt : unitConversionService.salesUnitOptions(product)) {
            if (opt.unitName().equals(unitName) && !opt.isBase()) {
                return opt.conversionFactor();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Right: cart table + checkout
    // ------------------------------------------------------------------

    private VBox buildCartAndCheckout() {
        // The cart table is built before the checkout panel, because the panel's totals box runs
        // recalcTotals over the cart while it is being built.
        buildCartTable();
        VBox checkoutPanel = buildCheckoutPanel();

        Label title = new Label("Current Sale");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));

        Button refreshButton = new Button("", new FontIcon(Feather.REFRESH_CW));
        refreshButton.setStyle(UiTheme.secondaryButtonStyle());
        refreshButton.setTooltip(new Tooltip("Reset the sale form (clear cart, reload suggestions)"));
        refreshButton.setOnAction(e -> refreshView());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox titleRow = new HBox(10, title, spacer, refreshButton, buildQuantityControls());
        titleRow.setAlignment(Pos.CENTER_LEFT);

        VBox cartBox = new VBox(10, titleRow, cartTable, buildServiceBox());
        VBox.setVgrow(cartTable, Priority.ALWAYS);

        return new VBox(16, cartBox, checkoutPanel);
    }

    /**
     * Both buttons start disabled and are enabled by the cart selection listener. Decrease passes
     * -1 and increase passes +1 to adjustSelectedQuantity.
     */
    private HBox buildQuantityControls() {
        decreaseQtyButton.setStyle(UiTheme.secondaryButtonStyle());
        increaseQtyButton.setStyle(UiTheme.secondaryButtonStyle());
        decreaseQtyButton.setTooltip(new Tooltip("Decrease quantity of selected line"));
        increaseQtyButton.setTooltip(new Tooltip("Increase quantity of selected line"));
        decreaseQtyButton.setDisable(true);
        increaseQtyButton.setDisable(true);
        decreaseQtyButton.setOnAction(e -> adjustSelectedQuantity(-1));
        increaseQtyButton.setOnAction(e -> adjustSelectedQuantity(1));
        HBox box = new HBox(6, decreaseQtyButton, increaseQtyButton);
        box.setAlignment(Pos.CENTER_RIGHT);
        return box;
    }

    private void buildCartTable() {
        TableColumn<CartLine, String> nameCol = new TableColumn<>("Product");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getProduct().getName()));
        nameCol.setPrefWidth(160);

        TableColumn<CartLine, String> unitCol = new TableColumn<>("Unit");
        // A display-unit line shows that unit's name; any other line shows the product's unit of
        // measure.
        unitCol.setCellValueFactory(c -> {
            CartLine line = c.getValue();
            if (line.getDisplayUnitName() != null) {
                return new SimpleStringProperty(line.getDisplayUnitName());
            }
            // Fall back to "unit" when the product has no unit of measure
            String baseUnit = line.getProduct().getUnitOfMeasure();
            return new SimpleStringProperty(baseUnit != null ? baseUnit : "unit");
        });
        unitCol.setPrefWidth(80);

        TableColumn<CartLine, String> qtyCol = new TableColumn<>("Qty");
        // The value shown, and so the value edited, is the display quantity when one is set. The
        // commit handler below therefore reads the typed number in that same unit.
        qtyCol.setCellValueFactory(c -> {
            CartLine line = c.getValue();
            if (line.getDisplayUnitQuantity() != null) {
                // Display qty matches what operator thinks (5 bottles not 2.5 cases)
                return new SimpleStringProperty(
                        line.getDisplayUnitQuantity().stripTrailingZeros().toPlainString());
            }
            return new SimpleStringProperty(
                    line.getQuantity().stripTrailingZeros().toPlainString());
        });
        // TextFieldTableCell lets the cell be edited by typing. A commit arrives as text and is
        // evaluated in the handler below.
        qtyCol.setCellFactory(TextFieldTableCell.forTableColumn());
        qtyCol.setOnEditCommit(e -> {
            try {
                CartLine line = e.getRowValue();
                // Any exception from evaluating the text or comparing the result is caught below,
                // and the line keeps its previous values.
                java.math.BigDecimal newQty = ExpressionEvaluator.evaluate(e.getNewValue().trim());
                // A zero or negative result removes the line rather than storing it.
                if (newQty.compareTo(java.math.BigDecimal.ZERO) <= 0) {
                    cart.remove(line);
                } else if (line.getDisplayUnitQuantity() != null && line.getDisplayUnitName() != null) {
                    // Edit display-quantity; recalculate base qty using the unit's conversion factor.
                    java.math.BigDecimal factor = conversionFactorFor(line.getProduct(), line.getDisplayUnitName());
                    // For a pack line the base quantity becomes the typed quantity times the
                    // factor, so 3 packs at factor 12 gives 36 base units; with no factor the
                    // typed number is used directly. The per-base-unit price is left untouched.
                    line.setQuantity(factor != null
                            ? newQty.multiply(factor)
                            : newQty);
                    line.setDisplayUnit(line.getDisplayUnitName(), newQty);
                } else {
                    line.setQuantity(newQty);
                }
            } catch (Exception ignored) {
                // Keep previous value if input invalid
            }
            // The refresh and recalculation run even after a failed parse, so the cell shows the
            // stored value again.
            cartTable.refresh();
            recalcTotals();
        });

        TableColumn<CartLine, String> priceCol = new TableColumn<>("Unit Price");
        // For a display-unit line with a non-zero display quantity, the price shown is lineTotal
        // divided by the display quantity to four places, with trailing zeros stripped. For
        // example, a line total of 6,000 over 5 packs shows 1200. Other lines show the stored base
        // price unchanged.
        priceCol.setCellValueFactory(c -> {
            CartLine line = c.getValue();
            if (line.getDisplayUnitName() != null
                    && line.getDisplayUnitQuantity() != null
                    && line.getDisplayUnitQuantity().compareTo(java.math.BigDecimal.ZERO) != 0) {
                // Show price per display-unit (e.g. per bottle, not per case)
                // so operator edits the same number they entered in the dialog.
                java.math.BigDecimal perUnitPrice = line.lineTotal()
                        .divide(line.getDisplayUnitQuantity(), 4, java.math.RoundingMode.HALF_UP);
                return new SimpleStringProperty(perUnitPrice.stripTrailingZeros().toPlainString());
            }
            return new SimpleStringProperty(line.getUnitPrice().toPlainString());
        });
        priceCol.setCellFactory(TextFieldTableCell.forTableColumn());
        priceCol.setOnEditCommit(e -> {
            try {
                CartLine line = e.getRowValue();
                java.math.BigDecimal newPrice = ExpressionEvaluator.evaluate(e.getNewValue().trim());
                // Negative prices are ignored, and the line keeps its old price; zero is accepted.
                if (newPrice.compareTo(java.math.BigDecimal.ZERO) >= 0) {
                    if (line.getDisplayUnitName() != null
                            && line.getDisplayUnitQuantity() != null
                            && line.getDisplayUnitQuantity().compareTo(java.math.BigDecimal.ZERO) != 0) {
                        // User edits "price per bottle" but storage is per-base-unit.
                        // Convert back: pricePerBase = pricePerBottle × bottleQty ÷ baseQty.
                        // Use high precision to avoid rounding errors.
                        java.math.BigDecimal pricePerBase = newPrice
                                .multiply(line.getDisplayUnitQuantity())
                                .divide(line.getQuantity(), 6, java.math.RoundingMode.HALF_UP);
                        line.setUnitPrice(pricePerBase);
                    } else {
                        line.setUnitPrice(newPrice);
                    }
                }
            } catch (Exception ignored) {
                // Keep previous value if input invalid
            }
            cartTable.refresh();
            recalcTotals();
        });
        priceCol.setPrefWidth(140);

        TableColumn<CartLine, String> lineTotalCol = new TableColumn<>("Line Total");
        lineTotalCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().lineTotal())));

        TableColumn<CartLine, Void> removeCol = new TableColumn<>("");
        removeCol.setCellFactory(col -> new TableCell<>() {
            private final Button removeButton = new Button("", new FontIcon(Feather.X));

            {
                removeButton.setStyle("-fx-background-color: transparent; -fx-cursor: hand;");
                removeButton.setOnAction(e -> {
                    // Removes the row's own item rather than going by index. Every non-empty row
                    // shows the button.
                    cart.remove(getTableRow().getItem());
                    recalcTotals();
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : removeButton);
            }
        });
        removeCol.setPrefWidth(40);

        cartTable.getColumns().addAll(List.of(nameCol, unitCol, qtyCol, priceCol, lineTotalCol, removeCol));
        cartTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        cartTable.setEditable(true);
        cartTable.setItems(cart);
        cartTable.setPrefHeight(260);
        cartTable.setPlaceholder(new Label("Search for a product on the left and click it to add to the sale."));

        // The +/- buttons are enabled only while a cart line is selected.
        cartTable.getSelectionModel().selectedItemProperty().addListener((obs, old, sel) -> {
            boolean hasSelection = sel != null;
            increaseQtyButton.setDisable(!hasSelection);
            decreaseQtyButton.setDisable(!hasSelection);
        });

        // Rows are tinted from CartLine's own checks. A price below floor takes precedence over
        // exceeding stock, so a line with both shows only the first tint. The style is cleared in
        // every other case because rows are reused for other lines, and tints only change when
        // rows repaint, which is why edits call cartTable.refresh().
        cartTable.setRowFactory(tv -> new TableRow<>() {
            @Override
            protected void updateItem(CartLine item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setStyle("");
                    return;
                }
                if (item.isPriceBelowFloor()) {
                    setStyle("-fx-background-color: #FDECEC;");
                } else if (item.exceedsStock()) {
                    setStyle("-fx-background-color: #FDF3E4;");
                } else {
                    setStyle("");
                }
            }
        });
    }

    /**
     * Builds the payment form, the totals box and the action buttons. Customers are loaded first,
     * and the null item that loadCustomers puts at the top is shown as the walk-in entry through
     * this converter.
     */
    private VBox buildCheckoutPanel() {
        loadCustomers();
        customerBox.setPromptText("Walk-in (cash) customer");
        customerBox.setMaxWidth(Double.MAX_VALUE);
        customerBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(Customer c) {
                return c == null ? "Walk-in (cash) customer" : c.getName();
            }

            @Override
            public Customer fromString(String s) {
                // The combo box keeps the default non-editable mode, so typed text never has to be
                // turned back into a Customer.
                return null;
            }
        });

        Button refreshCustomerButton = new Button("", new FontIcon(Feather.REFRESH_CW));
        refreshCustomerButton.setStyle(UiTheme.secondaryButtonStyle());
        refreshCustomerButton.setOnAction(e -> loadCustomers());
        refreshCustomerButton.setTooltip(new Tooltip("Refresh customer list"));
        HBox customerRow = new HBox(6, customerBox, refreshCustomerButton);
        HBox.setHgrow(customerBox, Priority.ALWAYS);

        cashRadio.setToggleGroup(saleTypeGroup);
        creditRadio.setToggleGroup(saleTypeGroup);
        cashRadio.setSelected(true);
        HBox saleTypeRow = new HBox(16, cashRadio, creditRadio);

        // Invoice option — only meaningful for credit sales
        generateInvoiceCheck.setSelected(false);
        generateInvoiceCheck.setDisable(true); // enabled when Credit is selected
        // Leaving Credit disables the invoice box and clears its tick, the due date and the terms;
        // selecting Credit only enables the box. Because the date is set to null here, switching
        // back to Credit leaves it empty until a date is picked again.
        creditRadio.selectedProperty().addListener((obs, was, isNow) -> {
            generateInvoiceCheck.setDisable(!isNow);
            if (!isNow) {
                generateInvoiceCheck.setSelected(false);
                dueDatePicker.setValue(null);
                paymentTermsField.clear();
            }
        });
        dueDatePicker.setPromptText("Due date");
        dueDatePicker.setValue(LocalDate.now().plusDays(30)); // default 30 days
        dueDatePicker.setPrefWidth(150);
        paymentTermsField.setPromptText("Payment terms");
        paymentTermsField.setPrefWidth(150);
        HBox invoiceOptions = new HBox(16, generateInvoiceCheck, dueDatePicker, paymentTermsField);
        invoiceOptions.setAlignment(Pos.CENTER_LEFT);

        // "Full" button auto-fills the amount paid with the current total, so
        // fully paying out doesn't require reading the total off the totals
        // box and typing the same number twice.
        Button fullPaymentButton = new Button("Full", new FontIcon(Feather.CHECK_CIRCLE));
        fullPaymentButton.setStyle(UiTheme.secondaryButtonStyle());
        // recalcTotals runs first so the label reflects the current carts. The "UGX " prefix and
        // the grouping commas are then stripped, so "UGX 12,500" becomes 12500. The label is
        // rounded to whole units by formatMoney, so the amount filled in is the rounded total.
        fullPaymentButton.setOnAction(e -> {
            recalcTotals();
            String totalText = totalValue.getText().replace("UGX ", "").replace(",", "");
            if (!totalText.isEmpty()) {
                try {
                    java.math.BigDecimal total = new java.math.BigDecimal(totalText);
                    amountPaidField.setText(total.toPlainString());
                } catch (NumberFormatException ignored) {
                    // recalcTotals produced a non-numeric total somehow - leave the field alone
                }
            }
        });

        amountPaidField.textProperty().addListener((obs, old, val) -> recalcTotals());
        HBox amountRow = new HBox(6, amountPaidField, fullPaymentButton);
        HBox.setHgrow(amountPaidField, Priority.ALWAYS);

        // Every account type is offered. CASH is the default, and resetForm restores it.
        paymentChannelBox.setItems(FXCollections.observableArrayList(CashBankTransaction.AccountType.values()));
        paymentChannelBox.setValue(CashBankTransaction.AccountType.CASH);
        paymentChannelBox.setMaxWidth(Double.MAX_VALUE);
        notesArea.setPromptText("Notes (optional)");
        notesArea.setPrefRowCount(2);

        GridPane form = new GridPane();
        form.setHgap(16);
        form.setVgap(8);

        // Labels take a quarter of the form's width and the fields take the rest.
        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setPercentWidth(25);
        ColumnConstraints fieldCol = new ColumnConstraints();
        fieldCol.setPercentWidth(75);
        form.getColumnConstraints().addAll(labelCol, fieldCol);
        form.setMinWidth(400);
        form.setMaxWidth(Double.MAX_VALUE);

        form.addRow(0, mutedLabel("Customer"), customerRow);
        form.addRow(1, mutedLabel("Sale type"), saleTypeRow);
        form.addRow(2, mutedLabel("Invoice"), invoiceOptions);
        form.addRow(3, mutedLabel("Amount paid"), amountRow);
        form.addRow(4, mutedLabel("Received into"), paymentChannelBox);
        form.addRow(5, mutedLabel("Notes"), notesArea);

        GridPane.setHgrow(customerRow, Priority.ALWAYS);
        GridPane.setHgrow(saleTypeRow, Priority.ALWAYS);
        GridPane.setHgrow(amountRow, Priority.ALWAYS);
        GridPane.setHgrow(paymentChannelBox, Priority.ALWAYS);
        GridPane.setHgrow(notesArea, Priority.ALWAYS);

        VBox totalsBox = buildTotalsBox();

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        Button completeButton = new Button("Complete Sale", new FontIcon(Feather.CHECK));
        completeButton.setStyle(UiTheme.primaryButtonStyle());
        completeButton.setMaxWidth(Double.MAX_VALUE);
        // Both buttons go through completeSale; the flag chooses between a full sale and a draft.
        completeButton.setOnAction(e -> completeSale(false));

        Button saveDraftButton = new Button("Save as Draft", new FontIcon(Feather.SAVE));
        saveDraftButton.setStyle(UiTheme.secondaryButtonStyle());
        saveDraftButton.setMaxWidth(Double.MAX_VALUE);
        saveDraftButton.setOnAction(e -> completeSale(true));

        Button pickRequestButton = new Button("📦 Send Pick Request", new FontIcon(Feather.SEND));
        pickRequestButton.setStyle(UiTheme.secondaryButtonStyle());
        pickRequestButton.setMaxWidth(Double.MAX_VALUE);
        pickRequestButton.setOnAction(e -> openPickRequestDialog());
        // Disabled while the product cart is empty; service lines alone do not enable it.
        pickRequestButton.disableProperty().bind(Bindings.isEmpty(cart));

        VBox buttonPanel = new VBox(8, completeButton, saveDraftButton, pickRequestButton);

        GridPane bottomGrid = new GridPane();
        bottomGrid.setHgap(20);
        // The form gets 65% of the bottom row and the totals get 35%.
        ColumnConstraints colForm = new ColumnConstraints();
        colForm.setPercentWidth(65);
        colForm.setFillWidth(true);
        ColumnConstraints colTotals = new ColumnConstraints();
        colTotals.setPercentWidth(35);
        colTotals.setFillWidth(true);
        bottomGrid.getColumnConstraints().addAll(colForm, colTotals);
        bottomGrid.add(form, 0, 0);
        bottomGrid.add(totalsBox, 1, 0);

        VBox panel = new VBox(14, bottomGrid, errorLabel, buttonPanel);
        panel.setPadding(new Insets(16));
        panel.setStyle(UiTheme.cardStyle());
        return panel;
    }

    /**
     * Runs recalcTotals once while building, so the labels show zero amounts before anything is
     * added.
     */
    private VBox buildTotalsBox() {
        subtotalValue.setFont(Font.font("Segoe UI", 13));
        discountValue.setFont(Font.font("Segoe UI", 13));
        totalValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 16));
        balanceValue.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 13));
        profitValue.setFont(Font.font("Segoe UI", 12));
        profitValue.setTextFill(Color.web("#6B7688"));

        VBox box = new VBox(6,
                totalsRow("Subtotal", subtotalValue),
                totalsRow("Discount", discountValue),
                new Separator(),
                totalsRow("Total", totalValue),
                totalsRow("Balance due", balanceValue),
                profitValue);
        box.setMinWidth(250);
        box.setMaxWidth(Double.MAX_VALUE);
        recalcTotals();
        return box;
    }

    /**
     * The growing spacer pushes the value label to the right edge of the row.
     */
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
     * Replaces the items with a fresh findAll each time, so the refresh button and resetForm pick
     * up newly saved customers.
     */
    private void loadCustomers() {
        ObservableList<Customer> items = FXCollections.observableArrayList(customerService.findAll());
        items.add(0, null); // the walk-in entry, rendered via the converter above
        customerBox.setItems(items);
    }

    /**
     * Subtotal is quantity times the product's selling price, before discount; discount, total and
     * profit come from CartLine's own methods. Service lines add their standard total, discount,
     * final price and profit to the same sums.
     */
    private void recalcTotals() {
        java.math.BigDecimal subtotal = cart.stream()
                .map(CartLine::lineStandard)
                .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
        java.math.BigDecimal discount = cart.stream()
                .map(CartLine::lineDiscount)
                .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
        java.math.BigDecimal total = cart.stream()
                .map(CartLine::lineTotal)
                .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
        java.math.BigDecimal profit = cart.stream()
                .map(CartLine::lineProfit)
                .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);

        for (ServiceCartLine sl : serviceCart) {
            subtotal = subtotal.add(sl.standardTotal());
            discount = discount.add(sl.discount());
            total = total.add(sl.finalPrice());
            profit = profit.add(sl.profit());
        }

        java.math.BigDecimal amountPaid = parsePaid();
        // Balance is total minus the parsed amount paid, floored at zero. A total of 10,000 with
        // 12,000 paid shows 0; with 4,000 paid it shows 6,000.
        java.math.BigDecimal balance = total.subtract(amountPaid);
        if (balance.compareTo(java.math.BigDecimal.ZERO) < 0) {
            balance = java.math.BigDecimal.ZERO;
        }

        subtotalValue.setText(formatMoney(subtotal));
        discountValue.setText(formatMoney(discount));
        totalValue.setText(formatMoney(total));
        balanceValue.setText(formatMoney(balance));
        profitValue.setText("Estimated profit: " + formatMoney(profit));
    }

    /**
     * Any exception from evaluating the text counts as zero paid, so the totals still compute
     * while the field holds something unreadable.
     */
    private java.math.BigDecimal parsePaid() {
        try {
            return ExpressionEvaluator.evaluate(amountPaidField.getText().trim());
        } catch (Exception e) {
            return java.math.BigDecimal.ZERO;
        }
    }

    /**
     * Compares each line's unit price times quantity with its lineTotal and stops at the first
     * line off by more than 0.01, naming that product in the error label. For example, 3 ×
     * 333.3333 = 999.9999 against a total of 1,000 differs by 0.0001 and passes.
     */
    private boolean cartLinesAreConsistent() {
        // Allow a one-cent rounding difference. Block completion if any line is
        // more than a cent off what unit price x quantity would suggest.
        java.math.BigDecimal tolerance = new java.math.BigDecimal("0.01");
        for (CartLine line : cart) {
            java.math.BigDecimal expected = line.getUnitPrice().multiply(line.getQuantity());
            java.math.BigDecimal actual = line.lineTotal();
            if (expected.subtract(actual).abs().compareTo(tolerance) > 0) {
                errorLabel.setText("Line total for " + line.getProduct().getName()
                        + " doesn't match unit price × quantity. Please review that line before submitting.");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in this order: something in either cart, a customer for a non-draft credit sale,
     * a positive amount for a non-draft cash sale, then line consistency. Each failure writes the
     * error label and returns before any service is called. Drafts skip the customer and payment
     * checks.
     */
    private void completeSale(boolean draft) {
        errorLabel.setText("");
        if (cart.isEmpty() && serviceCart.isEmpty()) {
            errorLabel.setText("Add at least one product or service.");
            return;
        }
        boolean isCredit = creditRadio.isSelected();
        Customer customer = customerBox.getValue();
        if (isCredit && customer == null && !draft) {
            errorLabel.setText("Credit sales require a customer.");
            return;
        }

        String paidText = amountPaidField.getText().trim();
        if (!isCredit && !draft) {
            // Cash sales must have an amount paid
            if (paidText.isEmpty()) {
                errorLabel.setText("Enter amount paid.");
                return;
            }
            try {
                java.math.BigDecimal paid = ExpressionEvaluator.evaluate(paidText);
                if (paid.compareTo(java.math.BigDecimal.ZERO) <= 0) {
                    errorLabel.setText("Amount must be > 0.");
                    return;
                }
            } catch (Exception e) {
                errorLabel.setText("Invalid amount: " + e.getMessage());
                return;
            }
        } else if (!draft && !paidText.isEmpty()) {
            try {
                ExpressionEvaluator.evaluate(paidText);
            } catch (Exception e) {
                errorLabel.setText("Invalid amount: " + e.getMessage());
                return;
            }
        }

        if (!cartLinesAreConsistent()) {
            return;
        }

        // The total is recomputed from both carts rather than read from the rounded label, so it
        // keeps full precision for the overpayment comparison.
        java.math.BigDecimal total = cart.stream().map(CartLine::lineTotal).reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add)
                .add(serviceCart.stream().map(sl -> sl.finalPrice()).reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add));
        java.math.BigDecimal amountPaid = parsePaid();

        // Overpayment on a non-draft sale must be confirmed. For example, 50,000 paid on a total
        // of 42,500 shows 7,500 change. OK records the payment as exactly the total; Cancel
        // returns with nothing saved. A credit sale paid above its total goes through the same
        // prompt.
        if (!draft && amountPaid.compareTo(total) > 0) {
            java.math.BigDecimal change = amountPaid.subtract(total);
            Alert changeAlert = new Alert(Alert.AlertType.CONFIRMATION);
            changeAlert.setTitle("Overpayment");
            changeAlert.setHeaderText("Change to give to customer");
            changeAlert.setContentText("You entered UGX " + amountPaid + " but the total is UGX " + total + ".\n"
                    + "Please give the customer UGX " + change + " in change.\n\n"
                    + "The sale will be recorded with payment of UGX " + total + ".");
            changeAlert.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            if (changeAlert.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) {
                return;
            }
            amountPaid = total;
            amountPaidField.setText(total.toPlainString());
        }
        final java.math.BigDecimal finalAmountPaid = amountPaid;

        // Quantity is sent in base units; the display unit name and quantity
        // are passed along with it.
        List<SalesService.SaleLineRequest> lines = cart.stream()
                .map(line -> new SalesService.SaleLineRequest(
                        line.getProduct().getId(),
                        line.getQuantity(),
                        line.getUnitPrice(),
                        line.getDisplayUnitName(),
                        line.getDisplayUnitQuantity()))
                .toList();

        // Service lines are submitted together with the product lines above.
        List<com.ixrelio.services.ServicePricingService.ServiceLineInput> serviceInputs =
                serviceCart.stream().map(ServiceCartLine::input).toList();

        // Any exception from saving, recording bundles or the dialogs ends up in the catch below.
        // The carts and fields are then left as they were, since resetForm is skipped.
        try {
            if (draft) {
                // A draft sends no payment, channel or invoice data, only the customer id (null
                // for walk-in), type, product lines, service inputs and notes.
                Sale draftSale = salesService.createDraftSale(
                        customer != null ? customer.getId() : null,
                        isCredit ? Sale.SaleType.CREDIT : Sale.SaleType.CASH,
                        lines,
                        serviceInputs,
                        notesArea.getText());
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Draft Saved");
                alert.setHeaderText("Draft " + draftSale.getSaleNumber() + " saved");
                alert.setContentText("You can edit or confirm it later from the Sales History.");
                alert.showAndWait();
            } else {
                // Invoice data is sent only for a credit sale with the box ticked; otherwise the
                // due date and terms go as null.
                boolean generateInvoice = generateInvoiceCheck.isSelected() && isCredit;
                java.time.LocalDate dueDate = generateInvoice ? dueDatePicker.getValue() : null;
                String paymentTerms = generateInvoice ? paymentTermsField.getText() : null;

                Sale sale = salesService.createSale(
                        customer != null ? customer.getId() : null,
                        isCredit ? Sale.SaleType.CREDIT : Sale.SaleType.CASH,
                        lines,
                        serviceInputs,
                        finalAmountPaid,
                        paymentChannelBox.getValue(),
                        notesArea.getText(),
                        generateInvoice,
                        dueDate,
                        paymentTerms);
                // After a successful sale, record each pending bundle sale against it, unless its
                // items were removed from the cart or reduced there.
                Map<Long, java.math.BigDecimal> inCart = cart.stream().collect(Collectors.toMap(
                        l -> l.getProduct().getId(), CartLine::getQuantity, java.math.BigDecimal::add));
                for (PendingBundleSale pending : pendingBundleSales) {
                    if (pending.baseQuantities().entrySet().stream().anyMatch(e -> inCart
                            .getOrDefault(e.getKey(), java.math.BigDecimal.ZERO).compareTo(e.getValue()) < 0)) {
                        continue;
                    }
                    pending.baseQuantities().forEach((id, q) -> inCart.merge(id, q.negate(), java.math.BigDecimal::add));
                    // Each pending bundle is recorded with the saved sale's id, number and date,
                    // and only after createSale has returned. Drafts never reach this loop.
                    bundleService.recordBundleSale(
                            pending.bundleId(), pending.quantity(),
                            sale.getId(), sale.getSaleNumber(), sale.getSaleDate(),
                            pending.totalRevenue(), pending.totalCost());
                }
                showSaleConfirmation(sale);
            }
            // The reset and the completion callback run on both paths, after their dialogs have
            // closed.
            resetForm();
            onSaleCompleted.accept(null);
        } catch (Exception e) {
            // Only the exception's message is shown.
            errorLabel.setText(e.getMessage());
        }
    }

    /**
     * The document label follows the saved sale: "Invoice" when one was generated, "Receipt"
     * otherwise, and both the View and Print buttons use it. The appreciation button is added only
     * when the customer has a non-blank phone. The chosen button is compared by identity with
     * these local ButtonType objects.
     */
    private void showSaleConfirmation(Sale sale) {
        Alert confirmation = new Alert(Alert.AlertType.INFORMATION);
        confirmation.setTitle("Sale Completed");
        confirmation.setHeaderText("Sale " + sale.getSaleNumber() + " recorded");
        confirmation.setContentText("Total: " + formatMoney(sale.getTotal())
                + "\nBalance due: " + formatMoney(sale.getBalanceDue()));

        String docType = sale.isInvoiceGenerated() ? "Invoice" : "Receipt";
        ButtonType viewDocBtn = new ButtonType("View " + docType);
        ButtonType printDocBtn = new ButtonType("Print " + docType);
        ButtonType sendAppreciationBtn = new ButtonType("Send Appreciation");
        ButtonType closeBtn = new ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE);

        java.util.List<ButtonType> buttons = new java.util.ArrayList<>();
        buttons.add(viewDocBtn);
        buttons.add(printDocBtn);

        boolean hasPhone = sale.getCustomer() != null
                && sale.getCustomer().getPhone() != null
                && !sale.getCustomer().getPhone().isBlank();
        if (hasPhone) {
            buttons.add(sendAppreciationBtn);
        }
        buttons.add(closeBtn);

        confirmation.getButtonTypes().setAll(buttons);
        confirmation.showAndWait().ifPresent(button -> {
            if (button == viewDocBtn) {
                viewReceipt(sale);
            } else if (button == printDocBtn) {
                printTextReceipt(sale);
            } else if (button == sendAppreciationBtn) {
                sendAppreciation(sale);
            }
        });
    }

    /**
     * Generates the PDF through ReceiptService and asks the service to open it. When opening
     * reports false, the saved path is shown so the file can be found by hand. Generation errors
     * go to an error dialog.
     */
    private void viewReceipt(Sale sale) {
        try {
            File pdf = receiptService.generateReceipt(sale);
            boolean opened = receiptService.openFile(pdf);
            if (!opened) {
                Alert info = new Alert(Alert.AlertType.INFORMATION);
                info.setTitle("Receipt Saved");
                info.setHeaderText("Couldn't open a PDF viewer automatically");
                info.setContentText("The receipt was saved to:\n" + pdf.getAbsolutePath());
                info.showAndWait();
            }
        } catch (Exception e) {
            showError("Receipt Error", "Could not generate the receipt", e.getMessage());
        }
    }

    /**
     * A read-only, non-wrapping monospaced area keeps text that is aligned with spaces in its
     * columns.
     */
    private void viewTextReceipt(Sale sale) {
        String text = receiptService.getTextReceiptContent(sale);
        TextArea textArea = new TextArea(text);
        textArea.setFont(Font.font("Consolas", 13));
        textArea.setEditable(false);
        textArea.setWrapText(false);
        textArea.setPrefWidth(500);
        textArea.setPrefHeight(400);

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Text Receipt");
        dialog.getDialogPane().setContent(textArea);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.setResizable(true);
        dialog.showAndWait();
    }

    /**
     * Printing runs in a background Task so the UI thread stays responsive, and the progress alert
     * is opened with show() so it does not block. The Task's succeeded and failed handlers run
     * back on the FX thread, which is why they can close the alert and open new dialogs.
     */
    private void printTextReceipt(Sale sale) {
        Alert progressAlert = new Alert(Alert.AlertType.INFORMATION);
        progressAlert.setTitle("Printing");
        progressAlert.setHeaderText("Printing receipt...");
        progressAlert.setContentText("Please wait...");
        progressAlert.getButtonTypes().setAll(ButtonType.CANCEL);
        ProgressIndicator indicator = new ProgressIndicator();
        progressAlert.getDialogPane().setGraphic(indicator);
        // The converter returns null for any button, so the alert never produces a result.
        progressAlert.setResultConverter(b -> null);
        progressAlert.show();

        Task<Void> printTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                receiptService.printTextReceipt(sale);
                return null;
            }
        };

        printTask.setOnSucceeded(e -> {
            progressAlert.close();
            Alert success = new Alert(Alert.AlertType.INFORMATION);
            success.setTitle("Print Successful");
            success.setHeaderText("Receipt printed successfully.");
            success.setContentText("Click 'View Text Receipt' to see what was sent to the printer.");
            ButtonType viewButton = new ButtonType("View Text Receipt", ButtonBar.ButtonData.LEFT);
            ButtonType okButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
            success.getButtonTypes().setAll(viewButton, okButton);
            success.showAndWait().ifPresent(btn -> {
                if (btn == viewButton) viewTextReceipt(sale);
            });
        });

        printTask.setOnFailed(e -> {
            progressAlert.close();
            Throwable ex = printTask.getException();
            String msg = ex != null ? ex.getMessage() : "Unknown error";
            Alert error = new Alert(Alert.AlertType.ERROR, "Failed to print: " + msg);
            error.show();
        });

        // The Task is started on its own new thread only after both handlers are set.
        new Thread(printTask).start();
    }

    /**
     * Fills a thank-you template whose {{customerName}}, {{saleNumber}} and {{total}} markers
     * match the placeholder keys below. It opens SendMessageDialog linked to this sale through the
     * "SALE" type and the sale id. It is reached only from the confirmation button that requires a
     * phone.
     */
    private void sendAppreciation(Sale sale) {
        String customerName = sale.getCustomer() != null ? sale.getCustomer().getName() : "Walk-in customer";
        String customerPhone = sale.getCustomer() != null ? sale.getCustomer().getPhone() : null;
        String customerEmail = null; // no e-mail address is passed

        // Map.of does not accept null values, so every value here must be non-null. customerName
        // has a walk-in fallback, and formatMoney never returns null.
        java.util.Map<String, String> placeholders = java.util.Map.of(
                "customerName", customerName,
                "saleNumber", sale.getSaleNumber(),
                "total", formatMoney(sale.getTotal())
        );

        String subject = "Thank you for your purchase!";
        String body = "Dear {{customerName}},\n\n"
                + "Thank you for choosing us. We truly appreciate your business and hope you enjoy your purchase.\n\n"
                + "Your sale reference: {{saleNumber}}\n"
                + "Total: {{total}}\n\n"
                + "If you have any questions, please don't hesitate to contact us.\n\n"
                + "Best regards,\n"
                + "The Lakeside Trading Team";

        SendMessageDialog dialog = new SendMessageDialog(
                "Send Appreciation",
                customerEmail,
                customerPhone,
                placeholders,
                null,
                "SALE",
                sale.getId(),
                Category.CUSTOMER,
                subject,
                body,
                SendMessageDialog.PreferredChannel.BOTH
        );

        dialog.showAndWait();
    }

    private void showError(String title, String header, String content) {
        Alert error = new Alert(Alert.AlertType.ERROR);
        error.setTitle(title);
        error.setHeaderText(header);
        error.setContentText(content);
        error.showAndWait();
    }

    /**
     * Clears pending bundles and both carts, restores every checkout control to its default, then
     * reloads customers and the unfiltered product list and recomputes totals, which now read
     * zero. The due date is set after cashRadio is selected because that selection fires the
     * credit listener, which sets the date to null.
     */
    private void resetForm() {
        pendingBundleSales.clear();
        cart.clear();
        serviceCart.clear();
        amountPaidField.clear();
        notesArea.clear();
        customerBox.setValue(null);
        cashRadio.setSelected(true);
        paymentChannelBox.setValue(CashBankTransaction.AccountType.CASH);
        generateInvoiceCheck.setSelected(false);
        dueDatePicker.setValue(LocalDate.now().plusDays(30));
        paymentTermsField.clear();
        loadCustomers();
        refreshSuggestions("");
        recalcTotals();
        errorLabel.setText("");
    }

    /**
     * Resets the entire sale screen - clears the cart and all form fields,
     * and reloads suggestions. Called by the refresh button.
     */
    public void refreshView() {
        resetForm();
    }

    /**
     * Rounds to whole units with grouping separators, so 12500.6 becomes "UGX 12,501" because
     * Formatter rounds BigDecimal HALF_UP. A null amount prints as "UGX 0".
     */
    private static String formatMoney(java.math.BigDecimal amount) {
        if (amount == null) {
            return "UGX 0";
        }
        return "UGX " + String.format("%,.0f", amount);
    }

    /**
     * Pre-fills the cart with the lines from a voided sale, so the
     * operator can re-enter the sale correctly without re-searching and
     * re-adding every item by hand. Customer and sale type are copied over;
     * amount paid is left empty so it has to be entered again.
     */
    public void prefillFromSale(Sale sale) {
        // Clears the product cart and pending bundles, then adds one line per sold item with no
        // merging.
        cart.clear();
        pendingBundleSales.clear();
        for (SaleItem item : sale.getItems()) {
            CartLine line = new CartLine(item.getProduct());
            line.setQuantity(item.getQuantity());
            // The unit price is the item's final price divided by its quantity to two places, so
            // 1,000 for a quantity of 3 becomes 333.33.
            line.setUnitPrice(
                    item.getFinalPrice().divide(item.getQuantity(), 2, java.math.RoundingMode.HALF_UP));
            if (item.hasCustomDisplayUnit()) {
                line.setDisplayUnit(item.getDisplayUnitName(), item.getDisplayUnitQuantity());
            }
            cart.add(line);
        }
        // Rebuild service lines by re-quoting them the same way a fresh pick
        // would. Lines without a linked service are skipped.
        serviceCart.clear();
        // Each service line is re-quoted through servicePricingService from its stored inputs. The
        // new quote's standard price becomes the line's final price, so an earlier price override
        // does not carry over.
        for (com.ixrelio.services.SaleServiceLine old : sale.getServiceLines()) {
            if (old.getServiceId() == null) {
                continue;
            }
            try {
                // Parse the stored input summary ("key=value;key=value") back into a value map.
                java.util.Map<String, java.math.BigDecimal> values = null;
                if (old.getInputSummary() != null && !old.getInputSummary().isBlank()) {
                    values = new java.util.LinkedHashMap<>();
                    // Parts without "=" are skipped, and the split limit of 2 keeps any later "="
                    // inside the value. A value that is not a number throws, which sends that
                    // whole service line to the catch.
                    for (String part : old.getInputSummary().split(";")) {
                        String[] kv = part.split("=", 2);
                        if (kv.length == 2) {
                            values.put(kv[0], new java.math.BigDecimal(kv[1]));
                        }
                    }
                }
                var input = new com.ixrelio.services.ServicePricingService.ServiceLineInput(
                        old.getServiceId(), old.getQuantity(), old.getDurationMinutes(),
                        values, null,
                        old.getWorkerId(), old.getSupervisorId(), old.getNotes());
                var quote = servicePricingService.quote(input);
                serviceCart.add(new ServiceCartLine(input, quote, quote.standardPrice(), old.getWorkerName()));
            } catch (Exception ex) {
                // Reported in the error label; the remaining lines are still re-added.
                errorLabel.setText("Service '" + old.getServiceName() + "' could not be re-added: " + ex.getMessage());
            }
        }
        // Selecting Credit enables the invoice box through the listener; selecting Cash clears the
        // invoice options.
        customerBox.setValue(sale.getCustomer());
        // Keep the original sale type.
        if (sale.getSaleType() == Sale.SaleType.CREDIT) {
            creditRadio.setSelected(true);
        } else {
            cashRadio.setSelected(true);
        }
        amountPaidField.clear();
        // The note names the voided sale and appends its old notes in brackets when they are not
        // blank.
        notesArea.setText("Corrected re-entry of voided sale " + sale.getSaleNumber()
                + (sale.getNotes() != null && !sale.getNotes().isBlank()
                ? " (" + sale.getNotes() + ")" : ""));
        recalcTotals();
    }

    /** Bundle sold in this cart; recorded against the sale once it is saved. */
    private record PendingBundleSale(Long bundleId, int quantity,
                                     java.math.BigDecimal totalRevenue, java.math.BigDecimal totalCost,
                                     Map<Long, java.math.BigDecimal> baseQuantities) {}

    /**
     * Only product lines are sent; service lines are left out. The dialog gets a new list of the
     * same CartLine objects, so adding or removing cart lines afterwards does not change its list.
     * Because no sale exists yet, it gets a "DRAFT-" number built from the current time in
     * milliseconds.
     */
    private void openPickRequestDialog() {
        if (cart.isEmpty()) {
            errorLabel.setText("Add at least one product before sending a pick request.");
            return;
        }
        com.ixrelio.customer.Customer customer = customerBox.getValue();
        String customerName = customer != null ? customer.getName() : "Walk-in";
        String customerPhone = customer != null ? customer.getPhone() : null;
        // Placeholder sale number for the pick request
        String saleNumber = "DRAFT-" + System.currentTimeMillis();
        SendPickRequestDialog dialog = new SendPickRequestDialog(
                new java.util.ArrayList<>(cart), saleNumber, customerName, customerPhone);
        dialog.showAndWait();
    }
}
