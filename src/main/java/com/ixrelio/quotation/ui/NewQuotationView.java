/*
 * Builds a JavaFX quotation editor: the left-hand picker feeds products into an observable cart,
 * and the right-hand side edits cart lines, shows running totals and collects the customer and
 * terms. Every cart change ends in recalcTotals(), whether it comes from a picker click, the
 * custom-line dialog, a cell edit or a remove button; recalcTotals() re-sums the cart into three
 * labels. The private constructor fixes the mode and source quotation, builds both halves of the
 * screen, and only then copies the source into the widgets. save() checks the input, turns the
 * cart into line requests, calls the service method that matches the mode, shows a confirmation
 * and then runs the onSaved callback.
 */
package com.ixrelio.quotation.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.product.ui.ProductCard;
import com.ixrelio.quotation.Quotation;
import com.ixrelio.quotation.QuotationItem;
import com.ixrelio.quotation.QuotationService;
import com.ixrelio.security.SessionContext;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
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
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.StringConverter;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Shared screen for creating a brand-new quotation, editing an existing draft and revising a
 * quotation. The product picker on the left, cart with price/discount editing and the
 * customer/terms form on the right are identical in all modes — only the header title, the
 * save button label, the customer box (fixed outside CREATE) and the service call at the end
 * (createQuotation(), updateDraft() or reviseQuotation()) differ. Lines exceeding stock are only
 * highlighted, not blocked.
 */
public class NewQuotationView extends BorderPane {

    /**
     * Decides the header text, the save button label, whether the revision-reason row appears and
     * which service call save() makes; it is fixed once in the constructor.
     */
    private enum Mode { CREATE, EDIT_DRAFT, REVISE }

    /**
     * The services are looked up once, as each view is constructed, and are shared by every
     * handler in that view.
     */
    private final ProductService productService = SpringContextHolder.getBean(ProductService.class);
    private final CustomerService customerService = SpringContextHolder.getBean(CustomerService.class);
    private final QuotationService quotationService = SpringContextHolder.getBean(QuotationService.class);
    private final SessionContext sessionContext = SpringContextHolder.getBean(SessionContext.class);

    /**
     * Backing list of the cart table; cartTable shows this same list, so adding or removing lines
     * here updates the table directly, while edits inside a line need an explicit refresh.
     */
    private final ObservableList<QuotationCartLine> cart = FXCollections.observableArrayList();
    private final TableView<QuotationCartLine> cartTable = new TableView<>();
    private final ListView<Product> suggestionsList = new ListView<>();
    private final FlowPane productGrid = new FlowPane();
    private final StackPane pickerSwitcher = new StackPane();
    private final TextField productSearchField = new TextField();
    /**
     * Tracks which picker view is showing; switchPickerView() sets it.
     */
    private boolean pickerGridMode = false;

    private final ComboBox<Customer> customerBox = new ComboBox<>();
    private final DatePicker expiryPicker = new DatePicker();
    private final TextField paymentTermsField = new TextField();
    private final TextField deliveryTermsField = new TextField();
    private final TextArea notesArea = new TextArea();
    private final TextArea internalNotesArea = new TextArea();

    private final TextField revisionReasonField = new TextField();

    private final Label subtotalValue = new Label();
    private final Label discountValue = new Label();
    private final Label totalValue = new Label();

    private final Label errorLabel = new Label();

    private final Mode mode;
    /**
     * Read by headerTitle() and save() only when the mode is not CREATE, so those paths depend on
     * it being non-null.
     */
    private final Quotation sourceQuotation; // non-null for EDIT_DRAFT and REVISE

    /**
     * Starts as a no-op so save() can call it even when no callback was ever registered.
     */
    private Consumer<Void> onSaved = v -> {
    };

    /** A brand-new, empty quotation. */
    public NewQuotationView() {
        this(null, Mode.CREATE);
    }

    /**
     * The order matters: both halves must be built before populateFromSource() runs, because it
     * fills the cart, the customer box and the form fields that the builders configure. For CREATE
     * the source is null, so the fields keep their defaults, such as an expiry 14 days from today.
     */
    private NewQuotationView(Quotation source, Mode mode) {
        this.sourceQuotation = source;
        this.mode = mode;
        setPadding(new Insets(20));
        setLeft(buildProductPicker());
        setCenter(buildCartAndCheckout());
        BorderPane.setMargin(getCenter(), new Insets(0, 0, 0, 20));
        if (source != null) {
            populateFromSource(source);
        }
    }

