/*
 * Builds a JavaFX customer screen that loads customers from CustomerService one page at a time and
 * shows each page either as a grid of cards or as a table. All loading goes through refresh(). The
 * search field, show-deleted checkbox, page-size combo and previous/next buttons only change
 * currentPage or pageSize and then call it. refresh() picks one of four service queries, reloads
 * the shared customers list, rebuilds the card grid and re-applies the selection. The
 * selectedCustomer property is the one selection shared by table rows, cards and header buttons,
 * and modal dialogs call refresh() when they report a change.
 */
package com.ixrelio.customer.ui;

import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.messaging.Category;
import com.ixrelio.messaging.ui.BulkSendDialog;
import com.ixrelio.messaging.ui.SendMessageDialog;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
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
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * Customer management screen with grid and table views, paging, messaging,
 * purchase history viewing, and payments.
 */
public class CustomerView extends BorderPane {

    /**
     * Appended to a selected table row's inline style as its background colour.
     */
    private static final String COLOR_PRIMARY_LIGHT = "#E3EDFB";
    /**
     * Classpath resource for cards whose customer has no readable photo; it is loaded lazily by
     * getDefaultAvatar.
     */
    private static final String DEFAULT_AVATAR_RESOURCE = "/images/avatar.jpeg";
    /**
     * Stays null until the first successful load, and also whenever the resource is missing or
     * cannot be decoded, so callers must check for null.
     */
    private static Image DEFAULT_AVATAR;

    /**
     * Every CustomerView adds itself here in its constructor and leaves when it leaves the
     * screen, so refreshAllInstances can reach each open view.
     */
    private static final List<CustomerView> instances = new CopyOnWriteArrayList<>();

    /**
     * Each refresh is queued with Platform.runLater, so this may be called from any thread while
     * the node updates inside refresh still run on the JavaFX application thread.
     */
    public static void refreshAllInstances() {
        for (CustomerView view : instances) {
            Platform.runLater(view::refresh);
        }
    }

