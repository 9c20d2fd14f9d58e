/*
 * Shows the product catalogue either as a card grid or as a table, and both are fed by one result
 * list that refresh() builds. refresh() reads the search text, the deleted-products checkbox, the
 * zone and category boxes and the sort box. It queries the product service, narrows and sorts the
 * results in memory, then pushes the list into the table and rebuilds the grid cards from
 * bulk-loaded images, primary locations and units. Create, edit, delete and restore actions open
 * dialogs or confirmations, and call refresh() again after a success. Every view on screen is
 * kept in a static list so that refreshAllInstances() can reload them all at once.
 */
package com.ixrelio.product.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.inventory.ui.BatchHistoryDialog;
import com.ixrelio.product.Category;
import com.ixrelio.product.CategoryService;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductImage;
import com.ixrelio.product.ProductImageService;
import com.ixrelio.product.ProductLocation;
import com.ixrelio.product.ProductLocationService;
import com.ixrelio.product.ProductService;
import com.ixrelio.product.ProductUnit;
import com.ixrelio.product.StorageZone;
import com.ixrelio.product.SupplierPackagingService;
import com.ixrelio.product.UnitConversionService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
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
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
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
import javafx.scene.text.FontWeight;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Product gallery.
 * Default view: image-card grid
 * Secondary view: compact table (toggled via button)
 */
public class ProductView extends BorderPane {

    /**
     * Every constructor call appends here and a view leaves when it leaves the screen;
     * refreshAllInstances() walks this list, so every view on screen is reloaded by that call.
     */
    private static final List<ProductView> instances = new ArrayList<>();

    /**
     * Services are resolved from the Spring context as the fields initialise, before the
     * constructor body runs, so the context must already be available when a ProductView is
     * created.
     */
    private final ProductService productService = SpringContextHolder.getBean(ProductService.class);
    private final CategoryService categoryService = SpringContextHolder.getBean(CategoryService.class);
    private final SupplierPackagingService supplierPackagingService = SpringContextHolder.getBean(SupplierPackagingService.class);
    private final ProductLocationService productLocationService = SpringContextHolder.getBean(ProductLocationService.class);
    private final UnitConversionService unitConversionService = SpringContextHolder.getBean(UnitConversionService.class);
    private final ProductImageService productImageService = SpringContextHolder.getBean(ProductImageService.class);

    /**
     * Single backing list for the table; refresh() replaces its contents with setAll rather than
     * creating a new list.
     */
    private final ObservableList<Product> products = FXCollections.observableArrayList();

    private final FlowPane gridPane = new FlowPane();
    private final TableView<Product> tableView = new TableView<>();
    /**
     * Holds both views stacked on top of each other; switchView decides which one is shown and
     * laid out.
     */
    private final StackPane viewSwitcher = new StackPane();

    private final TextField searchField = new TextField();
    private final ComboBox<StorageZone> zoneFilterBox = new ComboBox<>();
    private final ComboBox<Category> categoryFilterBox = new ComboBox<>();
    private final ComboBox<SortOption> sortBox = new ComboBox<>();
    private final CheckBox showDeletedCheck = new CheckBox("Show deleted");

    /**
     * Debounce timer for the search box: each keystroke restarts it, so refresh() runs once, 300
     * ms after the last change.
     */
    private final PauseTransition searchPause = new PauseTransition(Duration.millis(300));

    private boolean gridMode = true;

