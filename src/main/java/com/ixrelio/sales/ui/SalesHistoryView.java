/*
 * Shows recent sales in a table with a toolbar and a per-row context menu, and sends each action
 * on a sale to a dialog or a service call. The constructor builds the toolbar, then the table,
 * then loads rows through refresh. The table's selection listener drives updateButtonStates, which
 * enables or disables each toolbar button and relabels the document buttons for the selected sale.
 * Toolbar handlers and context-menu items share the same open helpers, and every action that
 * changes data ends in refresh, so rows and button states are rebuilt from
 * salesService.recentSales(). Editing is handed outward through the onEditDraft and onEditSale
 * callbacks, which do nothing until a host sets them.
 */
package com.ixrelio.sales.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.messaging.Category;
import com.ixrelio.messaging.ui.SendMessageDialog;
import com.ixrelio.sales.ReceiptService;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleReturnService;
import com.ixrelio.sales.SalesService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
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
 * Extends BorderPane so the title bar and toolbar sit in the top region and the sales table fills
 * the centre; a host embeds it as an ordinary node and wires the two edit callbacks.
 */
public class SalesHistoryView extends BorderPane {

    /**
     * Renders sale dates as a two-digit day, an abbreviated month name, a four-digit year and
     * 24-hour time; the month name follows the default locale.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");
    /**
     * Text colour for every cell of a voided sale. It overrides each column's normal colour in
     * applyCancelledColor, the profit cell and the returns cell.
     */
    private static final String COLOR_CANCELLED = "#8B4513";
    
    /**
     * The three services are fetched from the Spring context while the view is being constructed,
     * so that context must be ready before any SalesHistoryView is created.
     */
    private final SalesService salesService = SpringContextHolder.getBean(SalesService.class);
    private final ReceiptService receiptService = SpringContextHolder.getBean(ReceiptService.class);
    private final SaleReturnService saleReturnService = SpringContextHolder.getBean(SaleReturnService.class);

    private final TableView<Sale> tableView = new TableView<>();
    
    private final Button detailsButton = new Button("Details", new FontIcon(Feather.EYE));
    private final Button itemsButton = new Button("Items", new FontIcon(Feather.LIST));
    /**
     * The three document buttons start with no text; updateButtonStates labels them View, Print
     * and Send, and adds Invoice or Receipt once a sale is selected.
     */
    private final Button viewReceiptButton = new Button("", new FontIcon(Feather.PRINTER));
    private final Button printButton = new Button("", new FontIcon(Feather.PRINTER));
    private final Button sendButton = new Button("", new FontIcon(Feather.SEND));
    private final Button sendMessageButton = new Button("Send Message", new FontIcon(Feather.MESSAGE_SQUARE));
    private final Button returnButton = new Button("Return", new FontIcon(Feather.REFRESH_CCW));
    private final Button editButton = new Button("Edit", new FontIcon(Feather.EDIT));
    private final Button confirmButton = new Button("Confirm", new FontIcon(Feather.CHECK_CIRCLE));
    private final Button deleteButton = new Button("Delete", new FontIcon(Feather.TRASH_2));
    private final Button voidButton = new Button("Void", new FontIcon(Feather.X_CIRCLE));
    private final Button payButton = new Button("Pay", new FontIcon(Feather.DOLLAR_SIGN));
    
    /**
     * Both callbacks start as no-ops so handlers can call them without null checks. onEditDraft
     * receives a draft to reopen and is also passed to SalePaymentDialog; onEditSale receives a
     * sale that openEditFlow has just voided.
     */
    private Consumer<Sale> onEditDraft = s -> {};
    private Consumer<Sale> onEditSale = s -> {};

    /**
     * Order matters: the toolbar buttons must exist before buildTable installs the selection
     * listener that updates them, and the table must exist before refresh fills it.
     */
    public SalesHistoryView() {
        setPadding(new Insets(24));
        
        Label title = new Label("Sales History");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        Button refreshButton = new Button("", new FontIcon(Feather.REFRESH_CW));
        refreshButton.setStyle(UiTheme.secondaryButtonStyle());
        refreshButton.setTooltip(new Tooltip("Refresh the list"));
        refreshButton.setOnAction(e -> refresh());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox topBar = new HBox(12, title, spacer, refreshButton);
        topBar.setAlignment(Pos.CENTER_LEFT);

        HBox toolBar = buildToolBar();

        VBox top = new VBox(topBar, toolBar);
        setTop(top);

        buildTable();
        setCenter(tableView);
        BorderPane.setMargin(tableView, new Insets(16, 0, 0, 0));

        // Rows are loaded at once, so recentSales is queried while the view is still being
        // constructed.
        refresh();
        updateButtonStates();
    }