    /** Opens {@code draft} for editing. */
    public static NewQuotationView forEditingDraft(Quotation draft) {
        return new NewQuotationView(draft, Mode.EDIT_DRAFT);
    }

    /**
     * Opens a fully editable copy of {@code quotation} for revision. Saving creates a new
     * version (version N+1) of the quotation.
     */
    public static NewQuotationView forRevision(Quotation quotation) {
        return new NewQuotationView(quotation, Mode.REVISE);
    }

    /**
     * Replaces any earlier callback; only the latest Runnable runs, and only after a successful
     * save once the confirmation dialog has closed.
     */
    public void setOnSaved(Runnable callback) {
        this.onSaved = v -> callback.run();
    }

    // --- Left side: product/service picker ---

    private VBox buildProductPicker() {
        Label title = new Label("Find Product");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));

        productSearchField.setPromptText("Search by name or code...");
        // Every keystroke queries the service again and rebuilds both the list and the grid from
        // the new results.
        productSearchField.textProperty().addListener((obs, old, val) -> refreshSuggestions(val));
        HBox.setHgrow(productSearchField, Priority.ALWAYS);

        // List/grid view-switch toggles
        ToggleButton listToggle = new ToggleButton("", new FontIcon(Feather.LIST));
        ToggleButton gridToggle = new ToggleButton("", new FontIcon(Feather.GRID));
        ToggleGroup pickerToggleGroup = new ToggleGroup();
        listToggle.setToggleGroup(pickerToggleGroup);
        gridToggle.setToggleGroup(pickerToggleGroup);
        listToggle.setSelected(true);
        listToggle.setStyle(UiTheme.secondaryButtonStyle());
        gridToggle.setStyle(UiTheme.secondaryButtonStyle());
        listToggle.setOnAction(e -> switchPickerView(false));
        gridToggle.setOnAction(e -> switchPickerView(true));

        HBox searchRow = new HBox(6, productSearchField, listToggle, gridToggle);
        searchRow.setAlignment(Pos.CENTER_LEFT);

        suggestionsList.setPrefWidth(300);
        suggestionsList.setPrefHeight(480);
        // Each cell shows the name above a muted details line of code, price with thousands
        // grouping and no decimals, and stock on hand; empty cells are cleared so reused cells
        // don't keep an old product's graphic.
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
                Label details = new Label(product.getCode() + "  ·  UGX "
                        + String.format("%,.0f", product.getSellingPrice()) + "  ·  "
                        + product.getQuantityOnHand() + " in stock");
                details.setFont(Font.font("Segoe UI", 11));
                details.setTextFill(Color.web("#6B7688"));
                setGraphic(new VBox(2, name, details));
                setText(null);
            }
        });
        // Any click adds the selected product, so clicking the same selected row again adds one
        // more unit through the merge in addProductToCart().
        suggestionsList.setOnMouseClicked(e -> {
            Product selected = suggestionsList.getSelectionModel().getSelectedItem();
            if (selected != null) {
                addProductToCart(selected);
            }
        });

        // Grid view of ProductCards
        productGrid.setHgap(12);
        productGrid.setVgap(12);

        ScrollPane gridScroll = new ScrollPane(productGrid);
        gridScroll.setFitToWidth(true);
        gridScroll.setPrefViewportHeight(480);
        gridScroll.setStyle("-fx-background-color: transparent;");

        // The list must be child 0 and the grid scroller child 1, because switchPickerView()
        // fetches the scroller by index 1; that call has to come after this addAll or the index
        // lookup fails.
        pickerSwitcher.getChildren().addAll(suggestionsList, gridScroll);
        switchPickerView(false);

        // An empty term loads every product, so both picker views are filled before the user types
        // anything.
        refreshSuggestions("");

        Button customLineButton = new Button("Add Custom Line", new FontIcon(Feather.EDIT_3));
        customLineButton.setStyle(UiTheme.secondaryButtonStyle());
        customLineButton.setMaxWidth(Double.MAX_VALUE);
        customLineButton.setOnAction(e -> addCustomLine());

        VBox box = new VBox(10, title, searchRow, pickerSwitcher, customLineButton);
        box.setPrefWidth(300);
        return box;
    }

    /**
     * The hidden view is also made unmanaged, so it takes no layout space in the StackPane; the
     * visible view is always the one sized.
     */
    private void switchPickerView(boolean grid) {
        pickerGridMode = grid;
        suggestionsList.setVisible(!grid);
        suggestionsList.setManaged(!grid);
        ScrollPane gridScroll = (ScrollPane) pickerSwitcher.getChildren().get(1);
        gridScroll.setVisible(grid);
        gridScroll.setManaged(grid);
    }

    private void refreshSuggestions(String term) {
        // A null or blank term lists all products; any other term is trimmed before the search, so
        // "  drill " searches for "drill".
        List<Product> results = (term == null || term.isBlank())
                ? productService.findAll()
                : productService.search(term.trim());
        suggestionsList.setItems(FXCollections.observableArrayList(results));

        // Populate the grid view too, from the same results as the list
        productGrid.getChildren().clear();
        // Each card captures its own product, so a click on any card adds exactly that product
        // through the same path as the list.
        for (Product product : results) {
            productGrid.getChildren().add(new ProductCard(product,
                    () -> addProductToCart(product)));
        }
    }

    /**
     * A stocked product already in the cart is merged by id instead of being added as a second
     * line: adding it twice gives one line with quantity 2. Custom lines never match, because only
     * stocked lines are compared.
     */
    private void addProductToCart(Product product) {
        for (QuotationCartLine line : cart) {
            if (line.isStockedProduct() && line.getProduct().getId().equals(product.getId())) {
                line.setQuantity(line.getQuantity() + 1);
                // The line is changed in place, which the list does not report as a change; the
                // cells hold snapshot string properties, so the table has to be refreshed to show
                // the new quantity, line total and stock highlight.
                cartTable.refresh();
                recalcTotals();
                return;
            }
        }
        cart.add(QuotationCartLine.forProduct(product));
        recalcTotals();
    }

    private void addCustomLine() {
        CustomLineDialog dialog = new CustomLineDialog();
        // A cancelled dialog yields no line, so the cart and totals stay unchanged.
        dialog.showAndWait().ifPresent(line -> {
            cart.add(line);
            recalcTotals();
        });
    }

    // --- Right side: cart, checkout form, totals, save ---

    private VBox buildCartAndCheckout() {
        buildCartTable();

        VBox checkoutPanel = buildCheckoutPanel();

        Label title = new Label(headerTitle());
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));

        VBox cartBox = new VBox(10, title, cartTable);
        VBox.setVgrow(cartTable, Priority.ALWAYS);

        return new VBox(16, cartBox, checkoutPanel);
    }

    /**
     * Assumes sourceQuotation is set in both non-create modes; a revision takes the number after the
     * group's newest version when it is saved, so the header names no number.
     */
    private String headerTitle() {
        return switch (mode) {
            case CREATE -> "New Quotation";
            case EDIT_DRAFT -> "Edit Draft — " + sourceQuotation.getQuotationNumber();
            case REVISE -> "Revise — " + sourceQuotation.getQuotationGroupNumber() + " (new version)";
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void buildCartTable() {
        TableColumn<QuotationCartLine, String> nameCol = new TableColumn<>("Item");
        // Every column wraps a fresh SimpleStringProperty around the current value, so the cells
        // don't follow later changes to a line until cartTable.refresh() runs.
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().displayName()));
        nameCol.setPrefWidth(220);

        TableColumn<QuotationCartLine, String> qtyCol = new TableColumn<>("Qty");
        qtyCol.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().getQuantity())));
        qtyCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // Text that isn't an integer leaves the quantity unchanged; the refresh then shows the old
        // value again and recalcTotals() runs either way.
        qtyCol.setOnEditCommit(e -> {
            try {
                e.getRowValue().setQuantity(Integer.parseInt(e.getNewValue().trim()));
            } catch (NumberFormatException ignored) {
            }
            cartTable.refresh();
            recalcTotals();
        });

        TableColumn<QuotationCartLine, String> priceCol = new TableColumn<>("Unit Price");
        priceCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getUnitPrice().toPlainString()));
        priceCol.setCellFactory(TextFieldTableCell.forTableColumn());
        priceCol.setOnEditCommit(e -> {
            try {
                // new BigDecimal throws NumberFormatException for text such as "12,000" or "abc",
                // so the old price is kept and the refresh shows it again.
                e.getRowValue().setUnitPrice(new BigDecimal(e.getNewValue().trim()));
            } catch (NumberFormatException ignored) {
            }
            cartTable.refresh();
            recalcTotals();
        });
        priceCol.setPrefWidth(120);

        TableColumn<QuotationCartLine, String> discountCol = new TableColumn<>("Unit Discount");
        discountCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getUnitDiscount().toPlainString()));
        discountCol.setCellFactory(TextFieldTableCell.forTableColumn());
        discountCol.setOnEditCommit(e -> {
            try {
                // Handled like the price column: text that doesn't parse leaves the discount
                // unchanged before the refresh and the totals update.
                e.getRowValue().setUnitDiscount(new BigDecimal(e.getNewValue().trim()));
            } catch (NumberFormatException ignored) {
            }
            cartTable.refresh();
            recalcTotals();
        });
        discountCol.setPrefWidth(120);

        TableColumn<QuotationCartLine, String> lineTotalCol = new TableColumn<>("Line Total");
        // Read-only; it shows lineTotal() rounded to whole currency units, and it updates only
        // through the refreshes that the edit handlers trigger.
        lineTotalCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().lineTotal())));

        TableColumn<QuotationCartLine, Void> removeCol = new TableColumn<>("");
        removeCol.setCellFactory(col -> new TableCell<>() {
            private final Button removeButton = new Button("", new FontIcon(Feather.X));

            {
                removeButton.setStyle("-fx-background-color: transparent; -fx-cursor: hand;");
                // Removes the row's current item, not an item captured when the cell was created,
                // so a reused cell always deletes the line it is showing.
                removeButton.setOnAction(e -> {
                    cart.remove(getTableRow().getItem());
                    recalcTotals();
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows at the bottom of the table get no button, so a click can only target
                // a real line.
                setGraphic(empty ? null : removeButton);
            }
        });
        removeCol.setPrefWidth(40);

        cartTable.getColumns().addAll(List.of(nameCol, qtyCol, priceCol, discountCol, lineTotalCol, removeCol));
        cartTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        cartTable.setEditable(true);
        cartTable.setItems(cart);
        cartTable.setPrefHeight(240);
        cartTable.setPlaceholder(new Label("Add products or a custom line to build the quotation."));

        // Visual indicator only: highlight lines whose quantity exceeds stock
        cartTable.setRowFactory(tv -> new TableRow<>() {
            @Override
            protected void updateItem(QuotationCartLine item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setStyle("");
                } else if (item.exceedsStock()) {
                    setStyle("-fx-background-color: #FDF3E4;");
                } else {
                    setStyle("");
                }
            }
        });
    }

    private VBox buildCheckoutPanel() {
        // Fills the customer box before the converter and prompt are set; the refresh button below
        // calls the same method to replace the whole item list.
        loadCustomers();
        customerBox.setPromptText("Select customer*");
        customerBox.setMaxWidth(Double.MAX_VALUE);
        // Only renders customer names; a null customer shows as an empty string.
        customerBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(Customer c) {
                return c == null ? "" : c.getName();
            }

            @Override
            public Customer fromString(String s) {
                return null;
            }
        });

        Button refreshCustomerButton = new Button("", new FontIcon(Feather.REFRESH_CW));
        refreshCustomerButton.setStyle(UiTheme.secondaryButtonStyle());
        refreshCustomerButton.setOnAction(e -> loadCustomers());
        refreshCustomerButton.setTooltip(new Tooltip("Refresh customer list"));

        HBox customerRow = new HBox(6, customerBox, refreshCustomerButton);
        HBox.setHgrow(customerBox, Priority.ALWAYS);
        // Only createQuotation takes a customer; a draft or a revision keeps its source's customer.
        customerRow.setDisable(mode != Mode.CREATE);

        expiryPicker.setValue(LocalDate.now().plusDays(14));
        expiryPicker.setMaxWidth(Double.MAX_VALUE);
        paymentTermsField.setPromptText("e.g. 50% deposit, balance on delivery");
        deliveryTermsField.setPromptText("e.g. Ex-shop, delivery within 3 days");
        notesArea.setPromptText("Notes shown on the printed quotation (optional)");
        notesArea.setPrefRowCount(2);
        internalNotesArea.setPromptText("Internal notes - never printed (optional)");
        internalNotesArea.setPrefRowCount(2);

        GridPane form = new GridPane();
        form.setHgap(12);
        form.setVgap(8);

        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setPercentWidth(25);
        ColumnConstraints fieldCol = new ColumnConstraints();
        fieldCol.setPercentWidth(75);
        form.getColumnConstraints().addAll(labelCol, fieldCol);

        form.setMinWidth(400);
        // Allow the grid to span the full width of its cell
        form.setMaxWidth(Double.MAX_VALUE);

        int row = 0;
        form.addRow(row++, mutedLabel("Customer"), customerRow);
        form.addRow(row++, mutedLabel("Valid until"), expiryPicker);
        form.addRow(row++, mutedLabel("Payment terms"), paymentTermsField);
        form.addRow(row++, mutedLabel("Delivery terms"), deliveryTermsField);
        form.addRow(row++, mutedLabel("Notes"), notesArea);
        form.addRow(row++, mutedLabel("Internal notes"), internalNotesArea);
        // The revision reason row exists only in REVISE mode, and only reviseQuotation() reads
        // that field.
        if (mode == Mode.REVISE) {
            revisionReasonField.setPromptText("Reason for this revision (optional)");
            form.addRow(row++, mutedLabel("Revision reason"), revisionReasonField);
        }

        // Force all input fields to fill the available horizontal space
        for (javafx.scene.layout.Region col : List.of(customerRow, expiryPicker, paymentTermsField,
                deliveryTermsField, notesArea, internalNotesArea, revisionReasonField)) {
            javafx.scene.layout.GridPane.setHgrow(col, Priority.ALWAYS);
        }

        VBox totalsBox = buildTotalsBox();

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        Button saveButton = new Button(saveButtonLabel(), new FontIcon(Feather.CHECK));
        saveButton.setStyle(UiTheme.primaryButtonStyle());
        saveButton.setMaxWidth(Double.MAX_VALUE);
        saveButton.setOnAction(e -> save());

        // Two-column layout: form on the left (grows), totals on the right (fixed-ish width)
        GridPane bottomGrid = new GridPane();
        bottomGrid.setHgap(20);

        ColumnConstraints colForm = new ColumnConstraints();
        colForm.setPercentWidth(65);
        colForm.setFillWidth(true);

        ColumnConstraints colTotals = new ColumnConstraints();
        colTotals.setPercentWidth(35);
        colTotals.setFillWidth(true);

        bottomGrid.getColumnConstraints().addAll(colForm, colTotals);

        bottomGrid.add(form, 0, 0);
        bottomGrid.add(totalsBox, 1, 0);

        VBox panel = new VBox(14, bottomGrid, errorLabel, saveButton);
        panel.setPadding(new Insets(16));
        panel.setStyle(UiTheme.cardStyle());
        return panel;
    }

    private String saveButtonLabel() {
        return switch (mode) {
            case CREATE -> "Save Draft";
            case EDIT_DRAFT -> "Save Changes";
            case REVISE -> "Save as New Version";
        };
    }

    private VBox buildTotalsBox() {
        subtotalValue.setFont(Font.font("Segoe UI", 13));
        discountValue.setFont(Font.font("Segoe UI", 13));
        totalValue.setFont(Font.font("Segoe UI", FontWeight.BOLD, 16));

        VBox box = new VBox(6,
                totalsRow("Subtotal", subtotalValue),
                totalsRow("Discount", discountValue),
                new Separator(),
                totalsRow("Total", totalValue));
        box.setMinWidth(250);
        box.setMaxWidth(Double.MAX_VALUE);
        // Runs while the cart is still empty, so the labels start at "UGX 0" instead of blank.
        recalcTotals();
        return box;
    }

    private HBox totalsRow(String label, Label valueLabel) {
        Label l = mutedLabel(label);
        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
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

    // --- Shared logic ---

    private void loadCustomers() {
        customerBox.setItems(FXCollections.observableArrayList(customerService.findAll()));
    }

    /**
     * The three sums are computed on their own from each line's values, not derived from one
     * another; an empty cart gives zero for all three. Two lines with totals 1,800 and 500, for
     * example, show a total of UGX 2,300.
     */
    private void recalcTotals() {
        BigDecimal subtotal = cart.stream().map(QuotationCartLine::lineStandard).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal discount = cart.stream().map(QuotationCartLine::lineDiscount).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal total = cart.stream().map(QuotationCartLine::lineTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        subtotalValue.setText(formatMoney(subtotal));
        discountValue.setText(formatMoney(discount));
        totalValue.setText(formatMoney(total));
    }

    /**
     * Copies the header fields and rebuilds every line, so the cart starts empty and matches the
     * source items in the same order.
     */
    private void populateFromSource(Quotation source) {
        loadCustomers();
        customerBox.setValue(source.getCustomer());
        expiryPicker.setValue(source.getExpiryDate());
        paymentTermsField.setText(source.getPaymentTerms());
        deliveryTermsField.setText(source.getDeliveryTerms());
        notesArea.setText(source.getNotes());
        internalNotesArea.setText(source.getInternalNotes());

        cart.clear();
        for (QuotationItem item : source.getItems()) {
            // A stocked item is rebuilt from its product, and a custom item starts as a blank line
            // that gets its stored description and unit.
            QuotationCartLine line = item.isStockedProduct()
                    ? QuotationCartLine.forProduct(item.getProduct())
                    : QuotationCartLine.customLine();
            if (!item.isStockedProduct()) {
                line.setCustomDescription(item.getCustomDescription());
                line.setUnitOfMeasure(item.getUnitOfMeasure());
            }
            line.setQuantity(item.getQuantity());
            // Quantity, price and discount are then overwritten from the saved item, so the cart
            // shows the values stored on the quotation for every line.
            line.setUnitPrice(item.getUnitPrice());
            line.setUnitDiscount(item.getUnitDiscount());
            cart.add(line);
        }
        recalcTotals();
    }

    /**
     * The checks run in order (cart, customer, expiry) and the first failure is the only message
     * shown; the error label is cleared first so an earlier message doesn't stay after a later
     * success.
     */
    private void save() {
        errorLabel.setText("");

        if (cart.isEmpty()) {
            errorLabel.setText("Add at least one line to the quotation.");
            return;
        }
        Customer customer = customerBox.getValue();
        if (customer == null) {
            errorLabel.setText("Select a customer for this quotation.");
            return;
        }
        LocalDate expiry = expiryPicker.getValue();
        if (expiry == null) {
            errorLabel.setText("Set a validity/expiry date.");
            return;
        }

        // A stocked line sends its product id and a null description, and a custom line sends a
        // null id and its description; the unit of measure, quantity, price and discount are sent
        // for both kinds.
        List<QuotationService.QuotationLineRequest> lines = cart.stream()
                .map(line -> new QuotationService.QuotationLineRequest(
                        line.isStockedProduct() ? line.getProduct().getId() : null,
                        line.isStockedProduct() ? null : line.getCustomDescription(),
                        line.getUnitOfMeasure(),
                        line.getQuantity(),
                        line.getUnitPrice(),
                        line.getUnitDiscount()
                ))
                .toList();

        try {
            // CREATE sends the customer, the current user's id (null when no user is in the
            // session), the terms, the notes and the lines. EDIT_DRAFT sends the source id, the
            // expiry, the terms, the notes and the lines. REVISE sends the source id, the
            // revision reason, the expiry, the terms, the notes and the lines.
            Quotation saved = switch (mode) {
                case CREATE -> quotationService.createQuotation(
                        customer.getId(),
                        sessionContext.getCurrentUser() != null ? sessionContext.getCurrentUser().getId() : null,
                        expiry,
                        paymentTermsField.getText(),
                        deliveryTermsField.getText(),
                        notesArea.getText(),
                        internalNotesArea.getText(),
                        lines);
                case EDIT_DRAFT -> quotationService.updateDraft(
                        sourceQuotation.getId(),
                        expiry,
                        paymentTermsField.getText(),
                        deliveryTermsField.getText(),
                        notesArea.getText(),
                        internalNotesArea.getText(),
                        lines);
                case REVISE -> quotationService.reviseQuotation(
                        sourceQuotation.getId(),
                        revisionReasonField.getText(),
                        expiry,
                        paymentTermsField.getText(),
                        deliveryTermsField.getText(),
                        notesArea.getText(),
                        internalNotesArea.getText(),
                        lines);
            };

            Alert confirmation = new Alert(Alert.AlertType.INFORMATION);
            confirmation.setTitle("Quotation Saved");
            confirmation.setHeaderText(switch (mode) {
                case CREATE -> saved.getQuotationNumber() + " saved as Draft";
                case EDIT_DRAFT -> saved.getQuotationNumber() + " updated";
                case REVISE -> saved.getQuotationNumber() + " created as a new version";
            });
            confirmation.setContentText("Total: " + formatMoney(saved.getTotal())
                    + "\nValid until: " + saved.getExpiryDate());
            // showAndWait blocks until the dialog is closed, so onSaved runs only after the user
            // has seen the confirmation.
            confirmation.showAndWait();

            onSaved.accept(null);
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
        }
    }

    /**
     * A null amount shows as "UGX 0". Other amounts are rounded half-up to whole units and grouped
     * by the default locale, so 1234567.5 becomes "UGX 1,234,568".
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) {
            return "UGX 0";
        }
        return "UGX " + String.format("%,.0f", amount);
    }
}