    /**
     * A missing resource gives a null stream and a decode error is swallowed; in both cases the
     * field stays null and the load is tried again on the next call.
     */
    private static Image getDefaultAvatar() {
        if (DEFAULT_AVATAR == null) {
            try (InputStream in = CustomerView.class.getResourceAsStream(DEFAULT_AVATAR_RESOURCE)) {
                if (in != null) {
                    DEFAULT_AVATAR = new javafx.scene.image.Image(in);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return DEFAULT_AVATAR;
    }

    /**
     * Both services are looked up from SpringContextHolder in the constructor, so the Spring
     * context must already be running when a CustomerView is created.
     */
    private final CustomerService customerService;
    private final ImageStorageService imageStorageService;

    /**
     * Holds only the rows of the current page. It is the table's item list, and refresh replaces
     * its contents with setAll rather than appending.
     */
    private final ObservableList<Customer> customers = FXCollections.observableArrayList();
    private final TableView<Customer> tableView = new TableView<>();
    /**
     * Holds one CustomerCard per customer on the current page; rebuildGrid clears and refills it
     * on every refresh.
     */
    private final FlowPane gridPane = new FlowPane();
    /**
     * Stacks the grid and the table; switchView keeps exactly one of them visible and managed.
     */
    private final StackPane viewSwitcher = new StackPane();

    private final TextField searchField = new TextField();
    private final CheckBox showDeletedCheck = new CheckBox("Show deleted");
    private final Label summaryLabel = new Label();
    private final Label statusLabel = new Label();

    /**
     * Single selection shared by table rows, cards and header buttons. Listeners in buildHeader
     * and in every CustomerCard react to its changes.
     */
    private final ObjectProperty<Customer> selectedCustomer = new SimpleObjectProperty<>();
    /**
     * Records which view switchView last showed; it starts true to match the visible grid and the
     * pre-selected grid toggle.
     */
    private boolean gridMode = true;

    private final Button editButton = new Button("Edit", new FontIcon(Feather.EDIT));
    private final Button paymentButton = new Button("Payment", new FontIcon(Feather.DOLLAR_SIGN));
    /**
     * Starts with no text or icon; the selection listener in buildHeader labels it Delete or
     * Restore according to the selected customer's active flag.
     */
    private final Button deleteButton = new Button();
    private final Button historyButton = new Button("History", new FontIcon(Feather.CLIPBOARD));

    private final Button bulkButton = new Button("Send Bulk", new FontIcon(Feather.MAIL));
    private final Button addButton = new Button("Add Customer", new FontIcon(Feather.USER_PLUS));

    // Pagination controls
    private final ComboBox<Integer> pageSizeCombo = new ComboBox<>();
    private final Button prevButton = new Button("Previous");
    private final Button nextButton = new Button("Next");
    private final Label pageInfoLabel = new Label();

    // Paging state
    private int currentPage = 0;
    /**
     * Must be one of the page-size combo's values, because the combo is initialised from this
     * field.
     */
    private int pageSize = 20;
    /**
     * Copied from the last page result in refresh; the next button and the page label rely on it,
     * and 0 means no matching customers.
     */
    private int totalPages = 0;
    private long totalElements = 0;

    /**
     * The order matters: the header and table are built before the first refresh, because refresh
     * writes to the labels, the buttons and the table.
     */
    public CustomerView() {
        this.customerService = SpringContextHolder.getBean(CustomerService.class);
        this.imageStorageService = SpringContextHolder.getBean(ImageStorageService.class);
        // Registered before the first refresh, so a refreshAllInstances call from now on also
        // reaches this view.
        instances.add(this);
        // A view stays listed only while it is on screen, so one left behind by Sign Out is
        // dropped, and a cached view is listed again when it is shown again.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) instances.remove(this);
            else if (!instances.contains(this)) instances.add(this);
        });

        // Build the header with search, toggle, delete checkbox, pagination, etc.
        VBox header = buildHeader();
        setTop(header);

        buildTable();
        gridPane.setHgap(16);
        gridPane.setVgap(16);
        gridPane.setPadding(new Insets(20, 24, 20, 24));

        viewSwitcher.getChildren().addAll(gridPane, tableView);
        // The table starts hidden and unmanaged so that it takes no space in the StackPane; the
        // grid is what shows first, matching gridMode.
        tableView.setVisible(false);
        tableView.setManaged(false);
        setCenter(viewSwitcher);

        // First load runs synchronously on the calling thread and queries the service, so the view
        // must be created on the JavaFX application thread.
        refresh();
    }

    /**
     * Builds two header rows under the title and labels: filters and paging on top, selection
     * actions and view toggles below. It also wires the listeners that call refresh().
     */
    private VBox buildHeader() {
        // Title and summary
        Label title = new Label("Customers");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        summaryLabel.setFont(Font.font("Segoe UI", 12));
        summaryLabel.setTextFill(Color.web("#6B7688"));

        statusLabel.setFont(Font.font("Segoe UI", 12));
        statusLabel.setWrapText(true);
        // Hidden until showTemporaryStatus reveals it for a few seconds.
        statusLabel.setVisible(false);

        // Fixed search field width
        searchField.setPromptText("Search by name...");
        searchField.setPrefWidth(280);
        // Every keystroke runs a new query. Going back to page 0 makes a new search start at its
        // first matches instead of keeping an old page index.
        searchField.textProperty().addListener((obs, old, val) -> {
            currentPage = 0; // reset to first page when searching
            refresh();
        });

        // Show deleted checkbox
        showDeletedCheck.setStyle("-fx-font-size: 11px;");
        // Switching between active-only and all customers changes the result set, so paging
        // restarts at the first page.
        showDeletedCheck.selectedProperty().addListener((obs, old, val) -> {
            currentPage = 0;
            refresh();
        });

        // Refresh button
        Button refreshButton = new Button("", new FontIcon(Feather.REFRESH_CW));
        refreshButton.setStyle(UiTheme.secondaryButtonStyle());
        refreshButton.setTooltip(new Tooltip("Refresh the list"));
        refreshButton.setOnAction(e -> refresh());

        // Import button
        Button importButton = new Button("", new FontIcon(Feather.DOWNLOAD));
        importButton.setStyle(UiTheme.secondaryButtonStyle());
        importButton.setTooltip(new Tooltip("Import customers from CSV"));
        // Opened with show(), which returns at once, so no refresh follows the import here; the
        // list changes only on the next refresh.
        importButton.setOnAction(e -> {
            new CustomerImportDialog().show();
        });

        // Pagination controls
        pageSizeCombo.setItems(FXCollections.observableArrayList(10, 20, 50, 100));
        pageSizeCombo.setValue(pageSize);
        // A new page size makes the old page index meaningless; for example, page 3 of size 20
        // covers rows 61–80, but with size 50 the view restarts at page 0.
        pageSizeCombo.valueProperty().addListener((obs, old, val) -> {
            pageSize = val;
            currentPage = 0;
            refresh();
        });

        prevButton.setStyle(UiTheme.secondaryButtonStyle());
        prevButton.setOnAction(e -> {
            // Guard keeps the zero-based page index from going negative even if the button is
            // clicked before its disabled state updates.
            if (currentPage > 0) {
                currentPage--;
                refresh();
            }
        });

        nextButton.setStyle(UiTheme.secondaryButtonStyle());
        nextButton.setOnAction(e -> {
            // totalPages - 1 is the last valid index; when totalPages is 0 the test 0 < -1 fails,
            // so nothing happens.
            if (currentPage < totalPages - 1) {
                currentPage++;
                refresh();
            }
        });

        pageInfoLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6B7688;");
        pageInfoLabel.setMinWidth(80);

        // Spacer that grows
        Region topSpacer = new Region();
        HBox.setHgrow(topSpacer, javafx.scene.layout.Priority.ALWAYS);

        HBox topRow = new HBox(10, searchField, showDeletedCheck, refreshButton, importButton, topSpacer,
                pageSizeCombo, prevButton, nextButton, pageInfoLabel);
        topRow.setAlignment(Pos.CENTER_LEFT);
        topRow.setPadding(new Insets(4, 0, 4, 0));

        // Buttons
        editButton.setStyle(UiTheme.secondaryButtonStyle());
        editButton.setTooltip(new Tooltip("Edit selected customer"));
        // The button is disabled without a selection, but the null check still guards a click that
        // races a selection change.
        editButton.setOnAction(e -> {
            Customer selected = selectedCustomer.get();
            if (selected != null) openForm(selected);
        });

        paymentButton.setStyle(UiTheme.secondaryButtonStyle());
        paymentButton.setTooltip(new Tooltip("Record payment for selected customer"));
        paymentButton.setOnAction(e -> {
            Customer selected = selectedCustomer.get();
            if (selected == null) return;
            CustomerPaymentDialog dialog = new CustomerPaymentDialog(selected);
            // The dialog yields a Boolean; only true triggers a reload, while cancelling, which
            // gives empty or false, leaves the list as it is.
            dialog.showAndWait().ifPresent(changed -> {
                if (changed) refresh();
            });
        });

        deleteButton.setStyle(UiTheme.secondaryButtonStyle());
        deleteButton.setTooltip(new Tooltip("Delete or restore selected customer"));
        deleteButton.setOnAction(e -> {
            Customer selected = selectedCustomer.get();
            if (selected == null) return;
            // The action follows the customer's active flag, which is the same test the selection
            // listener uses for the button's label.
            if (selected.isActive()) {
                confirmAndDelete(selected);
            } else {
                confirmAndRestore(selected);
            }
        });

        historyButton.setStyle(UiTheme.secondaryButtonStyle());
        historyButton.setTooltip(new Tooltip("View purchase history for selected customer"));
        historyButton.setOnAction(e -> openPurchaseHistory());
        historyButton.setDisable(true); // enabled when a customer is selected

        bulkButton.setStyle(UiTheme.secondaryButtonStyle());
        bulkButton.setOnAction(e -> openBulkSend());

        addButton.setStyle(UiTheme.primaryButtonStyle());
        addButton.setOnAction(e -> openForm(null));

        // Selection drives the four action buttons; the delete button's text, icon and tooltip
        // switch between delete and restore for the new value.
        selectedCustomer.addListener((obs, old, selected) -> {
            boolean hasSelection = selected != null;
            editButton.setDisable(!hasSelection);
            paymentButton.setDisable(!hasSelection);
            deleteButton.setDisable(!hasSelection);
            historyButton.setDisable(!hasSelection);
            if (hasSelection) {
                if (selected.isActive()) {
                    deleteButton.setText("Delete");
                    deleteButton.setGraphic(new FontIcon(Feather.TRASH_2));
                    deleteButton.setTooltip(new Tooltip("Delete this customer"));
                } else {
                    deleteButton.setText("Restore");
                    deleteButton.setGraphic(new FontIcon(Feather.REPEAT));
                    deleteButton.setTooltip(new Tooltip("Restore this customer"));
                }
            } else {
                // With nothing selected the delete button goes blank, matching its initial state.
                deleteButton.setText("");
                deleteButton.setGraphic(null);
            }
        });

        // The listener fires only on changes and the property starts as null, so the initial
        // disabled state has to be set here explicitly.
        editButton.setDisable(true);
        paymentButton.setDisable(true);
        deleteButton.setDisable(true);
        historyButton.setDisable(true);

        ToggleButton gridToggle = new ToggleButton("", new FontIcon(Feather.GRID));
        ToggleButton tableToggle = new ToggleButton("", new FontIcon(Feather.LIST));
        ToggleGroup toggleGroup = new ToggleGroup();
        gridToggle.setToggleGroup(toggleGroup);
        tableToggle.setToggleGroup(toggleGroup);
        // The grid toggle starts selected because the grid is the view shown first.
        gridToggle.setSelected(true);
        gridToggle.setStyle(UiTheme.secondaryButtonStyle());
        tableToggle.setStyle(UiTheme.secondaryButtonStyle());
        gridToggle.setOnAction(e -> switchView(true));
        tableToggle.setOnAction(e -> switchView(false));

        Region bottomSpacer = new Region();
        HBox.setHgrow(bottomSpacer, javafx.scene.layout.Priority.ALWAYS);

        HBox bottomRow = new HBox(10, editButton, paymentButton, deleteButton, historyButton,
                bottomSpacer, bulkButton, gridToggle, tableToggle, addButton);
        bottomRow.setAlignment(Pos.CENTER_LEFT);
        bottomRow.setPadding(new Insets(4, 0, 4, 0));

        // Header stack from top to bottom: title, summary, the hidden status line, the
        // filter/paging row and the action row.
        VBox header = new VBox(6, title, summaryLabel, statusLabel, topRow, bottomRow);
        header.setPadding(new Insets(24, 24, 20, 24));
        return header;
    }

    /**
     * Changes both visible and managed so that the hidden view takes no layout space. No data is
     * reloaded, because refresh always fills both views.
     */
    private void switchView(boolean grid) {
        gridMode = grid;
        gridPane.setVisible(grid);
        gridPane.setManaged(grid);
        tableView.setVisible(!grid);
        tableView.setManaged(!grid);
    }

    /**
     * Defines the read-only table columns, the balance colouring, row behaviour and context menus.
     * It binds the table to the shared customers list.
     */
    private void buildTable() {
        TableColumn<Customer, String> nameCol = new TableColumn<>("Name");
        // Each cell value is a fresh property built from the Customer, so a cell shows new data
        // only after refresh supplies new items.
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getName()));
        nameCol.setPrefWidth(180);