    /**
     * Styles every toolbar button, starts them all disabled and wires each one to act on whichever
     * row is selected at click time. The buttons stay disabled until updateButtonStates sees a
     * selection.
     */
    private HBox buildToolBar() {
        String standardStyle = "-fx-font-size: 12px; -fx-padding: 6 12 6 12;";
        
        detailsButton.setStyle(standardStyle);
        itemsButton.setStyle(standardStyle);
        viewReceiptButton.setStyle(standardStyle);
        printButton.setStyle(standardStyle);
        sendButton.setStyle(standardStyle);
        sendMessageButton.setStyle(standardStyle);
        returnButton.setStyle(standardStyle);
        editButton.setStyle(standardStyle);
        confirmButton.setStyle(standardStyle);
        // The two destructive actions, Delete and Void, get red text on top of the shared padding
        // and font size.
        deleteButton.setStyle(standardStyle + "-fx-text-fill: #EB5757;");
        voidButton.setStyle(standardStyle + "-fx-text-fill: #EB5757;");
        payButton.setStyle(standardStyle);

        detailsButton.setDisable(true);
        itemsButton.setDisable(true);
        viewReceiptButton.setDisable(true);
        printButton.setDisable(true);
        sendButton.setDisable(true);
        sendMessageButton.setDisable(true);
        returnButton.setDisable(true);
        editButton.setDisable(true);
        confirmButton.setDisable(true);
        deleteButton.setDisable(true);
        voidButton.setDisable(true);
        payButton.setDisable(true);

        // Each handler reads the selection when clicked rather than capturing a sale, and does
        // nothing on a null selection.
        detailsButton.setOnAction(e -> {
            Sale sale = getSelectedSale();
            if (sale != null) new SaleDetailDialog(sale).showAndWait();
        });

        itemsButton.setOnAction(e -> {
            Sale sale = getSelectedSale();
            if (sale != null) new SaleItemsDialog(sale).showAndWait();
        });

        viewReceiptButton.setOnAction(e -> {
            Sale sale = getSelectedSale();
            if (sale != null) viewReceipt(sale);
        });

        printButton.setOnAction(e -> {
            Sale sale = getSelectedSale();
            if (sale != null) printTextReceipt(sale);
        });

        sendButton.setOnAction(e -> {
            Sale sale = getSelectedSale();
            if (sale != null) openSendDialog(sale);
        });

        sendMessageButton.setOnAction(e -> {
            Sale sale = getSelectedSale();
            if (sale != null) openSendMessageDialog(sale);
        });

        returnButton.setOnAction(e -> {
            Sale sale = getSelectedSale();
            if (sale != null) openReturnDialog(sale);
        });

        // Edit, Confirm and Delete repeat the DRAFT check that the enabling rules already apply,
        // so a non-draft selection never reaches the draft-only actions.
        editButton.setOnAction(e -> {
            Sale sale = getSelectedSale();
            if (sale != null && sale.getStatus() == Sale.SaleStatus.DRAFT) {
                onEditDraft.accept(sale);
            }
        });

        confirmButton.setOnAction(e -> {
            Sale sale = getSelectedSale();
            if (sale != null && sale.getStatus() == Sale.SaleStatus.DRAFT) {
                // The draft, the true flag and a callback that reopens the draft through
                // onEditDraft go to SalePaymentDialog. Only a result holding true triggers
                // refresh; a dialog closed without a result leaves the table as it is.
                SalePaymentDialog dialog = new SalePaymentDialog(sale, true, () -> onEditDraft.accept(sale));
                dialog.showAndWait().ifPresent(success -> {
                    if (success) refresh();
                });
            }
        });

        deleteButton.setOnAction(e -> {
            Sale sale = getSelectedSale();
            if (sale != null && sale.getStatus() == Sale.SaleStatus.DRAFT) {
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, 
                    "Delete draft " + sale.getSaleNumber() + "? This cannot be undone.",
                    ButtonType.YES, ButtonType.NO);
                // Only YES deletes. NO, or closing the alert, gives a different or empty result
                // and nothing happens. If deleteDraft throws, its message goes to showError and
                // the table is not refreshed.
                confirm.showAndWait().ifPresent(response -> {
                    if (response == ButtonType.YES) {
                        try {
                            salesService.deleteDraft(sale.getId());
                            refresh();
                        } catch (Exception ex) {
                            showError("Could not delete draft", ex.getMessage());
                        }
                    }
                });
            }
        });

        voidButton.setOnAction(e -> {
            Sale sale = getSelectedSale();
            if (sale != null) openVoidFlow(sale);
        });

