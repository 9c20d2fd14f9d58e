/*
 * Shows every product's stock as either a table or a card grid, and fills both from the same query
 * result through refresh(). Typing in the search box, pressing the refresh button and saving a
 * stock adjustment all call refresh(). It reloads the products, replaces the table items, rebuilds
 * the cards, rewrites the summary line and clears the selection if the selected product no longer
 * appears. Both views write to the shared selectedProduct property, which enables the toolbar
 * buttons and drives card highlighting. After an adjustment is saved, the registered stock-changed
 * callback runs so that outside listeners can react.
 */
package com.ixrelio.inventory.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductImage;
import com.ixrelio.product.ProductImageService;
import com.ixrelio.product.ProductLocation;
import com.ixrelio.product.ProductLocationService;
import com.ixrelio.product.ProductService;
import com.ixrelio.product.UnitConversionService;
import com.ixrelio.product.ui.ProductCard;
import com.ixrelio.product.ui.ProductDetailDialog;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class StockLevelsView extends BorderPane {

    /**
     * The services are looked up from the Spring context while the field initialisers run, so the
     * context must already be started when this view is constructed.
     */
    private final ProductService productService = SpringContextHolder.getBean(ProductService.class);
    private final UnitConversionService unitConversionService = SpringContextHolder.getBean(UnitConversionService.class);
    private final ProductImageService productImageService = SpringContextHolder.getBean(ProductImageService.class);
    private final ProductLocationService productLocationService = SpringContextHolder.getBean(ProductLocationService.class);

    private final TableView<Product> tableView = new TableView<>();
    private final FlowPane gridPane = new FlowPane();
    /**
     * Child order matters here: index 0 is the grid's scroll pane and index 1 is the table, and
     * switchView reaches the grid by casting child 0.
     */
    private final StackPane viewSwitcher = new StackPane();
    private final TextField searchField = new TextField();
    private final Label summaryLabel = new Label();

    /**
     * This is the one selection shared by the table rows, the grid cards and the toolbar buttons;
     * null means nothing is selected.
     */
    private final ObjectProperty<Product> selectedProduct = new SimpleObjectProperty<>();
    private final Button adjustButton = new Button("Adjust Stock");
    private final Button viewDetailsButton = new Button("View Details");
    private final Button historyButton = new Button("View History");
    private final Button batchesButton = new Button("Cost Batches");

    /**
     * switchView writes this mode flag; in the code shown, nothing reads it back.
     */
    private boolean gridMode = false;

    /**
     * Starts as a no-op, so openAdjustDialog can call accept(null) even when no callback was ever
     * registered.
     */
    private Consumer<Void> onStockChanged = v -> {};

    public StockLevelsView() {
        setPadding(new Insets(24));
        setTop(buildHeader());

        buildTable();

        gridPane.setHgap(16);
        gridPane.setVgap(16);
        gridPane.setPadding(new Insets(4, 0, 0, 0));
        // The grid scroll pane must be added before the table, because switchView reads child 0 as
        // the grid.
        viewSwitcher.getChildren().addAll(gridScroll(), tableView);
        setCenter(viewSwitcher);
        // Re-highlights by comparing each card's product with the new selection, so selecting a
        // table row also moves the grid highlight.
        selectedProduct.addListener((obs, old, newVal) -> {
            for (Node node : gridPane.getChildren()) {
                if (node instanceof ProductCard card) {
                    card.setSelected(card.getProduct().equals(newVal));
                }
            }
        });
        BorderPane.setMargin(viewSwitcher, new Insets(16, 0, 0, 0));

        // Default to Table view
        switchView(false);
        
        // This runs after buildTable and the grid setup, because refresh fills both views; with an
        // empty search field it loads every product.
        refresh();

        // The four buttons stay disabled until a table row or grid card sets a product. Their
        // handlers still check for null before opening a dialog.
        adjustButton.disableProperty().bind(selectedProduct.isNull());
        viewDetailsButton.disableProperty().bind(selectedProduct.isNull());
        historyButton.disableProperty().bind(selectedProduct.isNull());
        batchesButton.disableProperty().bind(selectedProduct.isNull());
    }

    private ScrollPane gridScroll() {
        ScrollPane scroll = new ScrollPane(gridPane);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent;");
        return scroll;
    }

    /**
     * Hiding a view also unmanages it, so the hidden view takes no part in the StackPane's layout.
     */
    private void switchView(boolean grid) {
        gridMode = grid;
        ScrollPane gridScrollNode = (ScrollPane) viewSwitcher.getChildren().get(0);
        gridScrollNode.setVisible(grid);
        gridScrollNode.setManaged(grid);
        tableView.setVisible(!grid);
        tableView.setManaged(!grid);
    }

    /**
     * Wraps the Runnable in the Consumer field; a later call replaces the earlier callback rather
     * than adding to it.
     */
    public void setOnStockChanged(Runnable callback) {
        this.onStockChanged = v -> callback.run();
    }

    private VBox buildHeader() {
        Label title = new Label("Stock Levels");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        summaryLabel.setFont(Font.font("Segoe UI", 12));
        summaryLabel.setTextFill(Color.web("#6B7688"));

        searchField.setPromptText("Search by name or code...");
        searchField.setPrefWidth(280);
        // Each text change triggers a full refresh, which means a service query and a rebuild of
        // both views on every keystroke.
        searchField.textProperty().addListener((obs, o, n) -> refresh());

        Button refreshButton = new Button();
        FontIcon refreshIcon = new FontIcon(Feather.REFRESH_CW);
        refreshIcon.setIconSize(18);
        refreshButton.setGraphic(refreshIcon);
        refreshButton.setTooltip(new Tooltip("Refresh stock levels"));
        refreshButton.setStyle("-fx-background-color: transparent; -fx-text-fill: " + UiTheme.COLOR_ACCENT + "; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refresh());

        adjustButton.setStyle(UiTheme.primaryButtonStyle());
        adjustButton.setOnAction(e -> {
            Product p = selectedProduct.get();
            if (p != null) openAdjustDialog(p);
        });

        viewDetailsButton.setStyle(UiTheme.secondaryButtonStyle());
        viewDetailsButton.setOnAction(e -> {
            Product p = selectedProduct.get();
            if (p != null) openViewDetails(p);
        });

        historyButton.setStyle(UiTheme.secondaryButtonStyle());
        historyButton.setOnAction(e -> {
            Product p = selectedProduct.get();
            if (p != null) {
                new ProductHistoryDialog(p).showAndWait();
            }
        });

        batchesButton.setStyle(UiTheme.secondaryButtonStyle());
        batchesButton.setOnAction(e -> {
            Product p = selectedProduct.get();
            if (p != null) {
                new BatchHistoryDialog(p).showAndWait();
            }
        });

        ToggleButton gridToggle = new ToggleButton("", new FontIcon(Feather.GRID));
        ToggleButton tableToggle = new ToggleButton("", new FontIcon(Feather.LIST));
        ToggleGroup toggleGroup = new ToggleGroup();
        gridToggle.setToggleGroup(toggleGroup);
        tableToggle.setToggleGroup(toggleGroup);
        // The table toggle starts pressed to match the constructor's switchView(false); the
        // ToggleGroup lets only one mode be pressed at a time.
        tableToggle.setSelected(true);

        gridToggle.setStyle(UiTheme.secondaryButtonStyle());
        tableToggle.setStyle(UiTheme.secondaryButtonStyle());

        gridToggle.setOnAction(e -> switchView(true));
        tableToggle.setOnAction(e -> switchView(false));

        Region spacer1 = new Region();
        HBox.setHgrow(spacer1, Priority.ALWAYS);
        Region spacer2 = new Region();
        HBox.setHgrow(spacer2, Priority.ALWAYS);

        // The two growing spacers share the spare width, so the action buttons sit between the
        // search controls and the view toggles at the right edge.
        HBox toolbar = new HBox(10, searchField, refreshButton, spacer1, viewDetailsButton, adjustButton, historyButton, batchesButton, spacer2, gridToggle, tableToggle);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        return new VBox(6, title, summaryLabel, toolbar);
    }

    private void buildTable() {
        TableColumn<Product, String> codeCol = new TableColumn<>("Code");
        codeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getCode()));

        TableColumn<Product, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getName()));
        nameCol.setPrefWidth(220);

        TableColumn<Product, String> qtyCol = new TableColumn<>("Qty on Hand");
        // For example, a quantity of 12.500 with unit "kg" shows as "12.5 kg", and with a blank
        // unit it shows as "12.5".
        qtyCol.setCellValueFactory(c -> new SimpleStringProperty(formatQty(c.getValue().getQuantityOnHand()) + unitSuffix(c.getValue())));
        qtyCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // The tooltip needs the row's Product and not just the cell text, so the cell
                // clears itself when the row is empty or has no item yet.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                    setTooltip(null);
                    return;
                }
                setText(value);
                Product product = getTableRow().getItem();
                // A tooltip appears only when the quantity breaks into more than one unit part; a
                // single-part quantity leaves no tooltip.
                List<UnitConversionService.DecomposedQuantity> parts = unitConversionService.decompose(
                        product, product.getQuantityOnHand());
                setTooltip(parts.size() > 1
                        ? new Tooltip(unitConversionService.decomposeToDisplayString(
                        product, product.getQuantityOnHand()))
                        : null);
            }
        });

        TableColumn<Product, String> reorderCol = new TableColumn<>("Reorder Level");
        reorderCol.setCellValueFactory(c -> new SimpleStringProperty(formatQty(c.getValue().getReorderLevel())));

        TableColumn<Product, String> valueCol = new TableColumn<>("Stock Value");
        valueCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().stockValue())));

        TableColumn<Product, String> statusCol = new TableColumn<>("Status");
        // The cell factory below matches the literal "Low stock", so changing this label means
        // changing that comparison too.
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().isLowStock() ? "Low stock" : "OK"));
        statusCol.setCellFactory(col -> new TableCell<>() {
            private Color defaultColor;
            private TableRow<?> listenedRow;
            private final ChangeListener<Boolean> rowSelectionListener = (obs, wasSelected, isSelected) ->
                    setTextFill(isSelected ? Color.YELLOW : defaultColor);

            @Override
            protected void updateItem(String status, boolean empty) {
                super.updateItem(status, empty);
                if (empty || status == null) { 
                    setText(null); 
                    setStyle(""); 
                    return; 
                }
                setText(status);
                defaultColor = "Low stock".equals(status) ? Color.web("#EB5757") : Color.web("#27AE60");
                // A selected row shows yellow text in place of the red or green status colour.
                if (getTableRow() != null && getTableRow().isSelected()) {
                    setTextFill(Color.YELLOW);
                } else {
                    setTextFill(defaultColor);
                }
                if (getTableRow() != listenedRow) {
                    // Recolours the text when selection changes without a new updateItem call,
                    // using the colour captured for this status.
                    if (listenedRow != null) listenedRow.selectedProperty().removeListener(rowSelectionListener);
                    listenedRow = getTableRow();
                    if (listenedRow != null) listenedRow.selectedProperty().addListener(rowSelectionListener);
                }
            }
        });

        tableView.getColumns().addAll(List.of(codeCol, nameCol, qtyCol, reorderCol, valueCol, statusCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No products yet — add some from the Products screen."));

        tableView.setRowFactory(tv -> {
            TableRow<Product> row = new TableRow<>();
            // Selecting a row publishes its item. On deselect, the selection is cleared only if it
            // still holds this row's product, so a deselect event that fires after another row's
            // select does not wipe the newer selection.
            row.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                if (isSelected) {
                    selectedProduct.set(row.getItem());
                } else if (row.getItem() != null && row.getItem().equals(selectedProduct.get())) {
                    selectedProduct.set(null);
                }
            });
            ContextMenu contextMenu = new ContextMenu();
            MenuItem adjustItem = new MenuItem("Adjust Stock", new FontIcon(Feather.SLIDERS));
            adjustItem.setOnAction(e -> {
                Product p = row.getItem();
                if (p != null) {
                    openAdjustDialog(p);
                }
            });
            
            MenuItem detailsItem = new MenuItem("View Details", new FontIcon(Feather.EYE));
            detailsItem.setOnAction(e -> {
                Product p = row.getItem();
                if (p != null) {
                    openViewDetails(p);
                }
            });
            
            MenuItem historyItem = new MenuItem("View History", new FontIcon(Feather.CLOCK));
            historyItem.setOnAction(e -> {
                Product p = row.getItem();
                if (p != null) {
                    new ProductHistoryDialog(p).showAndWait();
                }
            });
            
            MenuItem batchItem = new MenuItem("Cost Batches", new FontIcon(Feather.BOX));
            batchItem.setOnAction(e -> {
                Product p = row.getItem();
                if (p != null) {
                    new BatchHistoryDialog(p).showAndWait();
                }
            });
            contextMenu.getItems().addAll(adjustItem, detailsItem, historyItem, batchItem);
            // Empty filler rows get no context menu, because the binding swaps in null whenever
            // the row is empty.
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(contextMenu)
            );
            row.setOnMouseClicked(e -> {
                // A double-click opens the details dialog only on a row that holds a product;
                // single clicks are left to normal selection.
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    Product p = row.getItem();
                    if (p != null) {
                        openViewDetails(p);
                    }
                }
            });
            return row;
        });
    }

    private void refresh() {
        String term = searchField.getText();
        // A null or blank search lists every product; otherwise the trimmed term is searched, so "
        // bolt " becomes "bolt".
        List<Product> results = (term == null || term.isBlank())
                ? productService.findAll()
                : productService.search(term.trim());
        // A fresh list replaces the table's items on every refresh instead of updating the old one
        // in place.
        tableView.setItems(FXCollections.observableArrayList(results));
        // Rows whose reloaded product equals the old one (Product.equals compares ids) would keep
        // the old object and its quantities, so the rows are rebuilt.
        tableView.refresh();
        rebuildGrid(results);
        long lowStockCount = results.stream().filter(Product::isLowStock).count();
        // The product and low-stock counts come from the filtered results, but the total value
        // comes from the service on its own, so it does not shrink when a search narrows the list.
        // Example: "5 products  ·  UGX 1,250,000 total stock value  ·  2 low on stock".
        summaryLabel.setText(results.size() + " products  ·  " + formatMoney(productService.totalInventoryValue())
                + " total stock value  ·  " + lowStockCount + " low on stock");
            
        Product currentSelection = selectedProduct.get();
        // Uses Product.equals to swap the kept selection for its reloaded product, or clears it when
        // the product is gone; clearing also disables the four action buttons through their bindings.
        if (currentSelection != null) {
            selectedProduct.set(results.stream().filter(currentSelection::equals).findFirst().orElse(null));
        }
    }

    private void rebuildGrid(List<Product> results) {
        // The ids are gathered once, so images and locations come from two batch lookups instead
        // of one lookup per product.
        List<Long> productIds = results.stream().map(Product::getId).collect(Collectors.toList());
        Map<Long, ProductImage> defaultImageMap =
                productImageService.findDefaultImagesByProductIds(productIds);
        Map<Long, ProductLocation> locationMap =
                productLocationService.findPrimaryLocationsByProductIds(productIds);
        gridPane.getChildren().clear();
        for (Product product : results) {
            ProductImage defaultImg = defaultImageMap.get(product.getId());
            // Prefers the default image found by the image service and falls back to the product's
            // own image path when the map has no entry.
            String defaultPath = defaultImg != null ? defaultImg.getImagePath() : product.getImagePath();
            ProductLocation loc = locationMap.get(product.getId());
            // Clicking a card sets it as the shared selection, which the selection listener turns
            // into highlighting.
            ProductCard card = new ProductCard(product, () -> selectedProduct.set(product), defaultPath, loc, null, null, null, false);
            // Starting each new card with the current selection keeps the highlight on the same
            // product after a rebuild.
            card.setSelected(product.equals(selectedProduct.get()));
            gridPane.getChildren().add(card);
        }
    }

    private void openAdjustDialog(Product product) {
        AdjustStockDialog dialog = new AdjustStockDialog(product);
        // The dialog's result is optional; a reload and the callback happen only when it returns
        // true, so a cancel or a false result changes nothing here.
        dialog.showAndWait().ifPresent(changed -> {
            if (changed) {
                refresh();
                onStockChanged.accept(null);
            }
        });
    }

    private void openViewDetails(Product product) {
        ProductDetailDialog dialog = new ProductDetailDialog(product);
        dialog.showAndWait();
    }
    /**
     * Adds the unit with a leading space, and returns an empty string for a null or blank unit.
     */
    private String unitSuffix(Product product) {
        return (product.getUnitOfMeasure() == null || product.getUnitOfMeasure().isBlank()) ? "" : " " + product.getUnitOfMeasure();
    }

    private static String formatQty(BigDecimal qty) {
        // A null quantity shows as "0". toPlainString keeps the stripped value out of exponent
        // form, so 100.00 becomes "100" and not "1E+2".
        return qty == null ? "0" : qty.stripTrailingZeros().toPlainString();
    }

    private static String formatMoney(BigDecimal amount) {
        // A null amount shows as "UGX 0". The %,.0f pattern rounds to whole units and groups
        // digits by the default locale, so 1234567.6 gives "UGX 1,234,568".
        return amount == null ? "UGX 0" : "UGX " + String.format("%,.0f", amount);
    }
}
