/*
 * Builds a modal, read-only view of one purchase's line items that the user can flip between a
 * table and a grid of cards with product images. The constructor keeps the purchase and builds
 * both views at once. buildContent stacks the two views in one StackPane, and switchView shows one
 * and hides the other by position in that stack. The table and the cards share muted, plain and
 * formatMoney, so unit names, quantities and money read the same in both. Card images come from
 * the image storage service bean, which is taken from the Spring context.
 */
package com.ixrelio.purchase.ui;

import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.purchase.Purchase;
import com.ixrelio.purchase.PurchaseItem;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Shows all items on a purchase in either a table or a grid-with-images view.
 * The toggle in the top-right corner swaps between the two.
 */
public class PurchaseItemsDialog extends Dialog<Void> {

    /**
     * Supplier, items and total are read from this purchase only while the views are built, so
     * later changes to it do not show in an open dialog.
     */
    private final Purchase             purchase;
    /**
     * Resolved from the Spring context when the dialog is constructed, so the context must be
     * ready before any dialog is created.
     */
    private final ImageStorageService  imageStorageService =
            SpringContextHolder.getBean(ImageStorageService.class);

    public PurchaseItemsDialog(Purchase purchase) {
        this.purchase = purchase;
        // Uses the invoice number when there is one and otherwise the id, e.g. id 42 gives
        // "Purchase #42".
        setTitle("Purchase Items — " + (purchase.getInvoiceNumber() != null
                ? purchase.getInvoiceNumber() : "Purchase #" + purchase.getId()));
        initModality(Modality.APPLICATION_MODAL);

        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // buildContent runs only after purchase is assigned, because every builder reads that
        // field.
        getDialogPane().setContent(buildContent());
        getDialogPane().setPrefWidth(800);
        getDialogPane().setPrefHeight(520);
    }