    public ProductView() {
        instances.add(this);
        // A view stays listed only while it is on screen, so one left behind by Sign Out is
        // dropped, and a cached view is listed again when it is shown again.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) instances.remove(this);
            else if (!instances.contains(this)) instances.add(this);
        });
        setPadding(new Insets(0));
        // buildHeader() configures the search, filter and sort controls that refresh() later
        // reads, so it must run before the first refresh.
        setTop(buildHeader());
        setCenter(viewSwitcher);

        // Grid view
        gridPane.setHgap(16);
        gridPane.setVgap(16);
        gridPane.setPadding(new Insets(20, 24, 20, 24));

        // Table view
        buildTable();

        // Both views sit in the stack, and the table starts hidden and unmanaged to match the grid
        // toggle being selected by default.
        viewSwitcher.getChildren().addAll(gridPane, tableView);
        tableView.setVisible(false);
        tableView.setManaged(false);

        // Toggling deleted products reloads at once, whereas search text changes go through
        // searchPause.
        showDeletedCheck.selectedProperty().addListener((obs, old, val) -> refresh());
        // Choosing a zone, category or sort order reloads at once too.
        zoneFilterBox.setOnAction(e -> refresh());
        categoryFilterBox.setOnAction(e -> refresh());
        sortBox.setOnAction(e -> refresh());
        searchField.textProperty().addListener((obs, old, val) -> {
            // playFromStart restarts the 300 ms wait, so typing "rice" quickly yields one refresh,
            // not four.
            searchPause.setOnFinished(e -> refresh());
            searchPause.playFromStart();
        });

        // Filter items are loaded before the first refresh so the zone and category boxes already
        // hold their leading null entry and the current lists.
        refreshFilterItems();
        refresh();
    }

    /** Schedules a refresh of every ProductView instance on the FX application thread. */
    public static void refreshAllInstances() {
        // runLater queues each reload on the FX thread, so callers on other threads may use this;
        // the reloads happen later, not before this method returns.
        for (ProductView view : instances) {
            Platform.runLater(view::refresh);
        }
    }

    // ── Header ────────────────────────────────────────────

    private VBox buildHeader() {
        Label title = new Label("Products");
        title.setFont(javafx.scene.text.Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        // 1. Action Buttons
        Button refreshButton = new Button("", new FontIcon(Feather.REFRESH_CW));
        refreshButton.setStyle(UiTheme.secondaryButtonStyle());
        refreshButton.setTooltip(new Tooltip("Refresh product list"));
        // Also reloads the zone and category lists, so zones or categories created elsewhere
        // appear in the filters, not just new products.
        refreshButton.setOnAction(e -> {
            refreshFilterItems();
            refresh();
        });

        Button importButton = new Button("", new FontIcon(Feather.DOWNLOAD));
        importButton.setStyle(UiTheme.secondaryButtonStyle());
        importButton.setTooltip(new Tooltip("Import products from CSV"));
        // show() returns at once, so nothing in this handler waits for the import or follows it
        // with a reload.
        importButton.setOnAction(e -> new ProductImportDialog().show());

        // Spacer between title and utility actions
        Region spacerTop = new Region();
        HBox.setHgrow(spacerTop, Priority.ALWAYS);

        HBox topRow = new HBox(12, title, spacerTop, refreshButton, importButton);
        topRow.setAlignment(Pos.CENTER_LEFT);
        topRow.setPadding(new Insets(0, 0, 8, 0));

        // 2. Filter / Controls Toolbar
        // Search
        searchField.setPromptText("Search name, common name or code...");
        searchField.setPrefWidth(240);

        // Zone filter
        zoneFilterBox.setPromptText("All Zones");
        // A ComboBox is not editable by default, so only toString is used; the null item that
        // refreshFilterItems() puts first renders as "All Zones" and means no zone filter.
        zoneFilterBox.setConverter(new StringConverter<>() {
            @Override public String toString(StorageZone z) { return z == null ? "All Zones" : z.getName(); }
            @Override public StorageZone fromString(String s) { return null; }
        });
        zoneFilterBox.setPrefWidth(150);

        // Category filter
        categoryFilterBox.setPromptText("All Categories");
        // Same pattern as the zone box: the null item shows as "All Categories" and means no
        // category filter.
        categoryFilterBox.setConverter(new StringConverter<>() {
            @Override public String toString(Category c) { return c == null ? "All Categories" : c.getName(); }
            @Override public Category fromString(String s) { return null; }
        });
        categoryFilterBox.setPrefWidth(150);

        // Sort filter
        sortBox.setItems(FXCollections.observableArrayList(SortOption.values()));
        sortBox.setValue(SortOption.NEWEST_FIRST);
        sortBox.setConverter(new StringConverter<>() {
            @Override public String toString(SortOption s) { return s == null ? "" : s.label; }
            @Override public SortOption fromString(String s) { return null; }
        });
        sortBox.setPrefWidth(130);

        // Deleted checkbox
        showDeletedCheck.setStyle("-fx-font-size: 11px;");

        // View Toggles
        ToggleButton gridToggle = new ToggleButton("", new FontIcon(Feather.GRID));
        ToggleButton tableToggle = new ToggleButton("", new FontIcon(Feather.LIST));
        ToggleGroup toggleGroup = new ToggleGroup();
        gridToggle.setToggleGroup(toggleGroup);
        tableToggle.setToggleGroup(toggleGroup);
        gridToggle.setSelected(true);
        gridToggle.setStyle(UiTheme.secondaryButtonStyle());
        tableToggle.setStyle(UiTheme.secondaryButtonStyle());

        // Each toggle passes a fixed mode, so clicking an already selected toggle still leaves its
        // own view showing.
        gridToggle.setOnAction(e -> { switchView(true); });
        tableToggle.setOnAction(e -> { switchView(false); });

        Button addButton = new Button("Add Product", new FontIcon(Feather.PLUS));
        addButton.setStyle(UiTheme.primaryButtonStyle());
        // Passes null where a double-click on a table row passes that row's product, so this is
        // the add path of openForm.
        addButton.setOnAction(e -> openForm(null));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Label sortLabel = new Label("Sort:");
        sortLabel.setTextFill(Color.web("#6B7688"));
        sortLabel.setFont(javafx.scene.text.Font.font("Segoe UI", 12));

        HBox toolbar = new HBox(10,
                searchField,
                zoneFilterBox,
                categoryFilterBox,
                showDeletedCheck,
                sortLabel,
                sortBox,
                spacer,
                gridToggle,
                tableToggle,
                addButton
        );
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setPadding(new Insets(0));

        VBox header = new VBox(12, topRow, toolbar);
        header.setPadding(new Insets(24, 24, 0, 24));
        return header;
    }

    /**
     * Visibility and managed are flipped together so the hidden view is neither drawn nor given
     * layout space in the StackPane; both views show the same refreshed results, so switching
     * needs no reload.
     */
    private void switchView(boolean grid) {
        gridMode = grid;
        gridPane.setVisible(grid);
        gridPane.setManaged(grid);
        tableView.setVisible(!grid);
        tableView.setManaged(!grid);
    }

    // ── Table ─────────────────────────────────────────────

    private void buildTable() {
        TableColumn<Product, String> codeCol = new TableColumn<>("Code");
        // Each cell gets a new property built from the product's value at render time; nothing is
        // bound to the product, so changes show only when the items are reset or the table
        // re-renders.
        codeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getCode()));

        TableColumn<Product, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getName()));
        nameCol.setPrefWidth(220);

        TableColumn<Product, String> categoryCol = new TableColumn<>("Category");
        categoryCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getCategory() != null ? c.getValue().getCategory().getName() : "-"));

        TableColumn<Product, String> brandCol = new TableColumn<>("Brand");
        brandCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getBrand() != null ? c.getValue().getBrand() : "-"));

        TableColumn<Product, String> priceCol = new TableColumn<>("Selling Price");
        // Prices go through formatMoney, so a null price shows as "UGX 0".
        priceCol.setCellValueFactory(c -> new SimpleStringProperty(
                formatMoney(c.getValue().getSellingPrice())));

        TableColumn<Product, String> qtyCol = new TableColumn<>("Qty");
        // plain() drops trailing zeros, so 12.500 shows as 12.5 and a null quantity shows as 0.
        qtyCol.setCellValueFactory(c -> new SimpleStringProperty(
                plain(c.getValue().getQuantityOnHand())));

        TableColumn<Product, String> statusCol = new TableColumn<>("Status");
        // The cell factory below picks its colour by comparing against the exact "Low stock" text,
        // so the two strings must stay in step.
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().isLowStock() ? "Low stock" : "OK"));
        // Cells are recycled across rows; the empty branch clears the text so a reused cell below
        // the last product shows nothing.
        statusCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String status, boolean empty) {
                super.updateItem(status, empty);
                if (empty || status == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(status);
                    setTextFill("Low stock".equals(status) ? Color.web("#EB5757") : Color.web("#27AE60"));
                }
            }
        });

        TableColumn<Product, Void> packagingCol = new TableColumn<>("");
        // Each cell creates one button and reuses it as the cell is recycled; the handler reads
        // getTableRow().getItem() at click time, so it acts on the product the cell is showing at
        // that moment.
        packagingCol.setCellFactory(col -> new TableCell<>() {
            private final Button packagingButton = new Button("Packaging");

            {
                packagingButton.setStyle(UiTheme.secondaryButtonStyle());
                packagingButton.setOnAction(e -> {
                    Product product = getTableRow().getItem();
                    if (product != null) {
                        // showAndWait keeps the dialog modal, and this view does no reload after
                        // the dialog closes.
                        new SupplierPackagingManagerDialog(product).showAndWait();
                    }
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows get no button, so filler rows below the data cannot reach the click
                // handler.
                setGraphic(empty ? null : packagingButton);
            }
        });
        packagingCol.setPrefWidth(100);

        TableColumn<Product, Void> locationCol = new TableColumn<>("");
        locationCol.setCellFactory(col -> new TableCell<>() {
            private final Button locationButton = new Button("Location");

            {
                locationButton.setStyle(UiTheme.secondaryButtonStyle());
                locationButton.setOnAction(e -> {
                    Product product = getTableRow().getItem();
                    if (product != null) {
                        // Same recycled-button pattern as the packaging column, opening the
                        // location dialog for the row's current product.
                        new ProductLocationManagerDialog(product).showAndWait();
                    }
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : locationButton);
            }
        });
        locationCol.setPrefWidth(100);

        TableColumn<Product, Void> batchesCol = new TableColumn<>("");
        batchesCol.setCellFactory(col -> new TableCell<>() {
            private final Button batchesButton = new Button("Batches");

            {
                batchesButton.setStyle(UiTheme.secondaryButtonStyle());
                batchesButton.setOnAction(e -> {
                    Product product = getTableRow().getItem();
                    if (product != null) {
                        // Same pattern again; the batch dialog is modal and nothing is reloaded
                        // when it closes.
                        BatchHistoryDialog dialog = new BatchHistoryDialog(product);
                        dialog.showAndWait();
                    }
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : batchesButton);
            }
        });
        batchesCol.setPrefWidth(100);

        TableColumn<Product, Void> deleteCol = new TableColumn<>("");
        deleteCol.setCellFactory(col -> new TableCell<>() {
            private final Button deleteButton = new Button("", new FontIcon(Feather.TRASH_2));

            {
                // The inline style keeps the trash icon borderless and red, setting it apart from
                // the secondary buttons beside it.
                deleteButton.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-text-fill: #EB5757;");
                deleteButton.setTooltip(new Tooltip("Delete this product"));
                deleteButton.setOnAction(e -> {
                    Product product = getTableRow().getItem();
                    // Goes through the same confirmation as the grid card and the row context
                    // menu.
                    if (product != null) confirmAndDelete(product);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : deleteButton);
            }
        });
        deleteCol.setPrefWidth(50);

        tableView.getColumns().addAll(List.of(
                codeCol, nameCol, categoryCol, brandCol, priceCol, qtyCol, statusCol,
                packagingCol, locationCol, batchesCol, deleteCol));
        // Constrained resizing makes the columns share the table width instead of overflowing it,
        // with the preferred widths as starting proportions.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No products yet — click \"Add Product\" to create one."));
        // Each row gets its own double-click handler, context menu and soft-delete style, all
        // driven by the row's current item because rows are recycled as the table scrolls.
        tableView.setRowFactory(tv -> {
            TableRow<Product> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // The emptiness check stops a filler row from calling openForm with null, which
                // would start the add path.
                if (e.getClickCount() == 2 && !row.isEmpty()) openForm(row.getItem());
            });
            ContextMenu contextMenu = new ContextMenu();
            MenuItem deleteItem = new MenuItem("Delete", new FontIcon(Feather.TRASH_2));
            deleteItem.setOnAction(e -> {
                Product p = row.getItem();
                if (p != null) confirmAndDelete(p);
            });
            MenuItem restoreItem = new MenuItem("Restore", new FontIcon(Feather.REPEAT));
            restoreItem.setOnAction(e -> {
                Product p = row.getItem();
                if (p != null) confirmAndRestore(p);
            });

            // The menu is rebuilt on every item change: inactive products get Restore followed by
            // Delete, while active ones get only Delete.
            row.itemProperty().addListener((obs, old, p) -> {
                contextMenu.getItems().clear();
                if (p != null) {
                    if (!p.isActive()) {
                        contextMenu.getItems().add(restoreItem);
                    }
                    contextMenu.getItems().add(deleteItem);
                }
            });

            // Binding to null for empty rows suppresses the menu on filler rows below the data.
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(contextMenu));

            // Style soft-deleted rows
            row.itemProperty().addListener((obs, old, p) -> {
                // The else branch resets the style because a recycled row may have held an
                // inactive product before.
                if (p != null && !p.isActive()) {
                    row.setStyle("-fx-opacity: 0.6; -fx-background-color: #f0f0f0;");
                } else {
                    row.setStyle("");
                }
            });

            return row;
        });
    }

    // ── Data ──────────────────────────────────────────────

    private void refreshFilterItems() {
        // Zone filter
        Long currentZoneId = zoneFilterBox.getValue() != null ? zoneFilterBox.getValue().getId() : null;
        // Reselection uses the remembered id, not the object, because findAllZones() may return
        // new instances. For example, with zone id 5 selected, the reloaded list is searched for
        // id 5 and that entry is selected again; if no zone has id 5 any more, the box falls back
        // to null, meaning All Zones.
        ObservableList<StorageZone> zoneItems = FXCollections.observableArrayList();
        // A leading null item gives the user a way back to no filter; the converter shows it as
        // "All Zones".
        zoneItems.add(null);
        zoneItems.addAll(productLocationService.findAllZones());
        zoneFilterBox.setItems(zoneItems);
        if (currentZoneId != null) {
            StorageZone matching = zoneItems.stream()
                    .filter(z -> z != null && Objects.equals(z.getId(), currentZoneId))
                    .findFirst().orElse(null);
            zoneFilterBox.setValue(matching);
        } else {
            zoneFilterBox.setValue(null);
        }

        // Category filter
        Long currentCategoryId = categoryFilterBox.getValue() != null ? categoryFilterBox.getValue().getId() : null;
        // Same id-based reselection as the zone box, with a leading null meaning All Categories.
        ObservableList<Category> categoryItems = FXCollections.observableArrayList();
        categoryItems.add(null);
        categoryItems.addAll(categoryService.findAll());
        categoryFilterBox.setItems(categoryItems);
        if (currentCategoryId != null) {
            Category matching = categoryItems.stream()
                    .filter(c -> c != null && Objects.equals(c.getId(), currentCategoryId))
                    .findFirst().orElse(null);
            categoryFilterBox.setValue(matching);
        } else {
            categoryFilterBox.setValue(null);
        }
    }

    /**
     * Calls the services directly on the calling thread and then rebuilds both views; this is the
     * single place where search, filters, sort and data are combined.
     */
    private void refresh() {
        String term = searchField.getText();
        boolean showDeleted = showDeletedCheck.isSelected();

        List<Product> results;
        // Four queries cover the two switches, inactive included or not and list all or search. A
        // null, empty or whitespace-only term counts as no search, and a real term is trimmed
        // first.
        if (showDeleted) {
            results = (term == null || term.isBlank())
                    ? productService.findAllIncludingInactive()
                    : productService.searchAll(term.trim());
        } else {
            results = (term == null || term.isBlank())
                    ? productService.findAll()
                    : productService.search(term.trim());
        }

        // Apply zone filter
        StorageZone zoneFilter = zoneFilterBox.getValue();
        if (zoneFilter != null) {
            // Zone filtering is done in memory by id: the zone's products are reduced to an id set
            // and the search results are kept only if their id is in it, so a product must match
            // both.
            Set<Long> idsInZone = productLocationService.productsInZone(zoneFilter.getId()).stream()
                    .map(com.ixrelio.product.Product::getId).collect(Collectors.toSet());
            results = results.stream()
                    .filter(p -> idsInZone.contains(p.getId()))
                    .toList();
        }

        // Apply category filter
        Category categoryFilter = categoryFilterBox.getValue();
        if (categoryFilter != null) {
            // Products without a category never pass a category filter.
            results = results.stream()
                    .filter(p -> p.getCategory() != null && p.getCategory().getId().equals(categoryFilter.getId()))
                    .toList();
        }

        // Apply sort
        SortOption sort = sortBox.getValue() != null ? sortBox.getValue() : SortOption.NEWEST_FIRST;
        // sorted() on this ordered stream is stable, so products that tie under the chosen
        // comparator keep the order the service returned.
        results = results.stream()
                .sorted(sort.comparator())
                .toList();

        // setAll keeps the same list instance, and passing it to setItems again leaves the table
        // attached to that list.
        products.setAll(results);
        tableView.setItems(products);

        // Bulk load images, locations, and units for all listed products
        List<Long> productIds = results.stream().map(Product::getId).collect(Collectors.toList());
        // Images, primary locations and units are fetched once for the whole id list and then
        // looked up per card, rather than per product; the ids follow the filtered, sorted
        // results.
        Map<Long, ProductImage> defaultImageMap = productImageService.findDefaultImagesByProductIds(productIds);
        Map<Long, ProductLocation> locationMap = productLocationService.findPrimaryLocationsByProductIds(productIds);
        Map<Long, List<ProductUnit>> unitMap = unitConversionService.findActiveUnitsByProductIds(productIds);

        // Rebuild grid view
        rebuildGrid(results, defaultImageMap, locationMap, unitMap);
    }

    private void rebuildGrid(List<Product> productList,
                             Map<Long, ProductImage> defaultImageMap,
                             Map<Long, ProductLocation> locationMap,
                             Map<Long, List<ProductUnit>> unitMap) {
        // The grid is cleared and rebuilt on each refresh, so card order always follows the sorted
        // results.
        gridPane.getChildren().clear();
        for (Product product : productList) {
            ProductImage defaultImg = defaultImageMap.get(product.getId());
            // The default image from the image service wins, and the product's own image path is
            // used only when no default image is found.
            String defaultPath = defaultImg != null ? defaultImg.getImagePath() : product.getImagePath();

            ProductLocation loc = locationMap.get(product.getId());
            // Products missing from the maps get a null location or null units, which are passed
            // to the card as they are.
            List<ProductUnit> units = unitMap.get(product.getId());

            boolean inactive = !product.isActive();
            // A restore callback is passed only for inactive products and null for active ones,
            // while the delete callback is always passed.
            gridPane.getChildren().add(new ProductCard(product, () -> openForm(product), defaultPath, loc, units,
                    () -> confirmAndDelete(product),
                    inactive ? () -> confirmAndRestore(product) : null,
                    inactive));
        }
    }

    private void openForm(Product existing) {
        ProductFormDialog dialog = new ProductFormDialog(existing);
        // Reloads only when the dialog yields a result, so a cancel leaves the view as it is.
        // Filter items are reloaded before refresh() so that it reads up-to-date filter lists.
        dialog.showAndWait().ifPresent(saved -> {
            refreshFilterItems();
            refresh();
        });
    }

    private void confirmAndDelete(Product product) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Delete product '" + product.getName() + "'?\nThis action can be undone by an administrator.",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Confirm Delete");
        confirm.setHeaderText(null);
        // Only an explicit YES proceeds. On failure the exception message is shown and the view is
        // not reloaded, so the list still shows the product.
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.YES) {
                try {
                    productService.deleteProduct(product.getId());
                    refresh();
                } catch (Exception e) {
                    Alert errorAlert = new Alert(Alert.AlertType.ERROR, "Failed to delete: " + e.getMessage());
                    errorAlert.showAndWait();
                }
            }
        });
    }

    private void confirmAndRestore(Product product) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Restore product '" + product.getName() + "'?",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Confirm Restore");
        confirm.setHeaderText(null);
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.YES) {
                try {
                    // Same flow as confirmAndDelete: the view reloads only after the service call
                    // returns without throwing.
                    productService.restoreProduct(product.getId());
                    refresh();
                } catch (Exception e) {
                    Alert errorAlert = new Alert(Alert.AlertType.ERROR, "Failed to restore: " + e.getMessage());
                    errorAlert.showAndWait();
                }
            }
        });
    }

    private static String formatMoney(java.math.BigDecimal amount) {
        // A null amount is shown as zero instead of failing in String.format.
        if (amount == null) return "UGX 0";
        // %,.0f rounds half up to whole units and groups thousands by the default locale; with a
        // comma-grouping locale, 12500.50 becomes "UGX 12,501".
        return "UGX " + String.format("%,.0f", amount);
    }

    private static String plain(java.math.BigDecimal value) {
        // stripTrailingZeros can produce exponent form (100 becomes 1E+2), so toPlainString is
        // needed to print "100"; 2.500 prints "2.5".
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * The sort choices offered in sortBox; label is the display text that the box's converter
     * returns.
     */
    private enum SortOption {
        NEWEST_FIRST("Newest First"), OLDEST_FIRST("Oldest First"), NAME_ASC("Name (A-Z)"), NAME_DESC("Name (Z-A)");

        private final String label;

        SortOption(String label) {
            this.label = label;
        }

        Comparator<Product> comparator() {
            return switch (this) {
                // reversed() flips the whole comparator, including nullsLast, so products with no
                // creation time come first under NEWEST_FIRST and last under OLDEST_FIRST.
                case NEWEST_FIRST -> Comparator.comparing(Product::getCreatedAt,
                        Comparator.nullsLast(Comparator.naturalOrder())).reversed();
                case OLDEST_FIRST -> Comparator.comparing(Product::getCreatedAt,
                        Comparator.nullsLast(Comparator.naturalOrder()));
                // Case-insensitive, so "apple" sorts before "Banana" whatever the capitals;
                // NAME_DESC reverses this same order.
                case NAME_ASC -> Comparator.comparing(Product::getName, String.CASE_INSENSITIVE_ORDER);
                case NAME_DESC -> Comparator.comparing(Product::getName, String.CASE_INSENSITIVE_ORDER).reversed();
            };
        }
    }
}
