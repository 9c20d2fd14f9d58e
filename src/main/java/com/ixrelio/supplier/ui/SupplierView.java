/*
 * Shows suppliers in a table, with a header that holds search, filters, a status line and action
 * buttons, and it sends every change through SupplierService. Typing in the search field, ticking
 * the deleted-filter or clicking refresh all lead to refresh(), which picks one of four service
 * queries and replaces the table items. Row cells, the context menu and the toolbar open modal
 * dialogs for details, edit, payment, delete/restore and messaging, and each one calls refresh()
 * once the dialog reports a change. A static list of views lets other code ask every open supplier
 * table to reload.
 */
package com.ixrelio.supplier.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.messaging.Category;
import com.ixrelio.messaging.ui.BulkSendDialog;
import com.ixrelio.messaging.ui.SendMessageDialog;
import com.ixrelio.supplier.Supplier;
import com.ixrelio.supplier.SupplierService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Main supplier management view — lists suppliers and lets the user add, edit, pay, delete, restore and message them.
 */
public class SupplierView extends BorderPane {

    /**
     * Every constructed view is added here in the constructor and leaves when it leaves the
     * screen. refreshAllInstances queues each view's refresh on the JavaFX application thread, so
     * a caller on another thread can use it.
     */
    private static final List<SupplierView> instances = new CopyOnWriteArrayList<>();
    public static void refreshAllInstances() { instances.forEach(i -> Platform.runLater(i::refresh)); }

    /**
     * Looked up from the Spring context while fields are initialised, so the context must be ready
     * before any SupplierView is constructed.
     */
    private final SupplierService supplierService = SpringContextHolder.getBean(SupplierService.class);
    private final TableView<Supplier> tableView = new TableView<>();
    private final TextField searchField = new TextField();
    private final CheckBox showDeletedCheck = new CheckBox("Show deleted");
    private final Label summaryLabel = new Label();
    private final Label statusLabel = new Label();