        TableColumn<Customer, String> businessCol = new TableColumn<>("Business");
        businessCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getBusinessName() != null ? c.getValue().getBusinessName() : "-"));

        TableColumn<Customer, String> phoneCol = new TableColumn<>("Phone");
        phoneCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getPhone() != null ? c.getValue().getPhone() : "-"));

        TableColumn<Customer, String> emailCol = new TableColumn<>("Email");
        emailCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getEmail() != null ? c.getValue().getEmail() : "-"));
        emailCol.setPrefWidth(180);

        TableColumn<Customer, String> typeCol = new TableColumn<>("Type");
        typeCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getCustomerType() != null ? c.getValue().getCustomerType() : "-"));

        TableColumn<Customer, String> balanceCol = new TableColumn<>("Balance Owed");
        // formatMoney turns a null balance into "UGX 0", so the column never shows blank text for
        // an existing row.
        balanceCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getCurrentBalance())));
        // Colours the balance by reading the row's Customer rather than parsing the formatted
        // text; for example, a balance of 1500 shows "UGX 1,500" in red, while zero, negative or
        // null balances are grey.
        balanceCol.setCellFactory(col -> new javafx.scene.control.TableCell<Customer, String>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Cells are reused, so empty ones must clear their text and return early;
                // otherwise a stale amount would stay visible.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                    return;
                }
                Customer customer = getTableRow().getItem();
                setText(value);
                if (customer.getCurrentBalance() != null && customer.getCurrentBalance().compareTo(BigDecimal.ZERO) > 0) {
                    setTextFill(Color.web("#EB5757"));
                } else {
                    setTextFill(Color.web("#6B7688"));
                }
            }
        });

        TableColumn<Customer, String> creditLimitCol = new TableColumn<>("Credit Limit");
        creditLimitCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getCreditLimit())));

        tableView.getColumns().addAll(List.of(nameCol, businessCol, phoneCol, emailCol, typeCol, balanceCol, creditLimitCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No customers yet — click \"Add Customer\" to create one."));

        // Each row opens the form on double-click and selects on click. It gets its own context
        // menu, hidden on empty rows, and a style that dims inactive customers and tints the
        // selected row.
        tableView.setRowFactory(tv -> {
            TableRow<Customer> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // openForm blocks until the dialog closes, so the selection below is applied after
                // any refresh that the dialog triggered.
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    openForm(row.getItem());
                }
                if (!row.isEmpty()) {
                    selectedCustomer.set(row.getItem());
                }
            });
            ContextMenu contextMenu = buildContextMenu(row);
            // The binding gives empty filler rows no context menu while filled rows share the one
            // built for this row.
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(contextMenu)
            );
            // Rows are recycled for different customers, so the style is recomputed on each item
            // change: inactive customers are dimmed, and any other item resets the style to empty.
            row.itemProperty().addListener((obs, old, customer) -> {
                if (customer != null && !customer.isActive()) {
                    row.setStyle("-fx-opacity: 0.6; -fx-background-color: #f0f0f0;");
                } else {
                    row.setStyle("");
                }
            });
            // Rebuilds the style from the row's item on every selection change and adds the tint
            // only while the row is selected.
            row.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                Customer item = row.getItem();
                String base = item != null && !item.isActive() ? "-fx-opacity: 0.6; -fx-background-color: #f0f0f0;" : "";
                row.setStyle(isSelected ? base + "-fx-background-color: " + COLOR_PRIMARY_LIGHT + ";" : base);
            });
            return row;
        });

        // Null is ignored so that clearing the table selection, as a card click does, leaves
        // selectedCustomer pointing at the card's customer.
        tableView.getSelectionModel().selectedItemProperty().addListener((obs, old, customer) -> {
            if (customer != null) {
                selectedCustomer.set(customer);
            }
        });

        tableView.setItems(customers);
    }

    /**
     * One menu per table row. Its items are created once, and the item listener rebuilds the list
     * whenever the row's customer changes, so it offers delete or restore as appropriate.
     */
    private ContextMenu buildContextMenu(TableRow<Customer> row) {
        ContextMenu contextMenu = new ContextMenu();

        MenuItem editItem = new MenuItem("Edit Customer");
        // row.getItem() is read at click time, so the action follows whatever customer the
        // recycled row holds now.
        editItem.setOnAction(e -> openForm(row.getItem()));

        MenuItem paymentItem = new MenuItem("Record Payment");
        paymentItem.setOnAction(e -> {
            Customer customer = row.getItem();
            if (customer == null) return;
            CustomerPaymentDialog dialog = new CustomerPaymentDialog(customer);
            dialog.showAndWait().ifPresent(changed -> {
                if (changed) refresh();
            });
        });

        MenuItem deleteItem = new MenuItem("Delete Customer", new FontIcon(Feather.TRASH_2));
        deleteItem.setOnAction(e -> {
            Customer customer = row.getItem();
            if (customer != null) confirmAndDelete(customer);
        });

        MenuItem restoreItem = new MenuItem("Restore Customer", new FontIcon(Feather.REPEAT));
        restoreItem.setOnAction(e -> {
            Customer customer = row.getItem();
            if (customer != null) confirmAndRestore(customer);
        });

        MenuItem historyItem = new MenuItem("Purchase History", new FontIcon(Feather.CLIPBOARD));
        historyItem.setOnAction(e -> {
            Customer customer = row.getItem();
            if (customer != null) openPurchaseHistory(customer);
        });

        MenuItem sendSmsItem = new MenuItem("Send SMS");
        sendSmsItem.setOnAction(e -> {
            Customer customer = row.getItem();
            // Sending SMS requires a non-blank phone number; a missing or blank number gives a
            // warning instead of the dialog.
            if (customer != null && customer.getPhone() != null && !customer.getPhone().isBlank()) {
                openSingleSend(customer, SendMessageDialog.PreferredChannel.SMS);
            } else {
                showAlert("No phone number", "This customer has no phone number on file.");
            }
        });

        MenuItem sendEmailItem = new MenuItem("Send Email");
        sendEmailItem.setOnAction(e -> {
            Customer customer = row.getItem();
            if (customer == null) return;
            String email = customer.getEmail();
            // Email checks run in order: missing or blank first, then format, and the send dialog
            // opens only if both pass.
            if (email == null || email.isBlank()) {
                showAlert("No email address", "This customer has no email address on file.");
                return;
            }
            if (!isValidEmail(email)) {
                showAlert("Invalid email address", "The email address \"" + email + "\" is not a valid format.");
                return;
            }
            openSingleSend(customer, SendMessageDialog.PreferredChannel.EMAIL);
        });

        // Clearing first keeps items from piling up as the row is reused. A null item leaves the
        // menu empty, though the binding already hides it then.
        row.itemProperty().addListener((obs, old, customer) -> {
            contextMenu.getItems().clear();
            if (customer != null) {
                contextMenu.getItems().addAll(editItem, paymentItem);
                if (customer.isActive()) {
                    contextMenu.getItems().add(deleteItem);
                } else {
                    contextMenu.getItems().add(restoreItem);
                }
                contextMenu.getItems().add(historyItem);
                contextMenu.getItems().addAll(new SeparatorMenuItem(), sendSmsItem, sendEmailItem);
            }
        });

        return contextMenu;
    }

    /**
     * Builds a menu tied to one customer when its card is created. Delete or restore is chosen
     * once, which holds because every refresh builds new cards.
     */
    private ContextMenu buildContextMenuForCard(Customer customer) {
        ContextMenu contextMenu = new ContextMenu();

        MenuItem editItem = new MenuItem("Edit Customer");
        editItem.setOnAction(e -> openForm(customer));

        MenuItem paymentItem = new MenuItem("Record Payment");
        paymentItem.setOnAction(e -> {
            CustomerPaymentDialog dialog = new CustomerPaymentDialog(customer);
            dialog.showAndWait().ifPresent(changed -> {
                if (changed) refresh();
            });
        });

        // The delete or restore item is added before the others, so it appears at the top of the
        // card menu, above edit.
        if (customer.isActive()) {
            MenuItem deleteItem = new MenuItem("Delete Customer", new FontIcon(Feather.TRASH_2));
            deleteItem.setOnAction(e -> confirmAndDelete(customer));
            contextMenu.getItems().add(deleteItem);
        } else {
            MenuItem restoreItem = new MenuItem("Restore Customer", new FontIcon(Feather.REPEAT));
            restoreItem.setOnAction(e -> confirmAndRestore(customer));
            contextMenu.getItems().add(restoreItem);
        }

        MenuItem historyItem = new MenuItem("Purchase History", new FontIcon(Feather.CLIPBOARD));
        historyItem.setOnAction(e -> openPurchaseHistory(customer));

        MenuItem sendSmsItem = new MenuItem("Send SMS");
        sendSmsItem.setOnAction(e -> {
            if (customer.getPhone() != null && !customer.getPhone().isBlank()) {
                openSingleSend(customer, SendMessageDialog.PreferredChannel.SMS);
            } else {
                showAlert("No phone number", "This customer has no phone number on file.");
            }
        });

        MenuItem sendEmailItem = new MenuItem("Send Email");
        sendEmailItem.setOnAction(e -> {
            String email = customer.getEmail();
            if (email == null || email.isBlank()) {
                showAlert("No email address", "This customer has no email address on file.");
                return;
            }
            if (!isValidEmail(email)) {
                showAlert("Invalid email address", "The email address \"" + email + "\" is not a valid format.");
                return;
            }
            openSingleSend(customer, SendMessageDialog.PreferredChannel.EMAIL);
        });

        // Order after the delete/restore item: edit, payment, history, then the messaging items
        // behind a separator.
        contextMenu.getItems().addAll(editItem, paymentItem, historyItem, new SeparatorMenuItem(), sendSmsItem, sendEmailItem);
        return contextMenu;
    }

    /**
     * Refreshes the displayed customer list.
     * Respects the showDeleted checkbox and current search term.
     * Applies pagination and updates both table and grid views.
     */
    private void refresh() {
        // Search term and show-deleted flag together select one of the four service queries below.
        String term = searchField.getText();
        boolean showDeleted = showDeletedCheck.isSelected();

        // Get the page based on filters
        Pageable pageable = PageRequest.of(currentPage, pageSize);
        Page<Customer> page;

        if (showDeleted) {
            if (term == null || term.isBlank()) {
                page = customerService.findAllIncludingInactive(pageable);
            } else {
                // The term is trimmed so that leading or trailing spaces do not change the search;
                // a blank term switches to the unfiltered query.
                page = customerService.searchAll(term.trim(), pageable);
            }
        } else {
            if (term == null || term.isBlank()) {
                page = customerService.findAllActive(pageable);
            } else {
                page = customerService.searchActive(term.trim(), pageable);
            }
        }

        // Update pagination info
        totalPages = page.getTotalPages();
        totalElements = page.getTotalElements();

        // Handle case where current page is beyond available pages (e.g., after deletion)
        if (currentPage >= totalPages && totalPages > 0) {
            currentPage = totalPages - 1;
            pageable = PageRequest.of(currentPage, pageSize);
            if (showDeleted) {
                if (term == null || term.isBlank()) {
                    page = customerService.findAllIncludingInactive(pageable);
                } else {
                    page = customerService.searchAll(term.trim(), pageable);
                }
            } else {
                if (term == null || term.isBlank()) {
                    page = customerService.findAllActive(pageable);
                } else {
                    page = customerService.searchActive(term.trim(), pageable);
                }
            }
        }

        // The content of the page that is actually shown, after any clamp and re-query.
        List<Customer> pageContent = page.getContent();

        // Preserve selection if possible
        Customer currentSelected = selectedCustomer.get();
        Customer newSelected = null;
        if (currentSelected != null) {
            Long id = currentSelected.getId();
            newSelected = pageContent.stream()
                    .filter(c -> c.getId().equals(id))
                    .findFirst()
                    .orElse(null);
        }

        customers.setAll(pageContent);
        // Redundant with buildTable's binding but harmless; setAll above has already updated the
        // table.
        tableView.setItems(customers);

        // Rebuild grid with current page content
        rebuildGrid(pageContent);

        // Restore selection or clear
        selectedCustomer.set(newSelected);

        // Update pagination controls
        prevButton.setDisable(currentPage == 0);
        // Next is disabled on the last page and when there are no results; for example, page index
        // 4 of 5 pages gives 4 >= 4.
        nextButton.setDisable(currentPage >= totalPages - 1 || totalPages == 0);
        // Shows a one-based position, such as "2 / 5" for index 1, or "0 / 0" when nothing
        // matches.
        pageInfoLabel.setText(totalPages == 0 ? "0 / 0" : (currentPage + 1) + " / " + totalPages);

        // Summary label - show total customers (all matching current filters)
        BigDecimal totalOwed = customerService.totalOutstandingBalance();
        summaryLabel.setText(totalElements + " customers  ·  " + formatMoney(totalOwed) + " total outstanding");
    }

    /**
     * Replaces all cards with new ones for the given page. Each card selects its customer on
     * click, opens the form on double-click and shows its own context menu.
     */
    private void rebuildGrid(List<Customer> list) {
        for (javafx.scene.Node node : gridPane.getChildren()) {
            if (node instanceof CustomerCard) {
                selectedCustomer.removeListener(((CustomerCard) node).selectionListener);
            }
        }
        gridPane.getChildren().clear();
        for (Customer customer : list) {
            CustomerCard card = new CustomerCard(customer);
            gridPane.getChildren().add(card);
            card.setOnMouseClicked(e -> {
                selectedCustomer.set(customer);
                // Clearing the table selection keeps the hidden table from showing a different
                // row; the table listener ignores the resulting null.
                tableView.getSelectionModel().clearSelection();
                if (e.getClickCount() == 2) {
                    openForm(customer);
                }
            });
            // The menu is built once per card and shown at the pointer's screen position whenever
            // the card asks for it.
            ContextMenu contextMenu = buildContextMenuForCard(customer);
            card.setOnContextMenuRequested(e -> {
                contextMenu.show(card, e.getScreenX(), e.getScreenY());
            });
        }
    }

    /**
     * Fixed-width card of photo, name, business, balance and status. It watches the shared
     * selection to draw an accent border on itself.
     */
    private class CustomerCard extends VBox {
        private final Customer customer;
        private final ChangeListener<Customer> selectionListener;

        public CustomerCard(Customer customer) {
            this.customer = customer;
            setSpacing(8);
            setPadding(new Insets(12));
            setStyle("-fx-background-color: white; -fx-background-radius: 8; -fx-border-color: #E3E7ED; -fx-border-radius: 8; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.05), 4, 0, 0, 2);");
            setPrefWidth(200);
            setMaxWidth(200);

            ImageView photoView = new ImageView();
            photoView.setFitWidth(100);
            photoView.setFitHeight(100);
            photoView.setPreserveRatio(true);
            photoView.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 50;");
            boolean loaded = false;
            // The photo is read only when a path is set and the storage service reports it exists;
            // any read or decode error falls through to the default avatar.
            if (customer.getPhotoPath() != null && imageStorageService.exists(customer.getPhotoPath())) {
                try (InputStream in = imageStorageService.readImage(customer.getPhotoPath())) {
                    photoView.setImage(new javafx.scene.image.Image(in));
                    loaded = true;
                } catch (Exception e) {
                    // fallback
                }
            }
            if (!loaded) {
                Image avatar = getDefaultAvatar();
                // The default avatar may be null if its resource failed to load, which leaves the
                // image view empty.
                if (avatar != null) photoView.setImage(avatar);
            }
            StackPane photoPane = new StackPane(photoView);
            photoPane.setAlignment(Pos.CENTER);
            photoPane.setPrefHeight(100);
            photoPane.setPrefWidth(100);

            Label nameLabel = new Label(customer.getName());
            nameLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));
            nameLabel.setTextFill(Color.web("#1E2B3C"));
            nameLabel.setWrapText(true);
            nameLabel.setAlignment(Pos.CENTER);

            Label businessLabel = new Label(customer.getBusinessName() != null ? customer.getBusinessName() : "No business");
            businessLabel.setFont(Font.font("Segoe UI", 12));
            businessLabel.setTextFill(Color.web("#6B7688"));
            businessLabel.setWrapText(true);
            businessLabel.setAlignment(Pos.CENTER);

            // A null balance counts as zero, so the colour test and the label work; for example,
            // 2500 shows "Owed: UGX 2,500" in red.
            BigDecimal bal = customer.getCurrentBalance() != null ? customer.getCurrentBalance() : BigDecimal.ZERO;
            Label balanceLabel = new Label("Owed: " + formatMoney(bal));
            balanceLabel.setFont(Font.font("Segoe UI", 12));
            balanceLabel.setTextFill(bal.compareTo(BigDecimal.ZERO) > 0 ? Color.web("#EB5757") : Color.web("#6B7688"));
            balanceLabel.setAlignment(Pos.CENTER);

            Label statusLabel = new Label(customer.isActive() ? "Active" : "Inactive");
            statusLabel.setFont(Font.font("Segoe UI", 11));
            statusLabel.setTextFill(customer.isActive() ? Color.web("#27AE60") : Color.web("#6B7688"));

            // Inactive customers get a dimmed card, in line with the dimmed table rows.
            if (!customer.isActive()) {
                setStyle(getStyle() + "-fx-opacity: 0.65;");
            }

            // On selection the accent border is appended. On deselection both border declarations
            // are stripped with regexes and the default grey 1-pixel border is added back, so a
            // card that loses selection returns to its normal frame.
            selectionListener = (obs, old, sel) -> {
                if (sel != null && sel.getId().equals(customer.getId())) {
                    setStyle(getStyle() + "-fx-border-color: " + UiTheme.COLOR_ACCENT + "; -fx-border-width: 2;");
                } else {
                    String style = getStyle();
                    style = style.replaceAll("-fx-border-color: [^;]+;", "");
                    style = style.replaceAll("-fx-border-width: [^;]+;", "");
                    if (!style.contains("-fx-border-color: #E3E7ED")) {
                        style = style + "-fx-border-color: #E3E7ED; -fx-border-width: 1;";
                    }
                    setStyle(style);
                }
            };
            selectedCustomer.addListener(selectionListener);

            getChildren().addAll(photoPane, nameLabel, businessLabel, balanceLabel, statusLabel);
            setAlignment(Pos.TOP_CENTER);
        }
    }

    /**
     * Asks YES/NO before deleting by id. A successful delete reloads the page, which may clamp to
     * an earlier page, while a failure shows the exception message and leaves the list as it is.
     */
    private void confirmAndDelete(Customer customer) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Delete customer '" + customer.getName() + "'?\nThis action can be undone by an administrator.",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Confirm Delete");
        confirm.setHeaderText(null);
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.YES) {
                try {
                    customerService.deleteCustomer(customer.getId());
                    refresh();
                } catch (Exception e) {
                    showAlert("Error", "Failed to delete: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Mirror of confirmAndDelete for reactivating a customer, with the same confirm, reload and
     * error handling.
     */
    private void confirmAndRestore(Customer customer) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Restore customer '" + customer.getName() + "'?",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Confirm Restore");
        confirm.setHeaderText(null);
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.YES) {
                try {
                    customerService.restoreCustomer(customer.getId());
                    refresh();
                } catch (Exception e) {
                    showAlert("Error", "Failed to restore: " + e.getMessage());
                }
            }
        });
    }

    /**
     * A null argument opens the form for a new customer. Any present result triggers a reload,
     * whatever its value, while an empty result does not.
     */
    private void openForm(Customer existing) {
        CustomerFormDialog dialog = new CustomerFormDialog(existing);
        dialog.showAndWait().ifPresent(saved -> refresh());
    }

    /**
     * Used by the header button: it shows a warning instead of a dialog when nothing is selected.
     */
    private void openPurchaseHistory() {
        Customer selected = selectedCustomer.get();
        if (selected == null) {
            showAlert("No Selection", "Please select a customer first.");
            return;
        }
        openPurchaseHistory(selected);
    }

    /**
     * Modal and read-only from this view's side: nothing is refreshed when it closes.
     */
    private void openPurchaseHistory(Customer customer) {
        CustomerPurchaseHistoryDialog dialog = new CustomerPurchaseHistoryDialog(customer);
        dialog.showAndWait();
    }

    /**
     * Opens the multi-channel send dialog for a single customer with a specific preferred channel.
     */
    private void openSingleSend(Customer customer, SendMessageDialog.PreferredChannel preferredChannel) {
        // Build placeholder map for personalization
        java.util.Map<String, String> placeholders = java.util.Map.of(
                "customerName", customer.getName(),
                "customerPhone", customer.getPhone() != null ? customer.getPhone() : "",
                "customerEmail", customer.getEmail() != null ? customer.getEmail() : "",
                "customerBusinessName", customer.getBusinessName() != null ? customer.getBusinessName() : "",
                "outstandingBalance", formatMoney(customer.getCurrentBalance())
        );

        // The default subject uses the fixed name from getBusinessName, and the body opens with a
        // greeting for the customer.
        String defaultSubject = "Message from " + getBusinessName();
        String defaultBody = "Dear " + customer.getName() + ",\n\n";

        // Optional fields in the placeholder map are replaced with empty strings, because Map.of
        // rejects null values. The dialog itself receives the raw email and phone, which may be
        // null.
        SendMessageDialog dialog = new SendMessageDialog(
                "Send Message to " + customer.getName(),
                customer.getEmail(),
                customer.getPhone(),
                placeholders,
                null,
                "CUSTOMER",
                customer.getId(),
                Category.CUSTOMER,
                defaultSubject,
                defaultBody,
                preferredChannel
        );
        // Closing the dialog without a result counts as not sent.
        boolean sent = dialog.showAndWait().orElse(false);

        if (sent) {
            Alert success = new Alert(Alert.AlertType.INFORMATION);
            success.setTitle("Message Sent");
            success.setHeaderText(null);
            success.setContentText("Message sent successfully to " + customer.getName());
            success.showAndWait();
            // A successful send is confirmed twice: once in a modal alert and once on the status
            // line for three seconds.
            showTemporaryStatus("✅ Message sent to " + customer.getName(), false);
        } else {
            showTemporaryStatus("❌ Message to " + customer.getName() + " was not sent.", true);
        }
    }

    /**
     * Bulk send covers every matching customer across all pages, not just the current page. It
     * ignores the search term and follows only the show-deleted checkbox.
     */
    private void openBulkSend() {
        // Fetch all customers (active or including inactive based on checkbox)
        List<Customer> allCustomers = showDeletedCheck.isSelected()
                ? customerService.findAllIncludingInactive()
                : customerService.findAllActive();

        // Each customer becomes a recipient with name, email and phone passed as they are, so
        // recipients without a channel are still included.
        List<BulkSendDialog.Recipient> recipients = allCustomers.stream()
                .map(c -> new BulkSendDialog.Recipient(c.getName(), c.getEmail(), c.getPhone()))
                .toList();

        // Shows a warning instead of an empty bulk dialog when the query returns no customers.
        if (recipients.isEmpty()) {
            showAlert("No recipients", "There are no customers to send to.");
            return;
        }

        BulkSendDialog dialog = new BulkSendDialog(
                "Send Bulk to Customers",
                recipients,
                Category.CUSTOMER
        );
        dialog.showAndWait();
        // The status message appears whenever the dialog closes, whether or not anything was sent.
        showTemporaryStatus("Bulk send completed. Check the logs for details.", false);
    }

    /**
     * Shows the message in red for errors or green otherwise, then hides the label after three
     * seconds with a PauseTransition.
     */
    private void showTemporaryStatus(String message, boolean isError) {
        statusLabel.setText(message);
        statusLabel.setTextFill(isError ? Color.web("#EB5757") : Color.web("#27AE60"));
        statusLabel.setVisible(true);
        PauseTransition pause = new PauseTransition(Duration.seconds(3));
        pause.setOnFinished(e -> statusLabel.setVisible(false));
        pause.play();
    }

    /**
     * Returns a fixed name that openSingleSend puts into the default subject line.
     */
    private String getBusinessName() {
        return "Acme Trading";
    }

    /**
     * Shared modal warning used for validation and error messages.
     */
    private void showAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    private boolean isValidEmail(String email) {
        if (email == null) return false;
        return email.matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    }

    /**
     * Null prints as "UGX 0". Otherwise the amount gets grouping separators and no decimals, so
     * 1234567.6 becomes "UGX 1,234,568" with the default locale's grouping separator.
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
