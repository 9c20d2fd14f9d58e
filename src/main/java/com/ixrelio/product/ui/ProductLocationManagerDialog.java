/*
 * Lists every storage location of one product in a table and lets the user add, edit or remove
 * them. Add and each row's Edit button open ProductLocationFormDialog. Remove asks for
 * confirmation and then calls the service. After any change, refresh queries the service again and
 * replaces the table's items. The dialog returns nothing and only offers Close.
 */
package com.ixrelio.product.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductLocation;
import com.ixrelio.product.ProductLocationService;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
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
 * "Where is this product stored?" — manages every storage location of a
 * single {@link Product}: table + Add (opens
 * {@link ProductLocationFormDialog}) + Edit + Remove, all through
 * {@link ProductLocationService}.
 */
public class ProductLocationManagerDialog extends Dialog<Void> {

    private final ProductLocationService locationService =
            SpringContextHolder.getBean(ProductLocationService.class);

    private final Product product;
    private final TableView<ProductLocation> table = new TableView<>();

    public ProductLocationManagerDialog(Product product) {
        this.product = product;

        setTitle("Storage Locations — " + product.getName());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        getDialogPane().setContent(buildContent());
        getDialogPane().setPrefWidth(640);
        getDialogPane().setPrefHeight(400);

        // Fills the table with the product's current locations; the same call reloads it after
        // each change.
        refresh();
    }

    private VBox buildContent() {
        Label title = new Label("Where this product is stored");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));
        title.setTextFill(Color.web("#1E2B3C"));

        buildTable();

        Button addButton = new Button("Add Location", new FontIcon(Feather.MAP_PIN));
        addButton.setStyle(UiTheme.primaryButtonStyle());
        addButton.setOnAction(e -> openForm(null));

        VBox box = new VBox(10, title, table, addButton);
        box.setPadding(new Insets(8));
        return box;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void buildTable() {
        TableColumn<ProductLocation, String> zoneCol = new TableColumn<>("Zone");
        // Expects every location to have a zone, which the form dialog requires before it will
        // save.
        zoneCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getZone().getName()));
        zoneCol.setPrefWidth(180);

        TableColumn<ProductLocation, String> rackCol = new TableColumn<>("Rack");
        // Rack, shelf and bin show "-" only when the value is null; an empty string shows as a
        // blank cell.
        rackCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getRack() != null ? c.getValue().getRack() : "-"));

        TableColumn<ProductLocation, String> shelfCol = new TableColumn<>("Shelf");
        shelfCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getShelf() != null ? c.getValue().getShelf() : "-"));

        TableColumn<ProductLocation, String> binCol = new TableColumn<>("Bin");
        binCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getBin() != null ? c.getValue().getBin() : "-"));

        TableColumn<ProductLocation, String> primaryCol = new TableColumn<>("Primary");
        primaryCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().isPrimaryLocation() ? "★" : ""));
        primaryCol.setPrefWidth(70);

        TableColumn<ProductLocation, Void> actionsCol = new TableColumn<>("");
        // The column has no value of its own (Void), so each cell reads its location from its
        // table row. Cells are reused as the table scrolls, so the buttons are made once per cell
        // and act on whichever row the cell shows at click time.
        actionsCol.setCellFactory(col -> new TableCell<>() {
            private final Button editButton = new Button("Edit");
            private final Button removeButton = new Button("Remove");
            private final HBox box = new HBox(6, editButton, removeButton);

            {
                editButton.setStyle(UiTheme.secondaryButtonStyle());
                removeButton.setStyle(UiTheme.secondaryButtonStyle());
                editButton.setOnAction(e -> openForm(getTableRow().getItem()));
                removeButton.setOnAction(e -> {
                    // Read at click time rather than when the cell was built, because the cell may
                    // now show another row; null means the row is empty.
                    ProductLocation loc = getTableRow().getItem();
                    if (loc == null) {
                        return;
                    }
                    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                            "Remove this storage location?", ButtonType.YES, ButtonType.NO);
                    confirm.showAndWait().ifPresent(button -> {
                        // Only Yes removes the location; No, or closing the alert, leaves it in
                        // place. The reload then drops the removed row from the table.
                        if (button == ButtonType.YES) {
                            locationService.removeLocation(loc.getId());
                            refresh();
                        }
                    });
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Hides the buttons on empty filler rows. The row's item has to be checked because
                // the cell's own Void item is always null.
                setGraphic(empty || getTableRow().getItem() == null ? null : box);
            }
        });
        actionsCol.setPrefWidth(140);

        table.getColumns().addAll(List.of(zoneCol, rackCol, shelfCol, binCol, primaryCol, actionsCol));
        // Columns are stretched or shrunk to fill the table width, so the preferred widths above
        // are starting sizes rather than fixed ones.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPrefHeight(260);
        table.setPlaceholder(new Label("No storage location assigned yet — click \"Add Location\"."));
    }

    /**
     * A null location opens the form in add mode. The table is reloaded only when the form returns
     * a saved location, so cancelling leaves it as it was.
     */
    private void openForm(ProductLocation existing) {
        ProductLocationFormDialog dialog = new ProductLocationFormDialog(product, existing);
        dialog.showAndWait().ifPresent(saved -> refresh());
    }

    private void refresh() {
        // Sets a new list from the service each time instead of editing the old one, so rows
        // changed elsewhere also show up.
        table.setItems(FXCollections.observableArrayList(locationService.locationsForProduct(product.getId())));
    }
}
