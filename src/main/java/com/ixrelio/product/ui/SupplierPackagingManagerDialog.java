/*
 * Modal dialog that lists a product's supplier packaging rows in a table and lets the user add,
 * edit, enable or disable them. All data comes from SupplierPackagingService. refresh replaces the
 * table items with allPackagingForProduct, and it runs on open, after a toggle, and after the form
 * dialog returns a saved row. The cost column highlights the row that compareSuppliers ranks
 * first, asking the service again each time such a cell is redrawn. Adding and editing both open
 * SupplierPackagingFormDialog, with null or with the chosen row.
 */
package com.ixrelio.product.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.product.Product;
import com.ixrelio.product.SupplierPackagingService;
import com.ixrelio.product.SupplierProductPackaging;

import java.math.BigDecimal;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Lists every supplier packaging definition for a product (how each of
 * them packages it), whether each is active, and which one currently shows
 * the lowest cost per base unit.
 */
public class SupplierPackagingManagerDialog extends Dialog<Void> {

    private final SupplierPackagingService supplierPackagingService = SpringContextHolder.getBean(SupplierPackagingService.class);

    private final Product product;
    private final TableView<SupplierProductPackaging> table = new TableView<>();

    public SupplierPackagingManagerDialog(Product product) {
        this.product = product;
        setTitle("Supplier Packaging — " + product.getName());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        getDialogPane().setContent(buildContent());
        getDialogPane().setPrefWidth(720);
        getDialogPane().setPrefHeight(420);
        // Rows are loaded only after the table and its columns exist.
        refresh();
    }

    private VBox buildContent() {
        Label title = new Label("How each supplier packages this product");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));
        title.setTextFill(Color.web("#1E2B3C"));

        buildTable();

        Button addButton = new Button("Add Supplier Packaging", new FontIcon(Feather.PLUS));
        addButton.setStyle(UiTheme.primaryButtonStyle());
        addButton.setOnAction(e -> openForm(null));

        VBox box = new VBox(10, title, table, addButton);
        box.setPadding(new Insets(8));
        return box;
    }

    private void buildTable() {
        TableColumn<SupplierProductPackaging, String> supplierCol = new TableColumn<>("Supplier");
        // Cell values are read straight from the row, which assumes the supplier and conversion
        // factor are set; the form requires both.
        supplierCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSupplier().getName()));
        supplierCol.setPrefWidth(150);

        TableColumn<SupplierProductPackaging, String> unitCol = new TableColumn<>("Purchase Unit");
        unitCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getPurchaseUnitName()));

        TableColumn<SupplierProductPackaging, String> factorCol = new TableColumn<>("= Base Units");
        factorCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getConversionFactor().stripTrailingZeros().toPlainString()));

        TableColumn<SupplierProductPackaging, String> priceCol = new TableColumn<>("Last Price");
        // Shows whole currency with grouping, so 90000 becomes "UGX 90,000"; a missing price shows
        // a dash.
        priceCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getLastPurchasePrice() != null
                        ? "UGX " + String.format("%,.0f", c.getValue().getLastPurchasePrice())
                        : "-"));

        TableColumn<SupplierProductPackaging, String> costPerBaseCol = new TableColumn<>("Cost / Base Unit");
        costPerBaseCol.setCellValueFactory(c -> {
            // costPerBaseUnit is computed by the entity from the last price. A null result shows a
            // dash; otherwise two decimals are shown, so 1234.5 becomes "UGX 1,234.50".
            BigDecimal cost = c.getValue().costPerBaseUnit(c.getValue().getLastPurchasePrice());
            return new SimpleStringProperty(cost != null ? "UGX " + String.format("%,.2f", cost) : "-");
        });
        costPerBaseCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Cells are reused as rows scroll, so an empty or row-less cell must clear both
                // its text and its style, or a recycled cell would keep the green highlight.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                    setStyle("");
                    return;
                }
                setText(value);
                // Flag the cheapest per-base-unit supplier in bold green.
                boolean cheapest = isCheapest(getTableRow().getItem());
                setStyle(cheapest ? "-fx-font-weight: bold; -fx-text-fill: #27AE60;" : "");
            }
        });

        TableColumn<SupplierProductPackaging, String> preferredCol = new TableColumn<>("Preferred");
        preferredCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().isPreferred() ? "★" : ""));
        preferredCol.setPrefWidth(70);

        TableColumn<SupplierProductPackaging, Void> actionsCol = new TableColumn<>("");
        actionsCol.setCellFactory(col -> new TableCell<>() {
            private final Button editButton = new Button("Edit");
            private final Button toggleButton = new Button();
            private final HBox box = new HBox(6, editButton, toggleButton);

            {
                editButton.setStyle(UiTheme.secondaryButtonStyle());
                toggleButton.setStyle(UiTheme.secondaryButtonStyle());
                editButton.setOnAction(e -> openForm(getTableRow().getItem()));
                // Flips the stored active flag and then reloads, which rebuilds the rows and the
                // button labels. A null item means the cell has no row, so nothing happens.
                toggleButton.setOnAction(e -> {
                    SupplierProductPackaging p = getTableRow().getItem();
                    if (p == null) return;
                    supplierPackagingService.setActive(p.getId(), !p.isActive());
                    refresh();
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }
                // The label offers the opposite of the current state, so an active row shows
                // Disable.
                toggleButton.setText(getTableRow().getItem().isActive() ? "Disable" : "Enable");
                setGraphic(box);
            }
        });
        actionsCol.setPrefWidth(150);

        table.getColumns().addAll(List.of(supplierCol, unitCol, factorCol, priceCol, costPerBaseCol, preferredCol, actionsCol));
        // Constrained resizing fits all columns into the table's width instead of adding a
        // horizontal scrollbar.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPrefHeight(280);
        table.setPlaceholder(new Label("No supplier packaging configured yet — click \"Add Supplier Packaging\"."));
    }

    private boolean isCheapest(SupplierProductPackaging packaging) {
        // An active, priced row is the cheapest if the service ranks it first
        // with a known cost per base unit.
        if (!packaging.isActive() || packaging.getLastPurchasePrice() == null) return false;
        // Inactive or unpriced rows return before the service is called. Otherwise the full
        // ranking is fetched on every call, but only its first entry is compared, by id.
        List<SupplierPackagingService.SupplierComparisonRow> ranked = supplierPackagingService.compareSuppliers(product.getId());
        return !ranked.isEmpty()
                && ranked.get(0).packaging().getId().equals(packaging.getId())
                && ranked.get(0).costPerBaseUnit() != null;
    }

    private void openForm(SupplierProductPackaging existing) {
        SupplierPackagingFormDialog dialog = new SupplierPackagingFormDialog(product, existing);
        // showAndWait blocks until the form closes. A present result means a save happened, so
        // Cancel leaves the table as it was.
        dialog.showAndWait().ifPresent(saved -> refresh());
    }

    private void refresh() {
        // Replaces the whole item list, so the table always shows what the service currently
        // returns for this product.
        table.setItems(FXCollections.observableArrayList(supplierPackagingService.allPackagingForProduct(product.getId())));
    }
}
