/*
 * Shows recent purchases in a table and lets the user open items, message the supplier, edit,
 * delete or pay the selected row from either the toolbar or a row context menu. Both entry points
 * read the current table selection and send it to the same private handlers. updateButtonStates is
 * the only place that enables toolbar buttons after construction; it runs on every selection
 * change and every refresh. Edit and delete depend on PurchaseService.checkModifiable, and pay
 * depends on a positive balance. After a successful edit, delete or payment, refresh reloads
 * recentPurchases so the rows show the service's updated totals.
 */
package com.ixrelio.purchase.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.messaging.Category;
import com.ixrelio.messaging.ui.SendMessageDialog;
import com.ixrelio.purchase.Purchase;
import com.ixrelio.purchase.PurchaseService;
import com.ixrelio.supplier.Supplier;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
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

/**
 * "Purchase History" view. Lists recent purchases, each expandable into
 * its line items via a dialog.
 *
 * Lets users edit, delete, and pay purchases directly from this list.
 * Edit/delete are disabled when the purchase can no longer be modified;
 * pay is disabled when the balance is fully paid.
 */
public class PurchaseHistoryView extends BorderPane {

    /**
     * Formats the Date column, so a purchase made at 14:05 on 3 March 2024 appears as "03 Mar
     * 2024, 14:05" in the default locale's month names.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");

    /**
     * Looked up from the Spring context when the view is built, so the view must be created after
     * that context is available.
     */
    private final PurchaseService purchaseService = SpringContextHolder.getBean(PurchaseService.class);

    private final TableView<Purchase> tableView = new TableView<>();
    private final Button itemsButton = new Button("Items", new FontIcon(Feather.LIST));
    private final Button sendMessageButton = new Button("Send Message", new FontIcon(Feather.MESSAGE_SQUARE));
    private final Button editButton = new Button("Edit", new FontIcon(Feather.EDIT));
    private final Button deleteButton = new Button("Delete", new FontIcon(Feather.TRASH_2));
    private final Button payButton = new Button("Pay", new FontIcon(Feather.DOLLAR_SIGN));

    public PurchaseHistoryView() {
        setPadding(new Insets(24));

        var title = new Label("Purchase History");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        Button refreshBtn = new Button("", new FontIcon(Feather.REFRESH_CW));
        refreshBtn.setStyle(UiTheme.secondaryButtonStyle());
        refreshBtn.setTooltip(new Tooltip("Refresh the list"));
        refreshBtn.setOnAction(e -> refresh());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        var top = new HBox(12, title, spacer, refreshBtn);
        top.setAlignment(Pos.CENTER_LEFT);

        // Toolbar with action buttons
        var toolBar = buildToolBar();

        var topContainer = new VBox(top, toolBar);
        setTop(topContainer);

        buildTable();
        setCenter(tableView);
        BorderPane.setMargin(tableView, new Insets(16, 0, 0, 0));
        // Loads the rows before the first button update, so the initial button states match
        // whatever ends up selected after the first load.
        refresh();
        updateButtonStates();
    }

    private HBox buildToolBar() {
        // Shared by all five toolbar buttons; Delete appends a red text fill to the same base
        // style.
        final String STANDARD_STYLE = "-fx-font-size: 12px; -fx-padding: 6 12 6 12;";

        itemsButton.setStyle(STANDARD_STYLE);
        sendMessageButton.setStyle(STANDARD_STYLE);
        editButton.setStyle(STANDARD_STYLE);
        deleteButton.setStyle(STANDARD_STYLE + "-fx-text-fill: #EB5757;");
        payButton.setStyle(STANDARD_STYLE);

        // Every button starts disabled until updateButtonStates sees a selection.
        itemsButton.setDisable(true);
        sendMessageButton.setDisable(true);
        editButton.setDisable(true);
        deleteButton.setDisable(true);
        payButton.setDisable(true);

        // Each handler re-reads the selection at click time rather than capturing a row, and does
        // nothing if the selection is empty.
        itemsButton.setOnAction(e -> {
            Purchase selected = getSelectedPurchase();
            if (selected != null) viewItems(selected);
        });

        sendMessageButton.setOnAction(e -> {
            Purchase selected = getSelectedPurchase();
            if (selected != null) openSendMessageDialog(selected);
        });

        editButton.setOnAction(e -> {
            Purchase selected = getSelectedPurchase();
            if (selected != null) editPurchase(selected);
        });

        deleteButton.setOnAction(e -> {
            Purchase selected = getSelectedPurchase();
            if (selected != null) deletePurchase(selected);
        });

        payButton.setOnAction(e -> {
            Purchase selected = getSelectedPurchase();
            if (selected != null) openPaymentDialog(selected);
        });

        var toolBar = new HBox(8, itemsButton, sendMessageButton, editButton, deleteButton, payButton);
        toolBar.setPadding(new Insets(12, 0, 0, 0));
        toolBar.setAlignment(Pos.CENTER_LEFT);
        return toolBar;
    }