    /**
     * Both builders run before the first refresh(), because refresh() reads searchField and
     * showDeletedCheck, which are set up in buildHeader, and fills tableView.
     */
    public SupplierView() {
        instances.add(this);
        // A view stays listed only while it is on screen, so one left behind by Sign Out is
        // dropped, and a cached view is listed again when it is shown again.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) instances.remove(this);
            else if (!instances.contains(this)) instances.add(this);
        });
        setTop(buildHeader());
        buildTable();
        setCenter(tableView);
        refresh();
    }

    private VBox buildHeader() {
        Label title = new Label("Suppliers");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        summaryLabel.setFont(Font.font("Segoe UI", 12));
        summaryLabel.setTextFill(Color.web("#6B7688"));

        statusLabel.setFont(Font.font("Segoe UI", 12));
        statusLabel.setWrapText(true);
        statusLabel.setVisible(false);

        searchField.setPromptText("Search by name...");
        searchField.setPrefWidth(280);
        // Each text change, even a single keystroke, runs a full service query through refresh(),
        // with no delay or batching.
        searchField.textProperty().addListener((obs, old, val) -> refresh());

        showDeletedCheck.setStyle("-fx-font-size: 11px;");
        // Toggling switches refresh() between the active-only queries and the queries that include
        // inactive suppliers.
        showDeletedCheck.selectedProperty().addListener((obs, old, val) -> refresh());

        Button refreshButton = new Button("", new FontIcon(Feather.REFRESH_CW));
        refreshButton.setStyle(UiTheme.secondaryButtonStyle());
        refreshButton.setTooltip(new Tooltip("Refresh the list"));
        refreshButton.setOnAction(e -> refresh());

        Button importButton = new Button("", new FontIcon(Feather.DOWNLOAD));
        importButton.setStyle(UiTheme.secondaryButtonStyle());
        importButton.setTooltip(new Tooltip("Import suppliers from CSV"));
        // show() returns at once and nothing here reloads the table when the import dialog closes,
        // so imported rows appear after a later refresh.
        importButton.setOnAction(e -> new SupplierImportDialog().show());

        Button addButton = new Button("Add Supplier", new FontIcon(Feather.PLUS));
        addButton.setStyle(UiTheme.primaryButtonStyle());
        // Passing null opens the form in create mode. A non-null supplier opens it for editing.
        addButton.setOnAction(e -> openForm(null));

        Button bulkButton = new Button("Send Bulk", new FontIcon(Feather.MAIL));
        bulkButton.setStyle(UiTheme.secondaryButtonStyle());
        bulkButton.setOnAction(e -> openBulkSend());

        // The spacer takes all spare toolbar width, which pushes the bulk-send and add buttons to
        // the right edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox toolbar = new HBox(10, searchField, showDeletedCheck, refreshButton, importButton, spacer, bulkButton, addButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        VBox header = new VBox(6, title, summaryLabel, statusLabel, toolbar);
        VBox.setMargin(toolbar, new Insets(8, 0, 0, 0));
        header.setPadding(new Insets(24, 24, 20, 24));
        return header;
    }

    private void buildTable() {
        TableColumn<Supplier, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getName()));
        nameCol.setPrefWidth(180);

        TableColumn<Supplier, String> contactCol = new TableColumn<>("Contact Person");
        contactCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getContactPerson() != null ? c.getValue().getContactPerson() : "-"));

        TableColumn<Supplier, String> phoneCol = new TableColumn<>("Phone");
        phoneCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getPhone() != null ? c.getValue().getPhone() : "-"));

        TableColumn<Supplier, String> emailCol = new TableColumn<>("Email");
        emailCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getEmail() != null ? c.getValue().getEmail() : "-"));
        emailCol.setPrefWidth(180);

        TableColumn<Supplier, String> balanceCol = new TableColumn<>("We Owe");
        // The text comes from formatMoney. The colour is chosen in the cell factory below, from
        // the raw balance rather than this string.
        balanceCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getCurrentBalance())));
        balanceCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Cells are reused as rows scroll and the items change, so an empty cell or a cell
                // without a row item must clear its text or it will keep an old supplier's value.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) { setText(null); return; }
                Supplier supplier = getTableRow().getItem();
                setText(value);
                // The comparison uses the BigDecimal, not the rounded text. A balance of 0.40
                // shows as "UGX 0" but is still coloured red because it is above zero.
                if (supplier.getCurrentBalance().compareTo(BigDecimal.ZERO) > 0) {
                    setTextFill(Color.web("#EB5757")); // red – owed
                } else {
                    setTextFill(Color.web("#6B7688"));
                }
            }
        });

        // Delete button column
        TableColumn<Supplier, Void> deleteCol = new TableColumn<>("");
        // Each cell builds its delete button once and reuses it. The handler reads the row's item
        // when clicked, so it always acts on the supplier currently shown in that row.
        deleteCol.setCellFactory(col -> new TableCell<>() {
            private final Button deleteButton = new Button("", new FontIcon(Feather.TRASH_2));

            {
                deleteButton.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-text-fill: #EB5757;");
                deleteButton.setTooltip(new Tooltip("Delete this supplier"));
                deleteButton.setOnAction(e -> {
                    Supplier supplier = getTableRow().getItem();
                    if (supplier != null) confirmAndDelete(supplier);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }
                Supplier supplier = getTableRow().getItem();
                // Inactive suppliers get a restore button instead. It is built fresh on each
                // update and holds this exact supplier in its handler.
                if (!supplier.isActive()) {
                    Button restoreButton = new Button("", new FontIcon(Feather.REPEAT));
                    restoreButton.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-text-fill: #27AE60;");
                    restoreButton.setTooltip(new Tooltip("Restore this supplier"));
                    restoreButton.setOnAction(e -> confirmAndRestore(supplier));
                    setGraphic(restoreButton);
                } else {
                    setGraphic(deleteButton);
                }
            }
        });
        deleteCol.setPrefWidth(50);

        TableColumn<Supplier, Void> actionsCol = new TableColumn<>("Actions");
        // One HBox of three buttons per cell. The handlers look up the row item at click time
        // rather than storing a supplier.
        actionsCol.setCellFactory(col -> new TableCell<>() {
            private final Button detailsButton = new Button("Details");
            private final Button editButton = new Button("Edit");
            private final Button payButton = new Button("Pay Supplier");
            private final HBox box = new HBox(8, detailsButton, editButton, payButton);

            {
                detailsButton.setStyle(UiTheme.secondaryButtonStyle());
                editButton.setStyle(UiTheme.secondaryButtonStyle());
                payButton.setStyle(UiTheme.secondaryButtonStyle());

                // openDetailDialog ignores a null item. openForm would treat null as a request to
                // create a new supplier.
                detailsButton.setOnAction(e -> openDetailDialog(getTableRow().getItem()));
                editButton.setOnAction(e -> openForm(getTableRow().getItem()));
                payButton.setOnAction(e -> {
                    Supplier supplier = getTableRow().getItem();
                    if (supplier == null) return;
                    SupplierPaymentDialog dialog = new SupplierPaymentDialog(supplier);
                    // The table reloads only when the payment dialog returns true. Cancelling, or
                    // a false result, leaves it as it is.
                    dialog.showAndWait().ifPresent(changed -> { if (changed) refresh(); });
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Unlike the other button cells, this one checks only the empty flag before
                // showing its buttons.
                setGraphic(empty ? null : box);
            }
        });
        actionsCol.setPrefWidth(210);

        // This order sets the on-screen order, so the actions column appears before the
        // delete/restore column even though it is declared after it.
        tableView.getColumns().addAll(List.of(nameCol, contactCol, phoneCol, emailCol, balanceCol, actionsCol, deleteCol));
        // With the constrained policy, columns share the table width and no horizontal scrollbar
        // appears, so the preferred widths act only as starting sizes.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No suppliers yet — click \"Add Supplier\" to create one."));

        tableView.setRowFactory(tv -> {
            TableRow<Supplier> row = new TableRow<>();
            // A double-click on a filled row opens the edit form. Single clicks fall through to
            // normal selection.
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) openForm(row.getItem());
            });

            // Menu items are created once per row. The item listener below decides which of them
            // are shown for the row's current supplier.
            ContextMenu contextMenu = new ContextMenu();
            MenuItem detailsItem = new MenuItem("View Details");
            detailsItem.setOnAction(e -> openDetailDialog(row.getItem()));
            contextMenu.getItems().add(detailsItem);

            MenuItem editItem = new MenuItem("Edit Supplier");
            editItem.setOnAction(e -> openForm(row.getItem()));

            MenuItem paymentItem = new MenuItem("Pay Supplier");
            paymentItem.setOnAction(e -> {
                Supplier supplier = row.getItem();
                if (supplier == null) return;
                SupplierPaymentDialog dialog = new SupplierPaymentDialog(supplier);
                dialog.showAndWait().ifPresent(changed -> { if (changed) refresh(); });
            });

            MenuItem deleteItem = new MenuItem("Delete Supplier", new FontIcon(Feather.TRASH_2));
            deleteItem.setOnAction(e -> {
                Supplier supplier = row.getItem();
                if (supplier != null) confirmAndDelete(supplier);
            });

            MenuItem restoreItem = new MenuItem("Restore Supplier", new FontIcon(Feather.REPEAT));
            restoreItem.setOnAction(e -> {
                Supplier supplier = row.getItem();
                if (supplier != null) confirmAndRestore(supplier);
            });

            MenuItem sendSmsItem = new MenuItem("Send SMS");
            sendSmsItem.setOnAction(e -> {
                Supplier supplier = row.getItem();
                // SMS needs a non-blank phone number. A missing supplier also reaches the "No
                // phone number" alert.
                if (supplier != null && supplier.getPhone() != null && !supplier.getPhone().isBlank()) {
                    openSingleSend(supplier, SendMessageDialog.PreferredChannel.SMS);
                } else {
                    showAlert("No phone number", "This supplier has no phone number on file.");
                }
            });

            MenuItem sendEmailItem = new MenuItem("Send Email");
            sendEmailItem.setOnAction(e -> {
                Supplier supplier = row.getItem();
                if (supplier == null) return;
                String email = supplier.getEmail();
                // A blank or null email shows the "no address" alert. A non-blank address that
                // fails isValidEmail is rejected before any dialog opens.
                if (email != null && !email.isBlank()) {
                    if (!isValidEmail(email)) {
                        showAlert("Invalid email address", "The email address \"" + email + "\" is not a valid format.");
                        return;
                    }
                    openSingleSend(supplier, SendMessageDialog.PreferredChannel.EMAIL);
                } else {
                    showAlert("No email address", "This supplier has no email address on file.");
                }
            });

            // Rows are reused for different suppliers, so the menu is cleared and rebuilt on every
            // item change. Active suppliers get Delete and inactive ones get Restore, and a new
            // separator is made each time because a menu item can belong to only one menu.
            row.itemProperty().addListener((obs, old, supplier) -> {
                contextMenu.getItems().clear();
                if (supplier != null) {
                    contextMenu.getItems().addAll(List.of(detailsItem, editItem, paymentItem));
                    if (supplier.isActive()) {
                        contextMenu.getItems().add(deleteItem);
                    } else {
                        contextMenu.getItems().add(restoreItem);
                    }
                    contextMenu.getItems().addAll(List.of(new SeparatorMenuItem(), sendSmsItem, sendEmailItem));
                }
            });
            // Empty rows get no context menu, so right-clicking the blank area below the data
            // shows nothing.
            row.contextMenuProperty().bind(Bindings.when(row.emptyProperty())
                    .then((ContextMenu) null).otherwise(contextMenu));

            // Inactive suppliers are dimmed. The style is reset to empty for other items because a
            // reused row would otherwise stay dimmed.
            row.itemProperty().addListener((obs, old, supplier) -> {
                if (supplier != null && !supplier.isActive()) {
                    row.setStyle("-fx-opacity: 0.6; -fx-background-color: #f0f0f0;");
                } else {
                    row.setStyle("");
                }
            });

            return row;
        });
    }

    /**
     * The checkbox and the search term pick one of four queries. The term is trimmed, and a blank
     * term loads the whole list instead of searching.
     */
    private void refresh() {
        String term = searchField.getText();
        boolean showDeleted = showDeletedCheck.isSelected();
        List<Supplier> results;
        if (showDeleted) {
            results = (term != null && !term.isBlank())
                    ? supplierService.searchAll(term.trim())
                    : supplierService.findAllIncludingInactive();
        } else {
            results = (term != null && !term.isBlank())
                    ? supplierService.searchActive(term.trim())
                    : supplierService.findAllActive();
        }
        tableView.setItems(FXCollections.observableArrayList(results));
        // The total comes from a call with no arguments, so it does not follow the search or
        // deleted filter. A search showing 2 suppliers still reports the total owed across
        // whatever the service counts.
        BigDecimal totalOwed = supplierService.totalOutstandingBalance();
        summaryLabel.setText(results.size() + " suppliers  ·  " + formatMoney(totalOwed) + " total we owe");
    }

    /**
     * Nothing happens unless YES is chosen, and closing the dialog counts as no. The table reloads
     * only if the delete succeeds. Any exception becomes a warning alert showing its message.
     */
    private void confirmAndDelete(Supplier supplier) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Delete supplier '" + supplier.getName() + "'?\nThis action can be undone by an administrator.",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Confirm Delete");
        confirm.setHeaderText(null);
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.YES) {
                try {
                    supplierService.deleteSupplier(supplier.getId());
                    refresh();
                } catch (Exception e) {
                    showAlert("Error", "Failed to delete: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Mirrors confirmAndDelete. The service restores by id, the table reloads on success, and
     * failures are shown in an alert.
     */
    private void confirmAndRestore(Supplier supplier) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "Restore supplier '" + supplier.getName() + "'?", ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Confirm Restore");
        confirm.setHeaderText(null);
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.YES) {
                try {
                    supplierService.restoreSupplier(supplier.getId());
                    refresh();
                } catch (Exception e) {
                    showAlert("Error", "Failed to restore: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The table reloads whenever the form returns any result, whatever its value. An empty result,
     * such as from cancelling, skips the reload.
     */
    private void openForm(Supplier existing) {
        SupplierFormDialog dialog = new SupplierFormDialog(existing);
        dialog.showAndWait().ifPresent(saved -> refresh());
    }

    /**
     * The guard covers handlers fired for a row whose item has become null.
     */
    private void openDetailDialog(Supplier supplier) {
        if (supplier == null) return;
        SupplierDetailDialog dialog = new SupplierDetailDialog(supplier);
        dialog.showAndWait();
    }

    /**
     * Map.of rejects null values, so each optional field is replaced with an empty string. The
     * balance goes through formatMoney, which also handles a null balance.
     */
    private void openSingleSend(Supplier supplier, SendMessageDialog.PreferredChannel channel) {
        Map<String, String> placeholders = Map.of(
                "supplierName", supplier.getName(),
                "contactPerson", supplier.getContactPerson() != null ? supplier.getContactPerson() : "",
                "supplierPhone", supplier.getPhone() != null ? supplier.getPhone() : "",
                "supplierEmail", supplier.getEmail() != null ? supplier.getEmail() : "",
                "outstandingBalance", formatMoney(supplier.getCurrentBalance())
        );
        // The subject is built from getBusinessName(). The body holds only a greeting, for the
        // user to finish.
        String defaultSubject = "Message from " + getBusinessName();
        String defaultBody = "Dear " + supplier.getName() + ",\n\n";

        // The arguments are positional and must stay in the order of SendMessageDialog's
        // constructor. The supplier's email and phone are passed as they are, even when null.
        SendMessageDialog dialog = new SendMessageDialog(
                "Send Message to " + supplier.getName(),
                supplier.getEmail(),
                supplier.getPhone(),
                placeholders,
                null,
                "SUPPLIER",
                supplier.getId(),
                Category.SUPPLIER,
                defaultSubject,
                defaultBody,
                channel
        );

        // A dialog closed without a result counts as not sent.
        boolean sent = dialog.showAndWait().orElse(false);

        // On success a modal alert appears first and the green status line follows. On failure
        // only the red status line is shown.
        if (sent) {
            Alert success = new Alert(Alert.AlertType.INFORMATION);
            success.setTitle("Message Sent");
            success.setHeaderText(null);
            success.setContentText("Message sent successfully to " + supplier.getName());
            success.showAndWait();
            showTemporaryStatus("✅ Message sent to " + supplier.getName(), false);
        } else {
            showTemporaryStatus("❌ Message to " + supplier.getName() + " was not sent.", true);
        }
    }

    private void openBulkSend() {
        // Recipients are the rows currently in the table, so the active search and the
        // deleted-filter decide who is included. Ticking "Show deleted" includes inactive
        // suppliers.
        List<BulkSendDialog.Recipient> recipients = tableView.getItems().stream()
                .map(s -> new BulkSendDialog.Recipient(s.getName(), s.getEmail(), s.getPhone()))
                .toList();
        if (recipients.isEmpty()) {
            showAlert("No recipients", "There are no suppliers to send to.");
            return;
        }
        BulkSendDialog dialog = new BulkSendDialog("Send Bulk to Suppliers", recipients, Category.SUPPLIER);
        dialog.showAndWait();
        // This message appears whatever the bulk dialog returns, because its result is not read.
        showTemporaryStatus("Bulk send completed. Check the logs for details.", false);
    }

    /**
     * Each call starts its own three-second timer that hides the label. The message's colour
     * depends on isError.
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
     * A fixed name, used only to build the default message subject.
     */
    private String getBusinessName() {
        return "Northwind Trading";
    }

    /**
     * A blocking warning alert, used both for validation messages and for service errors.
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
     * A null amount shows as zero. "%,.0f" rounds to whole units and adds grouping separators for
     * the default locale, so 1234567.5 becomes "UGX 1,234,568".
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