    private VBox buildContent() {
        // The total goes through formatMoney, so a null total shows as "UGX 0" instead of
        // throwing.
        Label title = new Label(purchase.getSupplier().getName()
                + "  ·  " + purchase.getItems().size() + " item(s)"
                + "  ·  " + formatMoney(purchase.getTotal()) + " total");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));
        title.setTextFill(Color.web("#1E2B3C"));

        // Both views are built right away, so every product image is read when the dialog opens,
        // not when the grid is first shown.
        Node tableView = buildTable();
        Node gridView  = buildGrid();

        StackPane viewSwitcher = new StackPane();
        // The order matters: switchView takes child 0 as the table and child 1 as the grid.
        viewSwitcher.getChildren().addAll(tableView, gridView);

        ToggleButton listToggle = new ToggleButton("", new FontIcon(Feather.LIST));
        ToggleButton gridToggle = new ToggleButton("", new FontIcon(Feather.GRID));
        // The group lets only one of the two toggles be selected at a time.
        ToggleGroup  toggleGroup = new ToggleGroup();
        listToggle.setToggleGroup(toggleGroup);
        gridToggle.setToggleGroup(toggleGroup);
        // This sets only the selection state, so switchView is called here to show the table.
        // Afterwards, the visible view changes in switchView when a toggle's action fires.
        listToggle.setSelected(true);
        switchView(viewSwitcher, false);
        listToggle.setStyle(UiTheme.secondaryButtonStyle());
        gridToggle.setStyle(UiTheme.secondaryButtonStyle());

        // Pressing a toggle that is already selected still fires its action, so the view it asks
        // for stays shown.
        listToggle.setOnAction(e -> switchView(viewSwitcher, false));
        gridToggle.setOnAction(e -> switchView(viewSwitcher, true));

        HBox toggleBar = new HBox(6, listToggle, gridToggle);
        toggleBar.setAlignment(Pos.CENTER_RIGHT);
        toggleBar.setPadding(new Insets(0, 0, 8, 0));

        VBox box = new VBox(10, title, toggleBar, viewSwitcher);
        box.setPadding(new Insets(8));
        VBox.setVgrow(viewSwitcher, Priority.ALWAYS);
        return box;
    }

    /**
     * setManaged(false) also takes the hidden node out of layout, so it gets no space from the
     * StackPane. With grid true, the table is hidden and the grid is shown; with false, the
     * reverse.
     */
    private void switchView(StackPane stack, boolean grid) {
        Node table   = stack.getChildren().get(0);
        Node gridView = stack.getChildren().get(1);
        table.setVisible(!grid);
        table.setManaged(!grid);
        gridView.setVisible(grid);
        gridView.setManaged(grid);
    }

    // ── Table view ───────────────────────────────────────────

    private Node buildTable() {
        TableView<PurchaseItem> table = new TableView<>();

        TableColumn<PurchaseItem, String> nameCol = new TableColumn<>("Product");
        nameCol.setCellValueFactory(c ->
                new SimpleStringProperty(c.getValue().getProduct().getName()));
        nameCol.setPrefWidth(220);

        TableColumn<PurchaseItem, String> unitCol = new TableColumn<>("Unit Bought");
        // Shows the unit the item was bought in. If there is none it falls back to the product's
        // base unit, and to the word "unit" when that is blank as well.
        unitCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getDisplayUnitName() != null
                        ? c.getValue().getDisplayUnitName()
                        : muted(c.getValue().getProduct().getUnitOfMeasure())));

        TableColumn<PurchaseItem, String> qtyCol = new TableColumn<>("Qty");
        // Shows the quantity in the bought unit when one was recorded and the base quantity
        // otherwise. plain strips trailing zeros, so 12.500 prints as "12.5".
        qtyCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getDisplayUnitQuantity() != null
                        ? plain(c.getValue().getDisplayUnitQuantity())
                        : plain(c.getValue().getQuantity())));

        TableColumn<PurchaseItem, String> baseQtyCol = new TableColumn<>("Base Units Received");
        // Always shows the base quantity with the base unit, e.g. 24.00 and "pcs" give "24 pcs".
        baseQtyCol.setCellValueFactory(c -> new SimpleStringProperty(
                plain(c.getValue().getQuantity()) + " "
                        + muted(c.getValue().getProduct().getUnitOfMeasure())));
        baseQtyCol.setPrefWidth(160);

        TableColumn<PurchaseItem, String> costCol = new TableColumn<>("Unit Cost");
        costCol.setCellValueFactory(c -> new SimpleStringProperty(
                formatMoney(c.getValue().getUnitCost())));

        TableColumn<PurchaseItem, String> totalCol = new TableColumn<>("Line Total");
        totalCol.setCellValueFactory(c -> new SimpleStringProperty(
                formatMoney(c.getValue().lineTotal())));

        table.getColumns().addAll(List.of(nameCol, unitCol, qtyCol, baseQtyCol, costCol, totalCol));
        // The constrained policy shares the table's width among the columns, so the preferred
        // widths are not kept as fixed sizes.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label("No items recorded on this purchase."));
        // The items are copied into a new observable list. Items added to the purchase afterwards
        // do not appear in the table.
        table.setItems(FXCollections.observableArrayList(purchase.getItems()));
        return table;
    }

    // ── Grid view ────────────────────────────────────────────

    private Node buildGrid() {
        FlowPane flow = new FlowPane();
        flow.setHgap(12); flow.setVgap(12);
        flow.setPadding(new Insets(4));
        List<PurchaseItem> items = purchase.getItems();
        if (items.isEmpty()) {
            flow.getChildren().add(new Label("No items in this purchase."));
        } else {
            for (PurchaseItem item : items) flow.getChildren().add(createCard(item));
        }
        // fitToWidth makes the FlowPane follow the viewport width, so cards wrap into new rows
        // instead of scrolling sideways.
        ScrollPane scrollPane = new ScrollPane(flow);
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background-color: transparent;");
        return scrollPane;
    }

    /**
     * Builds one fixed-size card: image, name, quantity, unit cost and line total, stacked top to
     * bottom.
     */
    private VBox createCard(PurchaseItem item) {
        VBox card = new VBox(4);
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(8));
        card.setStyle("-fx-background-color: #FFFFFF; -fx-background-radius: 8;"
                + " -fx-border-color: #E3E7ED; -fx-border-radius: 8;");
        card.setPrefWidth(140); card.setPrefHeight(180);

        ImageView imageView = new ImageView();
        imageView.setFitWidth(80); imageView.setFitHeight(80);
        imageView.setPreserveRatio(true);

        String imagePath = item.getProduct().getImagePath();
        // An image is read only when a path is set and the storage reports that it exists.
        // try-with-resources closes the stream after Image has read it. Any failure leaves the
        // image empty, and the card is still shown.
        if (imagePath != null && imageStorageService.exists(imagePath)) {
            try (InputStream in = imageStorageService.readImage(imagePath)) {
                imageView.setImage(new Image(in));
            } catch (Exception ignored) {}
        } else {
            // With no image, the view is cleared and given a plain background style.
            imageView.setImage(null);
            imageView.setStyle("-fx-background-color: #F4F6F9;");
        }

        Label nameLabel = new Label(item.getProduct().getName());
        nameLabel.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 12));
        nameLabel.setWrapText(true); nameLabel.setMaxWidth(130);
        nameLabel.setAlignment(Pos.CENTER);

        // Show in the unit bought if available, otherwise base unit
        String displayQty = item.getDisplayUnitQuantity() != null
                ? plain(item.getDisplayUnitQuantity()) + " " + item.getDisplayUnitName()
                : plain(item.getQuantity()) + " " + muted(item.getProduct().getUnitOfMeasure());
        Label qtyLabel = new Label("Qty: " + displayQty);
        qtyLabel.setFont(Font.font("Segoe UI", 11));
        qtyLabel.setTextFill(Color.web("#6B7688"));

        Label costLabel = new Label("Unit: " + formatMoney(item.getUnitCost()));
        costLabel.setFont(Font.font("Segoe UI", 11));
        costLabel.setTextFill(Color.web("#6B7688"));

        Label totalLabel = new Label("Total: " + formatMoney(item.lineTotal()));
        totalLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 11));
        totalLabel.setTextFill(Color.web(UiTheme.COLOR_ACCENT));

        card.getChildren().addAll(imageView, nameLabel, qtyLabel, costLabel, totalLabel);
        return card;
    }

    /**
     * Returns "unit" for null or blank input, e.g. "  " becomes "unit", and returns the text
     * unchanged otherwise.
     */
    private String muted(String s) {
        return (s == null || s.isBlank()) ? "unit" : s;
    }

    /**
     * Null becomes "0". toPlainString avoids the exponent form that stripTrailingZeros can
     * produce, e.g. 100.00 strips to 1E+2 and prints as "100".
     */
    private String plain(BigDecimal value) {
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * Null gives "UGX 0". Otherwise the amount is grouped with two decimals, e.g. 1234567.5 gives
     * "UGX 1,234,567.50". The separators follow the default locale.
     */
    private String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.2f", amount);
    }
}