        payButton.setOnAction(e -> {
            Sale sale = getSelectedSale();
            if (sale != null) openPaymentDialog(sale);
        });

        // Buttons run left to right: actions for any sale first, then the draft-only Edit, Confirm
        // and Delete, then Void and Pay.
        HBox toolBar = new HBox(8, 
            detailsButton, itemsButton, viewReceiptButton, printButton,
            sendButton, sendMessageButton, returnButton,
            editButton, confirmButton, deleteButton, voidButton, payButton);
        toolBar.setPadding(new Insets(12, 0, 0, 0));
        toolBar.setAlignment(Pos.CENTER_LEFT);
        
        return toolBar;
    }

    /**
     * Returns null when nothing is selected; every caller checks for that.
     */
    private Sale getSelectedSale() {
        return tableView.getSelectionModel().getSelectedItem();
    }

    /**
     * Recomputes every button's disabled flag from the selected sale. For example, a confirmed
     * sale with 20,000 due enables all buttons except Edit, Confirm and Delete. Once its balance
     * reaches 0, Pay is off as well. Once it is voided, Return, Void and Pay are all off. A draft
     * enables only Edit, Confirm and Delete of these, with Return, Void and Pay off.
     */
    private void updateButtonStates() {
        Sale sale = getSelectedSale();
        boolean hasSelection = sale != null;
        boolean isDraft = hasSelection && sale.getStatus() == Sale.SaleStatus.DRAFT;
        boolean isVoided = hasSelection && sale.isVoided();

        detailsButton.setDisable(!hasSelection);
        itemsButton.setDisable(!hasSelection);
        viewReceiptButton.setDisable(!hasSelection);
        printButton.setDisable(!hasSelection);
        sendButton.setDisable(!hasSelection);
        sendMessageButton.setDisable(!hasSelection);
        returnButton.setDisable(!hasSelection || isVoided || isDraft);
        editButton.setDisable(!isDraft);
        confirmButton.setDisable(!isDraft);
        deleteButton.setDisable(!isDraft);
        voidButton.setDisable(!hasSelection || isVoided || isDraft);
        // The sale != null test repeats hasSelection so getBalanceDue is never called without a
        // selection. A zero or negative balance disables Pay.
        payButton.setDisable(!hasSelection || isVoided || isDraft || (sale != null && sale.getBalanceDue().compareTo(BigDecimal.ZERO) <= 0));

        if (hasSelection) {
            // The document word is Invoice when the sale has an invoice generated and Receipt
            // otherwise, so the labels match the document viewReceipt, printTextReceipt and
            // openSendDialog will handle.
            String docType = sale.isInvoiceGenerated() ? "Invoice" : "Receipt";
            viewReceiptButton.setText("View " + docType);
            sendButton.setText("Send " + docType);
            printButton.setText("Print " + docType);
        } else {
            viewReceiptButton.setText("View");
            sendButton.setText("Send");
            printButton.setText("Print");
        }
    }

    /**
     * Builds a new menu for one sale each time a row is right-clicked, so its labels and its
     * draft-only or non-draft actions match that sale's status at that moment. Its items act on
     * the captured sale, not on the table selection.
     */
    private ContextMenu buildContextMenu(Sale sale) {
        ContextMenu menu = new ContextMenu();

        String docType = sale.isInvoiceGenerated() ? "Invoice" : "Receipt";
        
        MenuItem detailsItem = new MenuItem("Details", new FontIcon(Feather.EYE));
        detailsItem.setOnAction(e -> new SaleDetailDialog(sale).showAndWait());
        MenuItem itemsItem = new MenuItem("View Items", new FontIcon(Feather.LIST));
        itemsItem.setOnAction(e -> new SaleItemsDialog(sale).showAndWait());
        
        MenuItem viewReceiptItem = new MenuItem("View " + docType, new FontIcon(Feather.PRINTER));
        viewReceiptItem.setOnAction(e -> viewReceipt(sale));
        
        MenuItem printItem = new MenuItem("Print " + docType, new FontIcon(Feather.PRINTER));
        printItem.setOnAction(e -> printTextReceipt(sale));
        
        MenuItem sendItem = new MenuItem("Send " + docType, new FontIcon(Feather.SEND));
        sendItem.setOnAction(e -> openSendDialog(sale));

        MenuItem sendMessageItem = new MenuItem("Send Message", new FontIcon(Feather.MESSAGE_SQUARE));
        sendMessageItem.setOnAction(e -> openSendMessageDialog(sale));
        
        MenuItem returnItem = new MenuItem("Return", new FontIcon(Feather.REFRESH_CCW));
        returnItem.setOnAction(e -> openReturnDialog(sale));
        returnItem.setDisable(sale.getStatus() == Sale.SaleStatus.DRAFT || sale.isVoided());
        
        // Drafts get Edit, Confirm and Delete. These mirror the toolbar handlers but skip the
        // status recheck, because this branch is only reached for drafts.
        if (sale.getStatus() == Sale.SaleStatus.DRAFT) {
            MenuItem editItem = new MenuItem("Edit", new FontIcon(Feather.EDIT));
            editItem.setOnAction(e -> onEditDraft.accept(sale));
            menu.getItems().add(editItem);
            
            MenuItem confirmItem = new MenuItem("Confirm", new FontIcon(Feather.CHECK_CIRCLE));
            confirmItem.setOnAction(e -> {
                SalePaymentDialog dialog = new SalePaymentDialog(sale, true, () -> onEditDraft.accept(sale));
                dialog.showAndWait().ifPresent(success -> {
                    if (success) refresh();
                });
            });
            menu.getItems().add(confirmItem);
            
            MenuItem deleteItem = new MenuItem("Delete", new FontIcon(Feather.TRASH_2));
            deleteItem.setOnAction(e -> {
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, 
                    "Delete draft " + sale.getSaleNumber() + "?",
                    ButtonType.YES, ButtonType.NO);
                confirm.showAndWait().ifPresent(response -> {
                    if (response == ButtonType.YES) {
                        try {
                            salesService.deleteDraft(sale.getId());
                            refresh();
                        } catch (Exception ex) {
                            showError("Could not delete draft", ex.getMessage());
                        }
                    }
                });
            });
            menu.getItems().add(deleteItem);
        } else {
            // These three items are added for every non-draft status. Edit, Void and Pay Balance
            // are disabled for a voided sale.
            MenuItem editItem = new MenuItem("Edit (Void + Recreate)", new FontIcon(Feather.EDIT));
            editItem.setOnAction(e -> openEditFlow(sale));
            editItem.setDisable(sale.isVoided());
            menu.getItems().add(editItem);
            
            MenuItem voidItem = new MenuItem("Void", new FontIcon(Feather.X_CIRCLE));
            voidItem.setOnAction(e -> openVoidFlow(sale));
            voidItem.setDisable(sale.isVoided());
            menu.getItems().add(voidItem);
            
            MenuItem payItem = new MenuItem("Pay Balance", new FontIcon(Feather.DOLLAR_SIGN));
            payItem.setOnAction(e -> openPaymentDialog(sale));
            payItem.setDisable(sale.isVoided());
            menu.getItems().add(payItem);
        }
        
        // Insert at beginning
        menu.getItems().add(0, detailsItem);
        // The status-specific items were added first, so inserting the seven shared items at
        // indexes 0 to 6 puts them on top. A draft's menu reads Details through Return (disabled),
        // then Edit, Confirm, Delete.
        menu.getItems().add(1, itemsItem);
        menu.getItems().add(2, viewReceiptItem);
        menu.getItems().add(3, printItem);
        menu.getItems().add(4, sendItem);
        menu.getItems().add(5, sendMessageItem);
        menu.getItems().add(6, returnItem);
        
        return menu;
    }

    /**
     * Builds the nine columns, each computing its text from the row's Sale. It then adds the
     * header stylesheet, the right-click row factory and the selection listener that keeps the
     * toolbar in step.
     */
    private void buildTable() {
        TableColumn<Sale, String> numberCol = new TableColumn<>("Sale #");
        numberCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSaleNumber()));
        numberCol.setPrefWidth(100);
        // Each plain column goes through applyCancelledColor with a fixed dark colour, so only
        // voided rows change colour in these columns.
        applyCancelledColor(numberCol, s -> Color.web("#1E2B3C"));

        TableColumn<Sale, String> dateCol = new TableColumn<>("Date");
        // The sale date must be non-null; it is formatted with DATE_FORMAT each time the cell
        // value is requested.
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSaleDate().format(DATE_FORMAT)));
        dateCol.setComparator(Comparator.comparing(s -> LocalDateTime.parse(s, DATE_FORMAT)));
        dateCol.setPrefWidth(160);
        applyCancelledColor(dateCol, s -> Color.web("#1E2B3C"));

        TableColumn<Sale, String> customerCol = new TableColumn<>("Customer");
        customerCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getCustomer() != null ? c.getValue().getCustomer().getName() : "Walk-in"));
        customerCol.setPrefWidth(160);
        applyCancelledColor(customerCol, s -> Color.web("#1E2B3C"));

        TableColumn<Sale, String> typeCol = new TableColumn<>("Type");
        // Type and status columns show the enum constants' toString text.
        typeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSaleType().toString()));
        typeCol.setPrefWidth(80);
        applyCancelledColor(typeCol, s -> Color.web("#1E2B3C"));

        TableColumn<Sale, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getStatus().toString()));
        statusCol.setPrefWidth(100);
        applyCancelledColor(statusCol, s -> Color.web("#1E2B3C"));

        TableColumn<Sale, String> totalCol = new TableColumn<>("Total");
        totalCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getTotal())));
        totalCol.setPrefWidth(120);
        applyCancelledColor(totalCol, s -> Color.web("#1E2B3C"));

        TableColumn<Sale, String> balanceCol = new TableColumn<>("Balance Due");
        balanceCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getBalanceDue())));
        balanceCol.setPrefWidth(120);
        // A balance above zero shows red, and zero or below shows grey: 15,000 due is red, 0 is
        // grey. A voided row still shows COLOR_CANCELLED.
        applyCancelledColor(balanceCol, s -> s.getBalanceDue().compareTo(BigDecimal.ZERO) > 0
                ? Color.web("#EB5757") : Color.web("#6B7688"));

        TableColumn<Sale, String> profitCol = new TableColumn<>("Profit");
        profitCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().totalProfit())));
        profitCol.setPrefWidth(120);
        // Colour and tooltip depend on voided/draft status and on whether the profit is negative or still partial
        profitCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Cells are reused as the table scrolls, so an empty cell clears both its text and
                // its tooltip. Otherwise a tooltip from a previous row would stay attached.
                if (empty || value == null || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                    setTooltip(null);
                    return;
                }
                Sale sale = getTableRow().getItem();
                setText(value);
                // A voided sale is checked before draft status, so it always takes the cancelled
                // colour and has no tooltip.
                if (sale.isVoided()) {
                    setTextFill(Color.web(COLOR_CANCELLED));
                    setTooltip(null);
                } else if (sale.getStatus() == Sale.SaleStatus.DRAFT) {
                    setTextFill(Color.web("#6B7688"));
                    setTooltip(new Tooltip("Draft - expected margin if confirmed and paid in full. "
                            + "Nothing has been realized yet."));
                } else {
                    // For example, a totalProfit of 40,000 against an expectedProfit of 90,000
                    // gives green text and a tooltip naming UGX 90,000. Equal values clear the
                    // tooltip. A totalProfit of -10,000 gives red text with the balance due in the
                    // tooltip.
                    java.math.BigDecimal totalProfit = sale.totalProfit();
                    if (totalProfit.signum() < 0) {
                        setTextFill(Color.web("#EB5757"));
                        setTooltip(new Tooltip("Customer hasn't covered the cost of goods yet (balance due "
                                + formatMoney(sale.getBalanceDue()) + ")."));
                    } else {
                        setTextFill(Color.web("#27AE60"));
                        java.math.BigDecimal expected = sale.expectedProfit();
                        setTooltip(totalProfit.compareTo(expected) != 0
                                ? new Tooltip("Collected so far. Expected when paid in full: " + formatMoney(expected))
                                : null);
                    }
                }
            }
        });

        TableColumn<Sale, String> returnsCol = new TableColumn<>("Returns");
        returnsCol.setCellValueFactory(c -> {
            Sale sale = c.getValue();
            // saleReturnService is queried by sale id each time this cell value is computed, so
            // every row does its own lookup. A sale with returns shows a check mark.
            boolean hasReturns = saleReturnService.saleHasReturns(sale.getId());
            return new SimpleStringProperty(hasReturns ? "\u2705" : "");
        });
        returnsCol.setPrefWidth(80);
        returnsCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                } else {
                    setText(value);
                    // Centres the check mark; the style is set only on the non-empty branch.
                    setStyle("-fx-alignment: CENTER;");
                    Sale sale = getTableRow().getItem();
                    setTextFill(sale.isVoided() ? Color.web(COLOR_CANCELLED) : Color.web("#1E2B3C"));
                }
            }
        });

        // Columns appear in this order; the preferred widths set below act as starting proportions
        // under the constrained resize policy.
        tableView.getColumns().addAll(List.of(numberCol, dateCol, customerCol, typeCol, statusCol, totalCol, balanceCol, profitCol, returnsCol));
        
        // The header label colour rule is base64-encoded into a data URI so it can be added as a
        // stylesheet without a separate CSS file.
        String css = ".table-view .column-header .label { -fx-text-fill: #1E2B3C; }";
        String encoded = Base64.getEncoder().encodeToString(css.getBytes(StandardCharsets.UTF_8));
        tableView.getStylesheets().add("data:text/css;base64," + encoded);
        // The constrained policy spreads the table's width across the columns, so there is no
        // horizontal scrollbar and no extra blank column.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No sales recorded yet."));
        // Each row opens a menu built for its own sale; empty filler rows have no item and show no
        // menu.
        tableView.setRowFactory(tv -> {
            TableRow<Sale> row = new TableRow<>();
            row.setOnContextMenuRequested(e -> {
                Sale sale = row.getItem();
                if (sale != null) {
                    ContextMenu cm = buildContextMenu(sale);
                    cm.show(row, e.getScreenX(), e.getScreenY());
                }
            });
            return row;
        });
        // Any selection change, including a clear, recomputes the toolbar state.
        tableView.getSelectionModel().selectedItemProperty().addListener((obs, oldSale, newSale) -> updateButtonStates());
    }

    /**
     * Replaces the column's cell factory. Voided sales get COLOR_CANCELLED; any other sale gets
     * whatever normalColor returns. The function runs on every update, so it can depend on live
     * values such as the balance.
     */
    private void applyCancelledColor(TableColumn<Sale, String> column, Function<Sale, Color> normalColor) {
        column.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                } else {
                    setText(value);
                    Sale sale = getTableRow().getItem();
                    setTextFill(sale.isVoided() ? Color.web(COLOR_CANCELLED) : normalColor.apply(sale));
                }
            }
        });
    }

    /** Reloads the recent sales and repopulates the table. */
    public void refresh() {
        // Replaces the whole list with a new observable list of recentSales. updateButtonStates is
        // then called directly, so the toolbar matches the new rows whether or not a selection
        // event fires.
        tableView.setItems(FXCollections.observableArrayList(salesService.recentSales()));
        updateButtonStates();
    }

    /**
     * Replaces the no-op used by the draft Edit button, the draft context-menu Edit and the back
     * callback given to SalePaymentDialog.
     */
    public void setOnEditDraft(Consumer<Sale> callback) {
        this.onEditDraft = callback;
    }

    /**
     * Replaces the no-op that openEditFlow calls after it has voided a sale and refreshed the
     * table.
     */
    public void setOnEditSale(Consumer<Sale> callback) {
        this.onEditSale = callback;
    }

    /**
     * Generates the sale's PDF through receiptService, then asks it to open the file. If no viewer
     * opens, an information alert shows where the file was saved. Any exception from either step
     * ends in an error alert with its message.
     */
    private void viewReceipt(Sale sale) {
        try {
            File pdf = receiptService.generateReceipt(sale);
            boolean opened = receiptService.openFile(pdf);
            if (!opened) {
                Alert info = new Alert(Alert.AlertType.INFORMATION);
                info.setTitle("Document Saved");
                info.setHeaderText("Couldn't open a PDF viewer automatically");
                info.setContentText("The receipt was saved to:\n" + pdf.getAbsolutePath());
                info.showAndWait();
            }
        } catch (Exception e) {
            Alert error = new Alert(Alert.AlertType.ERROR);
            error.setTitle("Document Error");
            error.setHeaderText("Could not generate the document");
            error.setContentText(e.getMessage());
            error.showAndWait();
        }
    }

    /**
     * Shows the text receipt read-only in a monospaced font with wrapping off, so any column
     * alignment in the text stays intact. It is reached only from the print success alert.
     */
    private void viewTextReceipt(Sale sale) {
        String text = receiptService.getTextReceiptContent(sale);

        TextArea textArea = new TextArea(text);
        textArea.setFont(Font.font("Consolas", 13));
        textArea.setEditable(false);
        textArea.setWrapText(false);
        textArea.setPrefWidth(500);
        textArea.setPrefHeight(400);

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Text Receipt");
        dialog.getDialogPane().setContent(textArea);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.setResizable(true);
        dialog.showAndWait();
    }

    /**
     * Shows a progress alert without blocking, runs receiptService.printTextReceipt on a new
     * background thread, then closes the alert and reports the outcome. Task runs onSucceeded and
     * onFailed on the JavaFX Application Thread, which is why they can create alerts directly.
     */
    private void printTextReceipt(Sale sale) {
        Alert progressAlert = new Alert(Alert.AlertType.INFORMATION);
        progressAlert.setTitle("Printing");
        progressAlert.setHeaderText("Printing receipt...");
        progressAlert.setContentText("Please wait...");
        progressAlert.getButtonTypes().setAll(ButtonType.CANCEL);

        ProgressIndicator indicator = new ProgressIndicator();
        progressAlert.getDialogPane().setGraphic(indicator);
        // Every button maps to a null result, and none of the alert's buttons is connected to
        // printTask, so closing the alert does not stop printing.
        progressAlert.setResultConverter(button -> null);
        // show rather than showAndWait, so this method goes on to start the task while the alert
        // is visible.
        progressAlert.show();

        Task<Void> printTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                receiptService.printTextReceipt(sale);
                return null;
            }
        };

        printTask.setOnSucceeded(e -> {
            progressAlert.close();

            Alert success = new Alert(Alert.AlertType.INFORMATION);
            success.setTitle("Print Successful");
            success.setHeaderText("Receipt printed successfully.");
            success.setContentText("Click 'View Text Receipt' to see what was sent to the printer.");

            ButtonType viewButton = new ButtonType("View Text Receipt", ButtonBar.ButtonData.LEFT);
            ButtonType okButton = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);

            success.getButtonTypes().setAll(viewButton, okButton);

            // Only the View Text Receipt button opens the text; OK or closing the alert just
            // dismisses it.
            success.showAndWait().ifPresent(btn -> {
                if (btn == viewButton) {
                    viewTextReceipt(sale);
                }
            });
        });

        printTask.setOnFailed(e -> {
            progressAlert.close();
            Throwable ex = printTask.getException();
            // getException can be null, so the error message falls back to Unknown error.
            String msg = ex != null ? ex.getMessage() : "Unknown error";
            Alert error = new Alert(Alert.AlertType.ERROR, "Failed to print: " + msg);
            error.show();
        });

        // The thread starts only after both handlers are set, so neither outcome is missed.
        new Thread(printTask).start();
    }

    /**
     * Generates the PDF first. If that fails, an error alert is shown and the method returns
     * before any send dialog opens. Otherwise it opens SendMessageDialog with the PDF attached,
     * the sale's placeholders, a prefilled subject and body, and email as the preferred channel.
     */
    private void openSendDialog(Sale sale) {
        String customerName = sale.getCustomer() != null ? sale.getCustomer().getName() : "Walk-in customer";
        String customerPhone = sale.getCustomer() != null ? sale.getCustomer().getPhone() : null;
        String customerEmail = sale.getCustomer() != null ? sale.getCustomer().getEmail() : null;

        File pdf;
        try {
            pdf = receiptService.generateReceipt(sale);
        } catch (Exception ex) {
            Alert error = new Alert(Alert.AlertType.ERROR);
            error.setTitle("Document Error");
            error.setHeaderText("Could not generate the document");
            error.setContentText(ex.getMessage());
            error.showAndWait();
            return;
        }

        String docType = sale.isInvoiceGenerated() ? "Invoice" : "Receipt";

        // Map.of rejects null values, so the sale number must be non-null. formatMoney never
        // returns null, and customerName falls back for walk-ins. balanceDue and
        // outstandingBalance hold the same formatted balance.
        Map<String, String> placeholders = Map.of(
                "customerName", customerName,
                "receiptNumber", sale.getSaleNumber(),
                "total", formatMoney(sale.getTotal()),
                "amountPaid", formatMoney(sale.getAmountPaid()),
                "balanceDue", formatMoney(sale.getBalanceDue()),
                "outstandingBalance", formatMoney(sale.getBalanceDue())
        );

        String defaultSubject = docType + " " + sale.getSaleNumber();
        // For a sale with a total of 100,000 and 60,000 paid, the body lists Amount paid: UGX
        // 60,000 followed by Balance due: UGX 40,000. A fully paid sale leaves out the balance
        // line.
        String defaultBody = "Hi " + customerName + ",\n\n"
                + "Thank you for your purchase. Your " + docType.toLowerCase() + " " + sale.getSaleNumber()
                + " for " + formatMoney(sale.getTotal()) + " is attached.\n\n"
                + "Amount paid: " + formatMoney(sale.getAmountPaid())
                + (sale.getBalanceDue().signum() > 0 ? "\nBalance due: " + formatMoney(sale.getBalanceDue()) : "")
                + "\n\nThank you for your business.";

        // Email and phone are null for walk-in sales. The message is linked to the sale through
        // the SALE tag and the sale id.
        SendMessageDialog dialog = new SendMessageDialog(
                "Send " + docType + " \u2014 " + sale.getSaleNumber(),
                customerEmail,
                customerPhone,
                placeholders,
                pdf,
                "SALE", sale.getId(),
                Category.CUSTOMER,
                defaultSubject,
                defaultBody,
                SendMessageDialog.PreferredChannel.EMAIL
        );
        dialog.showAndWait();
    }

    /**
     * Differs from openSendDialog: no document is generated or attached, the placeholder key is
     * saleNumber instead of receiptNumber, the body is only a greeting, and both channels are
     * offered.
     */
    private void openSendMessageDialog(Sale sale) {
        String customerName = sale.getCustomer() != null ? sale.getCustomer().getName() : "Walk-in customer";
        String customerPhone = sale.getCustomer() != null ? sale.getCustomer().getPhone() : null;
        String customerEmail = sale.getCustomer() != null ? sale.getCustomer().getEmail() : null;

        Map<String, String> placeholders = Map.of(
                "customerName", customerName,
                "saleNumber", sale.getSaleNumber(),
                "total", formatMoney(sale.getTotal()),
                "amountPaid", formatMoney(sale.getAmountPaid()),
                "balanceDue", formatMoney(sale.getBalanceDue())
        );

        String defaultSubject = "Regarding Sale " + sale.getSaleNumber();
        String defaultBody = "Hi " + customerName + ",\n\n";

        SendMessageDialog dialog = new SendMessageDialog(
                "Send Message \u2014 " + sale.getSaleNumber(),
                customerEmail,
                customerPhone,
                placeholders,
                null,
                "SALE", sale.getId(),
                Category.CUSTOMER,
                defaultSubject,
                defaultBody,
                SendMessageDialog.PreferredChannel.BOTH
        );
        dialog.showAndWait();
    }

    private void openReturnDialog(Sale sale) {
        RecordSaleReturnDialog dialog = new RecordSaleReturnDialog(sale);
        // The table reloads only when the return dialog reports true; an empty result or false
        // leaves it unchanged.
        dialog.showAndWait().ifPresent(changed -> {
            if (changed) refresh();
        });
    }

    /**
     * After confirmation, voids the sale, refreshes, then hands the same in-memory Sale object to
     * onEditSale so the host can open a prefilled replacement. If voidSale throws, neither refresh
     * nor the callback runs and an error alert shows instead.
     */
    private void openEditFlow(Sale sale) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Editing a completed sale works by voiding \"" + sale.getSaleNumber() + "\" - "
                        + "restoring the stock sold, reversing any cash/bank entry, and clearing any balance "
                        + "it added to the customer - then opening a fresh sale pre-filled with the "
                        + "same items so you can correct and resubmit. Continue?",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Edit Sale");

        confirm.showAndWait().ifPresent(button -> {
            if (button != ButtonType.YES) return;
            try {
                // The void reason is a fixed text here, unlike openVoidFlow where the user types
                // it.
                salesService.voidSale(sale.getId(), "Edited - replaced by corrected sale");
                refresh();
                onEditSale.accept(sale);
            } catch (Exception e) {
                Alert error = new Alert(Alert.AlertType.ERROR, e.getMessage(), ButtonType.OK);
                error.setHeaderText("Could not edit this sale");
                error.showAndWait();
            }
        });
    }

    /**
     * TextInputDialog gives an empty result on Cancel, so only OK reaches voidSale. The reason is
     * passed on exactly as typed, possibly blank. Errors from voidSale show an alert and skip
     * refresh.
     */
    private void openVoidFlow(Sale sale) {
        TextInputDialog reasonDialog = new TextInputDialog();
        reasonDialog.setTitle("Void Sale");
        reasonDialog.setHeaderText("Void \"" + sale.getSaleNumber() + "\"? This restores the stock "
                + "sold, reverses any cash/bank entry, and clears any balance it added to the customer. "
                + "This cannot be undone directly - only corrected with a fresh sale.");
        reasonDialog.setContentText("Reason (optional):");

        reasonDialog.showAndWait().ifPresent(reason -> {
            try {
                salesService.voidSale(sale.getId(), reason);
                refresh();
            } catch (Exception e) {
                Alert error = new Alert(Alert.AlertType.ERROR, e.getMessage(), ButtonType.OK);
                error.setHeaderText("Could not void this sale");
                error.showAndWait();
            }
        });
    }

    private void openPaymentDialog(Sale sale) {
        // The one-argument constructor is used for paying an existing balance, as opposed to the
        // draft-confirm call in the toolbar and context menu; only a true result refreshes.
        SalePaymentDialog dialog = new SalePaymentDialog(sale);
        dialog.showAndWait().ifPresent(success -> {
            if (success) refresh();
        });
    }

    /**
     * Shared modal error alert used by both draft-delete paths.
     */
    private void showError(String header, String message) {
        Alert error = new Alert(Alert.AlertType.ERROR);
        error.setTitle("Error");
        error.setHeaderText(header);
        error.setContentText(message);
        error.showAndWait();
    }

    /**
     * A null amount becomes UGX 0. Otherwise the amount is rounded half-up to whole units and
     * grouped with the default locale's separator, so 1234567.5 becomes UGX 1,234,568 in an
     * English locale.
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
