/*
 * Builds a modal, read-only window showing one supplier: a header with logo, name, balance and any
 * filled contact fields, then two tabs. One tab lists the supplier's products as a table or as a
 * card grid, and the other lists its purchases. The constructor builds everything up front through
 * buildContent, which calls the header builder and then the two tab builders in order.
 * buildProductsTab loads the products field before building both product views, which read it.
 * Services come from SpringContextHolder when the dialog is created. Each row action opens its own
 * modal dialog, and purchases are fetched again with their items before they are shown.
 */
package com.ixrelio.supplier.ui;

import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.inventory.ui.ProductHistoryDialog;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.product.ui.ProductCard;
import com.ixrelio.purchase.Purchase;
import com.ixrelio.purchase.PurchaseRepository;
import com.ixrelio.purchase.PurchaseService;
import com.ixrelio.purchase.ui.PurchaseItemsDialog;
import com.ixrelio.supplier.Supplier;

import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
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
 * Gives no result, hence Void; the only button closes it.
 */
public class SupplierDetailDialog extends Dialog<Void> {

    /**
     * Renders a purchase date as a two-digit day, short month name and year, then 24-hour time.
     * The month text follows the default locale.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");

    /**
     * These beans are looked up once, in field initialisers, which run before the constructor body
     * calls buildContent. So the Spring context must already be set up when the dialog is created.
     */
    private final ProductService productService = SpringContextHolder.getBean(ProductService.class);
    private final PurchaseRepository purchaseRepository = SpringContextHolder.getBean(PurchaseRepository.class);
    private final PurchaseService purchaseService = SpringContextHolder.getBean(PurchaseService.class);
    private final ImageStorageService imageStorageService = SpringContextHolder.getBean(ImageStorageService.class);

    private final Supplier supplier;
    /**
     * Set by buildProductsTab and shared by the table view and the grid view, so both always show
     * the same list.
     */
    private List<Product> products;

    public SupplierDetailDialog(Supplier supplier) {
        this.supplier = supplier;
        setTitle("Supplier Details – " + supplier.getName());
        // Blocks input to every other window of the application until this dialog is closed.
        initModality(Modality.APPLICATION_MODAL);

        // Without a button of a cancel or close kind, the dialog's window cannot be dismissed, so
        // CLOSE provides the only way out.
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // The content is built straight away, so all product and purchase queries run during
        // construction, before the dialog is shown.
        getDialogPane().setContent(buildContent());
        getDialogPane().setPrefWidth(900);
        getDialogPane().setPrefHeight(620);
    }

    private VBox buildContent() {
        VBox content = new VBox(16);
        content.setPadding(new Insets(20));

        // ── Supplier Info Grid ──────────────────────────────────────────────────
        GridPane infoGrid = buildInfoGrid();
        content.getChildren().add(infoGrid);

        // ── Tab Pane (Products / Purchases) ──────────────────────────────────────
        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabPane.setStyle("-fx-background-color: #F4F6F9;");

        // Products tab (with List/Grid toggle)
        Tab productsTab = new Tab("Products Supplied");
        productsTab.setContent(buildProductsTab());

        // Purchases tab (with context menu + View Items button)
        Tab purchasesTab = new Tab("Purchase History");
        purchasesTab.setContent(buildPurchasesTab());

        tabPane.getTabs().addAll(productsTab, purchasesTab);

        content.getChildren().add(tabPane);
        // Lets the tabs take all vertical space left below the header, so the tables grow with the
        // dialog.
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        return content;
    }

    private GridPane buildInfoGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(8);
        grid.setPadding(new Insets(0, 0, 12, 0));

        // Logo
        ImageView logoView = new ImageView();
        logoView.setFitWidth(80);
        logoView.setFitHeight(80);
        logoView.setPreserveRatio(true);

        // The logo is read only when a path is set and the storage service reports the file
        // exists; otherwise the view stays empty.
        if (supplier.getLogoPath() != null && imageStorageService.exists(supplier.getLogoPath())) {
            // try-with-resources closes the stream once Image has read it, since this constructor
            // reads the data straight away.
            try (InputStream in = imageStorageService.readImage(supplier.getLogoPath())) {
                logoView.setImage(new Image(in));
            } catch (Exception e) {
                // No logo
            }
        }

