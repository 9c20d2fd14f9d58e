/*
 * Shows product bundles in a searchable table, with toolbar buttons and a per-row context menu to
 * edit, toggle active state or view items. Every search keystroke, saved dialog and toggle goes
 * back through refresh, which replaces the table's rows with a fresh list from BundleService.
 * Toolbar buttons act on the selected row, while menu items and double-clicks act on the row under
 * the pointer.
 */
package com.ixrelio.bundle.ui;

import com.ixrelio.bundle.BundleService;
import com.ixrelio.bundle.ProductBundle;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;

import java.math.BigDecimal;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class BundleView extends BorderPane {

    /**
     * Looked up once from the Spring context when the view is constructed; every column value,
     * search and update goes through this one service instance.
     */
    private final BundleService bundleService = SpringContextHolder.getBean(BundleService.class);

    private final TableView<ProductBundle> tableView = new TableView<>();
    private final TextField searchField = new TextField();

    // Toolbar buttons, in order: Edit, Toggle, View, Add.
    // Edit, Toggle, View are disabled until a row is selected.
    private final Button editButton = new Button("Edit", new FontIcon(Feather.EDIT));
    private final Button toggleButton = new Button("Toggle Active", new FontIcon(Feather.TOGGLE_LEFT));
    private final Button viewButton = new Button("View Items", new FontIcon(Feather.EYE));

    /**
     * Order matters: buildHeader wires the search listener and button bindings, buildTable
     * installs the columns, and only then does refresh load the first rows.
     */
    public BundleView() {
        setTop(buildHeader());
        buildTable();
        setCenter(tableView);
        refresh();
    }

    private VBox buildHeader() {
        Label title = new Label("Product Bundles");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        searchField.setPromptText("Search by name or code...");
        searchField.setPrefWidth(280);
        // Fires on every change to the text, so each keystroke runs a new findAll or search call
        // on the service.
        searchField.textProperty().addListener((o, old, val) -> refresh());

        // Edit — secondary style, disabled without a selection.
        editButton.setStyle(UiTheme.secondaryButtonStyle());
        // The binding below keeps the button disabled while nothing is selected, so null never
        // reaches openForm from here.
        editButton.setOnAction(e -> openForm(getSelectedBundle()));
        editButton.disableProperty().bind(Bindings.isNull(tableView.getSelectionModel().selectedItemProperty()));

        // Toggle Active — secondary style.
        toggleButton.setStyle(UiTheme.secondaryButtonStyle());
        toggleButton.setOnAction(e -> toggleActive(getSelectedBundle()));
        toggleButton.disableProperty().bind(Bindings.isNull(tableView.getSelectionModel().selectedItemProperty()));

        // View Items — secondary style.
        viewButton.setStyle(UiTheme.secondaryButtonStyle());
        viewButton.setOnAction(e -> openViewDialog(getSelectedBundle()));
        viewButton.disableProperty().bind(Bindings.isNull(tableView.getSelectionModel().selectedItemProperty()));

        // Add — primary style.
        Button addButton = new Button("Add Bundle", new FontIcon(Feather.PACKAGE));
        addButton.setStyle(UiTheme.primaryButtonStyle());
        // Passing null opens the form for a new bundle; the edit paths pass an existing one.
        addButton.setOnAction(e -> openForm(null));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox toolbar = new HBox(10, editButton, toggleButton, viewButton, spacer, addButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        VBox header = new VBox(12, title, searchField, toolbar);
        header.setPadding(new Insets(24, 24, 20, 24));
        return header;
    }

    private void buildTable() {
        TableColumn<ProductBundle, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getName()));
        nameCol.setPrefWidth(200);

        TableColumn<ProductBundle, String> codeCol = new TableColumn<>("Code");
        codeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getCode()));

        TableColumn<ProductBundle, String> typeCol = new TableColumn<>("Type");
        typeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getBundleType().toString()));

        TableColumn<ProductBundle, String> costCol = new TableColumn<>("Component Cost");
        // Cost, price and margin are not stored on the bundle but asked of the service each time a
        // cell needs its value; money goes through formatMoney, and margin gets a percent sign
        // appended.
        costCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(bundleService.componentCost(c.getValue()))));

        TableColumn<ProductBundle, String> priceCol = new TableColumn<>("Selling Price");
        priceCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(
                bundleService.effectiveSellingPrice(c.getValue()))));

        TableColumn<ProductBundle, String> marginCol = new TableColumn<>("Margin");
        marginCol.setCellValueFactory(c -> new SimpleStringProperty(
                bundleService.marginPercent(c.getValue()) + "%"));

        TableColumn<ProductBundle, String> statusCol = new TableColumn<>("Status");
        // Three states: currently available shows Available; not available but active shows Not in
        // promo window; not available and inactive shows Disabled. isActive is only consulted when
        // isCurrentlyAvailable is false.
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().isCurrentlyAvailable() ? "Available"
                        : (c.getValue().isActive() ? "Not in promo window" : "Disabled")));

        tableView.getColumns().addAll(List.of(nameCol, codeCol, typeCol, costCol, priceCol, marginCol, statusCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No bundles yet — click \"Add Bundle\" to create a kit or package."));

        // Right-click menu on non-empty rows.
        tableView.setRowFactory(tv -> {
            TableRow<ProductBundle> row = new TableRow<>();
            ContextMenu contextMenu = new ContextMenu();

            MenuItem editItem = new MenuItem("Edit", new FontIcon(Feather.EDIT));
            editItem.setOnAction(e -> openForm(row.getItem()));

            MenuItem toggleItem = new MenuItem("Toggle Active", new FontIcon(Feather.TOGGLE_LEFT));
            toggleItem.setOnAction(e -> toggleActive(row.getItem()));

            MenuItem viewItem = new MenuItem("View Items", new FontIcon(Feather.EYE));
            viewItem.setOnAction(e -> openViewDialog(row.getItem()));

            contextMenu.getItems().addAll(editItem, viewItem, new SeparatorMenuItem(), toggleItem);
            // Empty filler rows get a null menu, so right-clicking below the last bundle shows
            // nothing and row.getItem() is never null in the actions.
            row.contextMenuProperty().bind(
                    javafx.beans.binding.Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(contextMenu));

            // Double-click to edit
            row.setOnMouseClicked(e -> {
                // Only a primary-button double-click on a non-empty row opens the edit form;
                // single clicks just select.
                if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2 && !row.isEmpty()) {
                    openForm(row.getItem());
                }
            });
            return row;
        });
    }

    private void refresh() {
        String term = searchField.getText();
        // Blank covers null, empty and whitespace-only text; otherwise the term is trimmed, so "
        // kit " is searched as "kit".
        List<ProductBundle> results = (term == null || term.isBlank())
                ? bundleService.findAll()
                : bundleService.search(term.trim());
        tableView.setItems(FXCollections.observableArrayList(results));
    }

    private ProductBundle getSelectedBundle() {
        return tableView.getSelectionModel().getSelectedItem();
    }

    private void openForm(ProductBundle existing) {
        BundleFormDialog dialog = new BundleFormDialog(existing);
        // The table is reloaded only when the dialog returns a result; cancelling leaves the rows
        // as they were.
        dialog.showAndWait().ifPresent(saved -> refresh());
    }

    private void toggleActive(ProductBundle bundle) {
        if (bundle == null) {
            return;
        }
        // The new flag is the inverse of the value held by the row's copy; refresh then reloads so
        // the Status column shows the result.
        bundleService.setActive(bundle.getId(), !bundle.isActive());
        refresh();
    }

    private void openViewDialog(ProductBundle bundle) {
        if (bundle == null) {
            return;
        }
        // Reload the bundle from the service before showing its items
        ProductBundle fullBundle = bundleService.get(bundle.getId());
        // The dialog receives the bundle returned by get, not the row's copy from the table list.
        BundleItemsDialog dialog = new BundleItemsDialog(fullBundle);
        dialog.showAndWait();
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static String formatMoney(BigDecimal amount) {
        if (amount == null) {
            return "UGX 0";
        }
        // No decimals are kept, and BigDecimal formatting rounds half up, so 1234567.5 becomes UGX
        // 1,234,568 in a locale with comma grouping.
        return "UGX " + String.format("%,.0f", amount);
    }
}