    /**
     * Returns null when no row is selected; every caller checks for that before acting.
     */
    private Purchase getSelectedPurchase() {
        return tableView.getSelectionModel().getSelectedItem();
    }

    /**
     * Items and Send Message need only a selection, while Edit, Delete and Pay also need the
     * checks below. With nothing selected, all five are disabled.
     */
    private void updateButtonStates() {
        Purchase selected = getSelectedPurchase();
        boolean hasSelection = selected != null;

        itemsButton.setDisable(!hasSelection);
        sendMessageButton.setDisable(!hasSelection);

        if (hasSelection) {
            // Check if purchase can be modified
            PurchaseService.ModificationCheck check = purchaseService.checkModifiable(selected.getId());
            // One service check gates both Edit and Delete, so they are always enabled or disabled
            // together. The check makes a service call on every selection change.
            editButton.setDisable(!check.canModify());
            deleteButton.setDisable(!check.canModify());

            // Enable pay only if balance due > 0
            boolean hasBalance = selected.getBalanceDue().compareTo(BigDecimal.ZERO) > 0;
            payButton.setDisable(!hasBalance);
        } else {
            editButton.setDisable(true);
            deleteButton.setDisable(true);
            payButton.setDisable(true);
        }
    }

    private void buildTable() {
        TableColumn<Purchase, String> dateCol = new TableColumn<>("Date");
        // getPurchaseDate is formatted directly, so it must be non-null for every listed purchase.
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getPurchaseDate().format(DATE_FORMAT)));
        dateCol.setComparator(Comparator.comparing(s -> LocalDateTime.parse(s, DATE_FORMAT)));
        dateCol.setPrefWidth(150);

        TableColumn<Purchase, String> supplierCol = new TableColumn<>("Supplier");
        supplierCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSupplier().getName()));
        supplierCol.setPrefWidth(160);

        TableColumn<Purchase, String> paymentCol = new TableColumn<>("Paid Via");
        // A purchase with no payment account shows "-" instead of an empty cell.
        paymentCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getPaymentAccount() != null ? c.getValue().getPaymentAccount().toString() : "-"));

        TableColumn<Purchase, String> invoiceCol = new TableColumn<>("Invoice #");
        invoiceCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getInvoiceNumber() != null ? c.getValue().getInvoiceNumber() : "-"));

        TableColumn<Purchase, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getStatus().toString()));

        TableColumn<Purchase, String> totalCol = new TableColumn<>("Total");
        totalCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getTotal())));

        TableColumn<Purchase, String> balanceCol = new TableColumn<>("Balance Due");
        balanceCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getBalanceDue())));
        // A custom cell colours the text from the row's BigDecimal balance, not from the formatted
        // string, so the colour does not depend on the "UGX" text format.
        balanceCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Reused cells can be empty or not yet attached to a row; clearing the text stops
                // a recycled cell from showing a previous purchase's balance.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                    return;
                }
                Purchase purchase = getTableRow().getItem();
                setText(value);
                // Color balance due red if > 0, gray otherwise
                if (purchase.getBalanceDue().compareTo(BigDecimal.ZERO) > 0) {
                    setTextFill(Color.web("#EB5757"));
                } else {
                    setTextFill(Color.web("#6B7688"));
                }
            }
        });
        balanceCol.setPrefWidth(120);

        TableColumn<Purchase, String> itemsCol = new TableColumn<>("Items");
        // Shows only how many line items the purchase has; the items themselves are opened through
        // PurchaseItemsDialog.
        itemsCol.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().getItems().size())));
        itemsCol.setPrefWidth(60);

        tableView.getColumns().addAll(List.of(dateCol, supplierCol, paymentCol, invoiceCol, statusCol, totalCol, balanceCol, itemsCol));

        // Style table header text to be readable
        String headerCss = ".table-view .column-header .label { -fx-text-fill: #1E2B3C; }";
        // The header rule is Base64-encoded into a data: URI so it can be added as a stylesheet
        // without a separate CSS file.
        String encodedCss = Base64.getEncoder().encodeToString(headerCss.getBytes(StandardCharsets.UTF_8));
        tableView.getStylesheets().add("data:text/css;base64," + encodedCss);

        // Columns share the table's width, so the preferred widths above act as relative sizes
        // rather than fixed ones.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No purchases recorded yet."));

        // Update button states when selection changes
        tableView.getSelectionModel().selectedItemProperty().addListener((obs, old, newVal) -> updateButtonStates());

        // Add context menu for quick access
        ContextMenu contextMenu = new ContextMenu();

        MenuItem itemsMenuItem = new MenuItem("View Items", new FontIcon(Feather.LIST));
        itemsMenuItem.setOnAction(e -> {
            Purchase selected = getSelectedPurchase();
            if (selected != null) viewItems(selected);
        });

        MenuItem sendMessageMenuItem = new MenuItem("Send Message", new FontIcon(Feather.MESSAGE_SQUARE));
        sendMessageMenuItem.setOnAction(e -> {
            Purchase selected = getSelectedPurchase();
            if (selected != null) openSendMessageDialog(selected);
        });

        MenuItem editMenuItem = new MenuItem("Edit", new FontIcon(Feather.EDIT));
        editMenuItem.setOnAction(e -> {
            Purchase selected = getSelectedPurchase();
            if (selected != null) editPurchase(selected);
        });

        MenuItem deleteMenuItem = new MenuItem("Delete", new FontIcon(Feather.TRASH_2));
        deleteMenuItem.setOnAction(e -> {
            Purchase selected = getSelectedPurchase();
            if (selected != null) deletePurchase(selected);
        });

        MenuItem payMenuItem = new MenuItem("Pay Balance", new FontIcon(Feather.DOLLAR_SIGN));
        payMenuItem.setOnAction(e -> {
            Purchase selected = getSelectedPurchase();
            if (selected != null) openPaymentDialog(selected);
        });

        contextMenu.getItems().addAll(itemsMenuItem, sendMessageMenuItem, editMenuItem, deleteMenuItem, payMenuItem);

        tableView.setRowFactory(tv -> {
            TableRow<Purchase> row = new TableRow<>();
            // Empty filler rows get no menu, so right-clicking below the last purchase shows
            // nothing. Data rows get the shared menu.
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(contextMenu)
            );
            return row;
        });
    }

    /**
     * Blocks until the items dialog is closed; nothing is reloaded afterwards.
     */
    private void viewItems(Purchase purchase) {
        new PurchaseItemsDialog(purchase).showAndWait();
    }

    /**
     * If the purchase has no supplier, the name falls back to "Supplier" and the phone, email and
     * contact fall back to null.
     */
    private void openSendMessageDialog(Purchase purchase) {
        // Pre-populate context for SMS/Email templates
        Supplier s = purchase.getSupplier();
        String supplierName = s != null ? s.getName() : "Supplier";
        String supplierPhone = s != null ? s.getPhone() : null;
        String supplierEmail = s != null ? s.getEmail() : null;
        String contactPerson = s != null ? s.getContactPerson() : null;

        // Every value is mapped to a non-null string, with a blank string for missing contact
        // details, and the outstanding balance goes through formatMoney, so a null balance becomes
        // "UGX 0".
        Map<String, String> placeholders = Map.of(
                "supplierName", supplierName,
                "contactPerson", contactPerson != null ? contactPerson : "",
                "supplierPhone", supplierPhone != null ? supplierPhone : "",
                "supplierEmail", supplierEmail != null ? supplierEmail : "",
                "outstandingBalance", formatMoney(purchase.getBalanceDue())
        );

        String reference = purchase.getInvoiceNumber() != null ? purchase.getInvoiceNumber() : "";
        // With invoice "INV-7" the subject becomes "Regarding Purchase INV-7"; with a null or
        // blank invoice number it is just "Regarding Purchase".
        String defaultSubject = "Regarding Purchase" + (reference.isBlank() ? "" : " " + reference);
        String defaultBody = "Hi " + supplierName + ",\n\n";

        SendMessageDialog dialog = new SendMessageDialog(
                "Send Message — " + supplierName,
                supplierEmail,
                supplierPhone,
                placeholders,
                null,
                "PURCHASE",
                purchase.getId(),
                Category.SUPPLIER,
                defaultSubject,
                defaultBody,
                null
        );

        // A dialog closed without a result counts as not sent, so no confirmation appears.
        boolean sent = dialog.showAndWait().orElse(false);
        if (sent) {
            Alert success = new Alert(Alert.AlertType.INFORMATION);
            success.setTitle("Message Sent");
            success.setHeaderText(null);
            success.setContentText("Message sent successfully to " + supplierName + ".");
            success.showAndWait();
        }
    }

    private void editPurchase(Purchase purchase) {
        // The check is repeated here because this method is also reached from the context menu,
        // whose Edit item is never disabled.
        PurchaseService.ModificationCheck check = purchaseService.checkModifiable(purchase.getId());
        if (!check.canModify()) {
            showBlocked("Can't edit this purchase", check.reasonIfNot());
            return;
        }

        EditPurchaseDialog dialog = new EditPurchaseDialog(purchase);
        // Only a saved result triggers a reload, and the totals shown come from the returned
        // purchase rather than from the reloaded rows.
        dialog.showAndWait().ifPresent(saved -> {
            refresh();
            Alert info = new Alert(Alert.AlertType.INFORMATION);
            info.setTitle("Purchase Corrected");
            info.setHeaderText("Corrections saved");
            info.setContentText("New total: " + formatMoney(saved.getTotal())
                    + "\nBalance due to supplier: " + formatMoney(saved.getBalanceDue()));
            info.showAndWait();
        });
    }

    private void deletePurchase(Purchase purchase) {
        // Check if purchase can be deleted
        PurchaseService.ModificationCheck check = purchaseService.checkModifiable(purchase.getId());
        if (!check.canModify()) {
            showBlocked("Can't delete this purchase", check.reasonIfNot());
            return;
        }

        // Confirm deletion with user
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Delete this purchase from " + purchase.getSupplier().getName()
                        + " (" + formatMoney(purchase.getTotal()) + ")? This reverses "
                        + "the stock it added, its cost batches, its payment ledger entry, "
                        + "and the balance it added to the supplier. This cannot be undone.",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Confirm Delete");
        confirm.setHeaderText("Delete Purchase");

        confirm.showAndWait().ifPresent(button -> {
            // Only an explicit Yes proceeds; No, or closing the dialog, leaves the purchase
            // untouched.
            if (button != ButtonType.YES) return;

            // The table is reloaded only if the service call returns normally.
            try {
                purchaseService.deletePurchase(purchase.getId());
                refresh();
            } catch (Exception ex) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                error.setTitle("Delete Failed");
                error.setHeaderText("Could not delete this purchase");
                error.setContentText(ex.getMessage());
                error.showAndWait();
            }
        });
    }

    private void openPaymentDialog(Purchase purchase) {
        PurchasePaymentDialog dialog = new PurchasePaymentDialog(purchase);
        // The table is reloaded only when the dialog returns true; false or no result leaves the
        // rows as they are.
        dialog.showAndWait().ifPresent(success -> {
            if (success) {
                refresh();
            }
        });
    }

    /**
     * Shows the reason text from ModificationCheck when an edit or delete is refused.
     */
    private void showBlocked(String header, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Not Available");
        alert.setHeaderText(header);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Public so other screens can request a reload. It replaces the whole item list, then
     * recomputes button states so they match the new rows.
     */
    public void refresh() {
        tableView.setItems(FXCollections.observableArrayList(purchaseService.recentPurchases()));
        updateButtonStates();
    }

    /**
     * Whole units only, with grouping from the default locale. For example, 1234567.5 becomes "UGX
     * 1,234,568" because BigDecimal formatting rounds half up.
     */
    private static String formatMoney(BigDecimal amount) {
        // A missing amount is shown as zero rather than as an empty string.
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