        StackPane logoPane = new StackPane(logoView);
        logoPane.setPrefSize(90, 90);
        logoPane.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 8;");

        Label nameLabel = new Label(supplier.getName());
        nameLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        nameLabel.setTextFill(Color.web("#1E2B3C"));

        Label balanceLabel = new Label("We Owe: " + formatMoney(supplier.getCurrentBalance()));
        balanceLabel.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 14));
        // Red marks an amount owed, that is a balance above zero; zero or negative uses the muted
        // grey. This comparison needs a non-null balance, while formatMoney alone would accept
        // null.
        balanceLabel.setTextFill(supplier.getCurrentBalance().compareTo(BigDecimal.ZERO) > 0
                ? Color.web("#EB5757") : Color.web("#6B7688"));

        VBox rightInfo = new VBox(6, nameLabel, balanceLabel);

        // Each optional line below is added only when its field is non-null and not blank, so
        // empty details leave no gaps. Lines always appear in the order contact, phone, email,
        // address, notes.
        if (supplier.getContactPerson() != null && !supplier.getContactPerson().isBlank()) {
            Label contactLabel = new Label("Contact: " + supplier.getContactPerson());
            contactLabel.setFont(Font.font("Segoe UI", 13));
            contactLabel.setTextFill(Color.web("#6B7688"));
            rightInfo.getChildren().add(contactLabel);
        }

        if (supplier.getPhone() != null && !supplier.getPhone().isBlank()) {
            Label phoneLabel = new Label("Phone: " + supplier.getPhone());
            phoneLabel.setFont(Font.font("Segoe UI", 13));
            phoneLabel.setTextFill(Color.web("#6B7688"));
            rightInfo.getChildren().add(phoneLabel);
        }

        if (supplier.getEmail() != null && !supplier.getEmail().isBlank()) {
            Label emailLabel = new Label("Email: " + supplier.getEmail());
            emailLabel.setFont(Font.font("Segoe UI", 13));
            emailLabel.setTextFill(Color.web("#6B7688"));
            rightInfo.getChildren().add(emailLabel);
        }

        if (supplier.getAddress() != null && !supplier.getAddress().isBlank()) {
            Label addressLabel = new Label("Address: " + supplier.getAddress());
            addressLabel.setFont(Font.font("Segoe UI", 13));
            addressLabel.setTextFill(Color.web("#6B7688"));
            rightInfo.getChildren().add(addressLabel);
        }

        if (supplier.getNotes() != null && !supplier.getNotes().isBlank()) {
            Label notesLabel = new Label("Notes: " + supplier.getNotes());
            notesLabel.setFont(Font.font("Segoe UI", 13));
            notesLabel.setTextFill(Color.web("#6B7688"));
            // Notes may be long free text, so they wrap instead of widening the dialog.
            notesLabel.setWrapText(true);
            rightInfo.getChildren().add(notesLabel);
        }

        grid.add(logoPane, 0, 0);
        grid.add(rightInfo, 1, 0);
        // The info column takes the width left beside the fixed-size logo pane, so long notes wrap
        // against the dialog edge.
        GridPane.setHgrow(rightInfo, Priority.ALWAYS);
        GridPane.setVgrow(rightInfo, Priority.ALWAYS);

        return grid;
    }

    // ── Products Tab (with List/Grid toggle) ─────────────────────────────────────
    private Node buildProductsTab() {
        // Must run before the two view builders below, which both read the products field.
        products = productService.getProductsForSupplier(supplier.getId());

        // Build both views
        Node tableView = buildProductTable();
        Node gridView = buildProductGrid();

        // Stack them for toggling
        StackPane viewSwitcher = new StackPane();
        // Order matters: switchView takes child 0 as the table and child 1 as the grid.
        viewSwitcher.getChildren().addAll(tableView, gridView);

        // Toggle buttons
        ToggleButton listToggle = new ToggleButton("", new FontIcon(Feather.LIST));
        ToggleButton gridToggle = new ToggleButton("", new FontIcon(Feather.GRID));
        ToggleGroup toggleGroup = new ToggleGroup();
        listToggle.setToggleGroup(toggleGroup);
        gridToggle.setToggleGroup(toggleGroup);
        // The list button starts selected, and switchView shows the table to match; afterwards
        // visibility changes when a toggle's action calls switchView.
        listToggle.setSelected(true);
        switchView(viewSwitcher, false);
        listToggle.setStyle(UiTheme.secondaryButtonStyle());
        gridToggle.setStyle(UiTheme.secondaryButtonStyle());

        // Clicking a button that is already selected deselects it in the group but still fires its
        // action, which sets the same view again.
        listToggle.setOnAction(e -> switchView(viewSwitcher, false));
        gridToggle.setOnAction(e -> switchView(viewSwitcher, true));

        HBox toggleBar = new HBox(6, listToggle, gridToggle);
        toggleBar.setAlignment(Pos.CENTER_RIGHT);
        toggleBar.setPadding(new Insets(0, 0, 8, 0));

        VBox container = new VBox(toggleBar, viewSwitcher);
        VBox.setVgrow(viewSwitcher, Priority.ALWAYS);

        return container;
    }

    /**
     * Switches by position in the stack, so the table must stay at index 0 and the grid at index
     * 1. Clearing managed as well as visible keeps the hidden view out of layout, so it neither
     * takes space nor affects the stack's size.
     */
    private void switchView(StackPane stack, boolean grid) {
        Node table = stack.getChildren().get(0);
        Node gridView = stack.getChildren().get(1);
        table.setVisible(!grid);
        table.setManaged(!grid);
        gridView.setVisible(grid);
        gridView.setManaged(grid);
    }

    private Node buildProductTable() {
        TableView<Product> table = new TableView<>();

        TableColumn<Product, String> codeCol = new TableColumn<>("Code");
        // Cell values are wrapped in fresh read-only properties, so the table shows a snapshot and
        // won't update if a Product changes later.
        codeCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().getCode()));

        TableColumn<Product, String> nameCol = new TableColumn<>("Product Name");
        nameCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().getName()));
        nameCol.setPrefWidth(250);

        TableColumn<Product, Void> actionCol = new TableColumn<>("");
        // Each cell owns one button for its whole life, while JavaFX reuses cells for different
        // rows. So the handler looks up the row's product at click time, not when the cell is
        // created.
        actionCol.setCellFactory(col -> new TableCell<>() {
            private final Button historyBtn = new Button("Stock History");
            {
                historyBtn.setStyle(UiTheme.secondaryButtonStyle());
                historyBtn.setOnAction(e -> {
                    Product product = getTableRow().getItem();
                    if (product != null) {
                        new ProductHistoryDialog(product).showAndWait();
                    }
                });
            }
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty filler rows get no button, so a click can never reach a missing product.
                setGraphic(empty ? null : historyBtn);
            }
        });

        table.getColumns().addAll(codeCol, nameCol, actionCol);
        // Columns share the table width, and the name column's preferred width sets only its
        // proportion.
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label("No products found for this supplier."));
        table.setItems(FXCollections.observableArrayList(products));
        return table;
    }

    private Node buildProductGrid() {
        FlowPane flow = new FlowPane();
        flow.setHgap(12);
        flow.setVgap(12);
        flow.setPadding(new Insets(4));

        // The grid has no placeholder of its own, so an empty list gets a label with the same text
        // as the table's placeholder.
        if (products.isEmpty()) {
            flow.getChildren().add(new Label("No products found for this supplier."));
        } else {
            for (Product product : products) {
                // Each card captures its own product for the history callback.
                ProductCard card = new ProductCard(product, () -> new ProductHistoryDialog(product).showAndWait());
                flow.getChildren().add(card);
            }
        }

        javafx.scene.control.ScrollPane scrollPane = new javafx.scene.control.ScrollPane(flow);
        // Fits the flow pane to the viewport width so cards wrap into rows and only vertical
        // scrolling is needed.
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background-color: transparent;");
        return scrollPane;
    }

    // ── Purchases Tab (with context menu on rows + View Items button) ───────────
    private Node buildPurchasesTab() {
        TableView<Purchase> table = new TableView<>();

        TableColumn<Purchase, String> dateCol = new TableColumn<>("Date");
        dateCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(
                c.getValue().getPurchaseDate().format(DATE_FORMAT)));
        dateCol.setComparator(Comparator.comparing(s -> LocalDateTime.parse(s, DATE_FORMAT)));
        dateCol.setPrefWidth(150);

        TableColumn<Purchase, String> invoiceCol = new TableColumn<>("Invoice #");
        invoiceCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(
                c.getValue().getInvoiceNumber() != null ? c.getValue().getInvoiceNumber() : "-"));

        TableColumn<Purchase, String> totalCol = new TableColumn<>("Total");
        totalCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(
                formatMoney(c.getValue().getTotal())));

        TableColumn<Purchase, String> balanceCol = new TableColumn<>("Balance Due");
        balanceCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(
                formatMoney(c.getValue().getBalanceDue())));
        // The colour is chosen from the row's Purchase, not the cell text, because the formatted
        // string can't be compared as a number. For example, a balance due of 1500 shows red and
        // zero shows grey.
        balanceCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Cells are reused as rows scroll, so empty cells must clear the text and reset
                // the fill, or an old red amount would stay on a blank row.
                if (!empty && getTableRow() != null && getTableRow().getItem() != null) {
                    Purchase purchase = getTableRow().getItem();
                    setText(value);
                    setTextFill(purchase.getBalanceDue().compareTo(BigDecimal.ZERO) > 0
                            ? Color.web("#EB5757") : Color.web("#6B7688"));
                } else {
                    setText(null);
                    setTextFill(Color.BLACK);
                }
            }
        });

        TableColumn<Purchase, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(
                c.getValue().getStatus().toString()));

        TableColumn<Purchase, Void> actionCol = new TableColumn<>("");
        actionCol.setCellFactory(col -> new TableCell<>() {
            private final Button viewItemsBtn = new Button("View Items");
            {
                viewItemsBtn.setStyle(UiTheme.secondaryButtonStyle());
                viewItemsBtn.setOnAction(e -> {
                    Purchase purchase = getTableRow().getItem();
                    if (purchase != null) {
                        // The row's purchase is loaded again with its items before the items
                        // dialog opens, so the dialog gets the line items, which the list query
                        // may not carry.
                        Purchase fullPurchase = purchaseService.getWithItems(purchase.getId());
                        new PurchaseItemsDialog(fullPurchase).showAndWait();
                    }
                });
            }
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : viewItemsBtn);
            }
        });

        table.getColumns().addAll(dateCol, invoiceCol, totalCol, balanceCol, statusCol, actionCol);
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setPlaceholder(new Label("No purchase orders found for this supplier."));

        // Context menu on rows
        table.setRowFactory(tableView -> {
            TableRow<Purchase> row = new TableRow<>();
            ContextMenu contextMenu = new ContextMenu();
            MenuItem viewItemsItem = new MenuItem("View Items");
            viewItemsItem.setOnAction(e -> {
                Purchase purchase = row.getItem();
                if (purchase != null) {
                    Purchase fullPurchase = purchaseService.getWithItems(purchase.getId());
                    PurchaseItemsDialog dialog = new PurchaseItemsDialog(fullPurchase);
                    dialog.showAndWait();
                }
            });
            contextMenu.getItems().add(viewItemsItem);
            // Binding to emptyProperty drops the menu from blank filler rows, so a right-click
            // there shows nothing. The binding follows the row as it is reused.
            row.contextMenuProperty().bind(
                    javafx.beans.binding.Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(contextMenu)
            );
            return row;
        });

        // Purchases are loaded once, when the dialog is built, and the list isn't refreshed while
        // it stays open.
        List<Purchase> purchases = purchaseRepository.findBySupplierId(supplier.getId());
        table.setItems(FXCollections.observableArrayList(purchases));

        return table;
    }

    private static String plain(BigDecimal value) {
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /**
     * A null amount shows as "UGX 0". Otherwise the amount is rounded half-up to whole units, with
     * digit grouping from the default locale; for example, 1234567.5 gives "UGX 1,234,568".
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
