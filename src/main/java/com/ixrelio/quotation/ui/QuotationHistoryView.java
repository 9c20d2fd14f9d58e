/*
 * Lists every quotation in a table and offers the actions each status allows: toolbar buttons act
 * on the selected row, and a right-click menu acts on the clicked row. Both paths run service
 * calls through withRefresh, which reloads the table after success and shows an error alert on
 * failure. refresh first lets the service expire overdue quotations, then reloads the rows and the
 * summary count, and re-applies the button states. Edit, revise and post-conversion handling are
 * handed to callbacks set by the owner; PDF export, sending and conversion open their own dialogs.
 */
package com.ixrelio.quotation.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.messaging.Category;
import com.ixrelio.messaging.ui.SendMessageDialog;
import com.ixrelio.quotation.Quotation;
import com.ixrelio.quotation.QuotationPdfService;
import com.ixrelio.quotation.QuotationService;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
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

public class QuotationHistoryView extends BorderPane {

    /**
     * Formats the Date and Valid Until cells as a two-digit day, abbreviated month name and
     * four-digit year.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy");

    /**
     * Both services are fetched from the Spring context while the fields initialise, so that
     * context must be ready before this view is constructed.
     */
    private final QuotationService quotationService = SpringContextHolder.getBean(QuotationService.class);
    private final QuotationPdfService quotationPdfService = SpringContextHolder.getBean(QuotationPdfService.class);

    private final TableView<Quotation> tableView = new TableView<>();
    private final Label summaryLabel = new Label();
    private final HBox toolbar = new HBox(6);

    /**
     * Each button starts disabled from createToolButton and stays so until a row is selected and
     * updateToolbarForSelection enables it.
     */
    private final Button pdfButton = createToolButton("PDF", Feather.DOWNLOAD);
    private final Button sendButton = createToolButton("Send", Feather.SEND);
    private final Button editButton = createToolButton("Edit", Feather.EDIT_2);
    private final Button markSentButton = createToolButton("Mark Sent", Feather.CHECK);
    private final Button followUpButton = createToolButton("Follow-up", Feather.PHONE);
    private final Button acceptButton = createToolButton("Accept", Feather.CHECK_CIRCLE);
    private final Button rejectButton = createToolButton("Reject", Feather.X_CIRCLE);
    private final Button reviseButton = createToolButton("Revise", Feather.REFRESH_CW);
    private final Button convertButton = createToolButton("Convert to Sale", Feather.SHOPPING_CART);
    private final Button cancelButton = createToolButton("Cancel", Feather.X);

    /**
     * The callbacks default to no-ops so that Edit, Revise or a conversion does nothing, rather
     * than failing, until the owner sets a callback.
     */
    private Consumer<Quotation> onEditDraft = q -> {};
    private Consumer<Quotation> onRevise = q -> {};
    private Consumer<Void> onConverted = v -> {};

    public QuotationHistoryView() {
        setPadding(new Insets(24));

        Label title = new Label("Quotations");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        summaryLabel.setFont(Font.font("Segoe UI", 12));
        summaryLabel.setTextFill(Color.web("#6B7688"));

        // The toolbar and table must be built before refresh runs, because refresh fills the table
        // and sets the button states.
        buildToolbar();
        buildTable();

        VBox topBox = new VBox(6, title, summaryLabel);
        VBox.setMargin(toolbar, new Insets(8, 0, 0, 0));

        VBox topSection = new VBox(10, topBox, toolbar);
        setTop(topSection);
        setCenter(tableView);
        BorderPane.setMargin(tableView, new Insets(16, 0, 0, 0));

        // Buttons stay disabled until a selection exists; refresh then loads the data and
        // re-evaluates the toolbar against the (empty) selection.
        setButtonsEnabled(false);
        refresh();
    }

    /**
     * Callback invoked when the user chooses to edit a DRAFT quotation.
     */
    public void setOnEditDraft(Consumer<Quotation> callback) {
        this.onEditDraft = callback;
    }

    /**
     * Callback invoked when the user chooses "Revise" on a SENT/ACCEPTED/
     * REJECTED/EXPIRED quotation.
     */
    public void setOnRevise(Consumer<Quotation> callback) {
        this.onRevise = callback;
    }

    /**
     * Callback invoked after a quotation is converted to a Sale.
     */
    public void setOnConverted(Runnable callback) {
        // Adapts the Runnable to the Consumer<Void> field; convert calls it with null as the
        // argument, which this wrapper ignores.
        this.onConverted = v -> callback.run();
    }

    /**
     * Runs during field initialisation, so it must not read other instance fields; it only builds
     * and styles a disabled button.
     */
    private Button createToolButton(String text, Feather icon) {
        Button btn = new Button(text, new FontIcon(icon));
        btn.setStyle(UiTheme.secondaryButtonStyle() + " -fx-font-size: 12px; -fx-padding: 6 12 6 12;");
        btn.setDisable(true);
        return btn;
    }

    private void buildToolbar() {
        // Every handler reads the selection at click time, and updateToolbarForSelection disables
        // all buttons when nothing is selected, so getSelected is non-null here.
        pdfButton.setOnAction(e -> withRefresh(() -> exportPdf(getSelected())));
        sendButton.setOnAction(e -> withRefresh(() -> openSendDialog(getSelected())));
        editButton.setOnAction(e -> withRefresh(() -> onEditDraft.accept(getSelected())));
        markSentButton.setOnAction(e -> withRefresh(() -> quotationService.markSent(getSelected().getId())));
        followUpButton.setOnAction(e -> withRefresh(() -> quotationService.recordFollowUp(getSelected().getId())));
        acceptButton.setOnAction(e -> withRefresh(() -> quotationService.markAccepted(getSelected().getId())));
        rejectButton.setOnAction(e -> withRefresh(() -> quotationService.markRejected(getSelected().getId())));
        reviseButton.setOnAction(e -> withRefresh(() -> onRevise.accept(getSelected())));
        convertButton.setOnAction(e -> withRefresh(() -> convert(getSelected())));
        cancelButton.setOnAction(e -> withRefresh(() -> quotationService.cancel(getSelected().getId())));

        // Overrides the shared secondary style so Convert to Sale stands out as the primary
        // action.
        convertButton.setStyle(UiTheme.primaryButtonStyle() + " -fx-font-size: 12px; -fx-padding: 6 12 6 12;");

        // The growing spacer at the end keeps the buttons packed to the left.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        toolbar.getChildren().addAll(pdfButton, sendButton, editButton, markSentButton,
                followUpButton, acceptButton, rejectButton, reviseButton, convertButton, cancelButton, spacer);
        toolbar.setAlignment(Pos.CENTER_LEFT);
    }

    private Quotation getSelected() {
        return tableView.getSelectionModel().getSelectedItem();
    }

    private void setButtonsEnabled(boolean enabled) {
        pdfButton.setDisable(!enabled);
        sendButton.setDisable(!enabled);
        editButton.setDisable(!enabled);
        markSentButton.setDisable(!enabled);
        followUpButton.setDisable(!enabled);
        acceptButton.setDisable(!enabled);
        rejectButton.setDisable(!enabled);
        reviseButton.setDisable(!enabled);
        convertButton.setDisable(!enabled);
        cancelButton.setDisable(!enabled);
    }

    /**
     * Enables everything first, then each status case sets every button except PDF explicitly, so
     * PDF is available for any selected row. For example, SENT leaves Follow-up, Accept, Reject,
     * Revise, Cancel, Send and PDF enabled, and disables Edit, Mark Sent and Convert. This mirrors
     * the items buildContextMenu offers for the same status.
     */
    private void updateToolbarForSelection() {
        Quotation q = getSelected();
        if (q == null) {
            setButtonsEnabled(false);
            return;
        }
        setButtonsEnabled(true);

        switch (q.getStatus()) {
            case DRAFT:
                editButton.setDisable(false);
                markSentButton.setDisable(false);
                cancelButton.setDisable(false);
                sendButton.setDisable(true);
                followUpButton.setDisable(true);
                acceptButton.setDisable(true);
                rejectButton.setDisable(true);
                reviseButton.setDisable(true);
                convertButton.setDisable(true);
                sendButton.setDisable(false);
                break;
            case SENT:
                followUpButton.setDisable(false);
                acceptButton.setDisable(false);
                rejectButton.setDisable(false);
                reviseButton.setDisable(false);
                editButton.setDisable(true);
                markSentButton.setDisable(true);
                cancelButton.setDisable(false);
                convertButton.setDisable(true);
                sendButton.setDisable(false);
                break;
            case ACCEPTED:
                convertButton.setDisable(false);
                reviseButton.setDisable(false);
                editButton.setDisable(true);
                markSentButton.setDisable(true);
                followUpButton.setDisable(true);
                acceptButton.setDisable(true);
                rejectButton.setDisable(true);
                cancelButton.setDisable(false);
                sendButton.setDisable(false);
                break;
            case REJECTED:
            case EXPIRED:
                reviseButton.setDisable(false);
                editButton.setDisable(true);
                markSentButton.setDisable(true);
                followUpButton.setDisable(true);
                acceptButton.setDisable(true);
                rejectButton.setDisable(true);
                convertButton.setDisable(true);
                cancelButton.setDisable(true);
                sendButton.setDisable(false);
                break;
            case CONVERTED:
            case CANCELLED:
                editButton.setDisable(true);
                markSentButton.setDisable(true);
                followUpButton.setDisable(true);
                acceptButton.setDisable(true);
                rejectButton.setDisable(true);
                reviseButton.setDisable(true);
                convertButton.setDisable(true);
                cancelButton.setDisable(true);
                sendButton.setDisable(false);
                break;
        }
    }

    private void buildTable() {
        TableColumn<Quotation, String> numberCol = new TableColumn<>("Quotation #");
        numberCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getQuotationNumber()));
        numberCol.setPrefWidth(130);

        TableColumn<Quotation, String> customerCol = new TableColumn<>("Customer");
        // The customer is dereferenced directly, so every quotation must have a customer or this
        // cell factory throws.
        customerCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getCustomer().getName()));
        customerCol.setPrefWidth(160);

        TableColumn<Quotation, String> dateCol = new TableColumn<>("Date");
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getQuotationDate().format(DATE_FORMAT)));
        dateCol.setComparator(Comparator.comparing(s -> LocalDate.parse(s, DATE_FORMAT)));

        TableColumn<Quotation, String> expiryCol = new TableColumn<>("Valid Until");
        expiryCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getExpiryDate().format(DATE_FORMAT)));
        expiryCol.setComparator(Comparator.comparing(s -> LocalDate.parse(s, DATE_FORMAT)));
        // The cell value is only the formatted text, so the cell reads the row's Quotation to
        // decide the colour: red when isExpired, the normal text colour otherwise.
        expiryCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Empty or recycled cells may have no row or row item; clearing the text prevents
                // stale dates from showing.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setText(null);
                } else {
                    setText(value);
                    Quotation q = getTableRow().getItem();
                    setTextFill(q.isExpired() ? Color.web("#EB5757") : Color.web("#1E2B3C"));
                }
            }
        });

        TableColumn<Quotation, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getStatus().toString()));
        statusCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String status, boolean empty) {
                super.updateItem(status, empty);
                if (empty || status == null) {
                    setText(null);
                } else {
                    setText(status);
                    // valueOf maps the displayed text back to the constant, so this relies on
                    // Status.toString returning the constant name.
                    setTextFill(statusColor(Quotation.Status.valueOf(status)));
                }
            }
        });

        TableColumn<Quotation, String> totalCol = new TableColumn<>("Total");
        totalCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getTotal())));

        TableColumn<Quotation, String> versionCol = new TableColumn<>("Ver.");
        versionCol.setCellValueFactory(c -> new SimpleStringProperty("v" + c.getValue().getVersion()));
        versionCol.setPrefWidth(50);

        tableView.getColumns().addAll(List.of(numberCol, customerCol, dateCol, expiryCol, statusCol, totalCol, versionCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No quotations yet — create one from the New Quotation tab."));

        // Any selection change, including clearing it, re-evaluates which toolbar buttons are
        // enabled.
        tableView.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> updateToolbarForSelection());

        // Right-click context menu on rows
        tableView.setRowFactory(tv -> {
            TableRow<Quotation> row = new TableRow<>();
            row.setOnContextMenuRequested(e -> {
                Quotation q = row.getItem();
                // Empty filler rows have no item; no menu is shown for them.
                if (q == null) return;
                ContextMenu cm = buildContextMenu(q);
                cm.show(row, e.getScreenX(), e.getScreenY());
            });
            return row;
        });
    }

    /**
     * PDF and Send are always offered; the status switch adds the rest. CONVERTED and CANCELLED
     * match no case, so their menu has only PDF and Send. Here Edit and Revise call the callbacks
     * directly rather than through withRefresh.
     */
    private ContextMenu buildContextMenu(Quotation q) {
        ContextMenu menu = new ContextMenu();

        addMenuItem(menu, "PDF", Feather.DOWNLOAD, e -> exportPdf(q));
        addMenuItem(menu, "Send", Feather.SEND, e -> openSendDialog(q));

        switch (q.getStatus()) {
            case DRAFT:
                addMenuItem(menu, "Edit", Feather.EDIT_2, e -> onEditDraft.accept(q));
                addMenuItem(menu, "Mark Sent", Feather.CHECK, e -> withRefresh(() -> quotationService.markSent(q.getId())));
                addMenuItem(menu, "Cancel", Feather.X, e -> withRefresh(() -> quotationService.cancel(q.getId())));
                break;
            case SENT:
                addMenuItem(menu, "Follow-up", Feather.PHONE, e -> withRefresh(() -> quotationService.recordFollowUp(q.getId())));
                addMenuItem(menu, "Accept", Feather.CHECK_CIRCLE, e -> withRefresh(() -> quotationService.markAccepted(q.getId())));
                addMenuItem(menu, "Reject", Feather.X_CIRCLE, e -> withRefresh(() -> quotationService.markRejected(q.getId())));
                addMenuItem(menu, "Revise", Feather.REFRESH_CW, e -> onRevise.accept(q));
                addMenuItem(menu, "Cancel", Feather.X, e -> withRefresh(() -> quotationService.cancel(q.getId())));
                break;
            case ACCEPTED:
                addMenuItem(menu, "Convert to Sale", Feather.SHOPPING_CART, e -> convert(q));
                addMenuItem(menu, "Revise", Feather.REFRESH_CW, e -> onRevise.accept(q));
                addMenuItem(menu, "Cancel", Feather.X, e -> withRefresh(() -> quotationService.cancel(q.getId())));
                break;
            case REJECTED:
            case EXPIRED:
                addMenuItem(menu, "Revise", Feather.REFRESH_CW, e -> onRevise.accept(q));
                break;
        }

        return menu;
    }

    private void addMenuItem(ContextMenu menu, String label, Feather icon, EventHandler<ActionEvent> handler) {
        MenuItem item = new MenuItem(label, new FontIcon(icon));
        item.setOnAction(handler);
        menu.getItems().add(item);
    }

    /**
     * Catches any exception from the action or from the reload and shows its message, so a
     * rejected status change leaves the table as it was. The reload runs only when the action
     * completes.
     */
    private void withRefresh(Runnable action) {
        try {
            action.run();
            refresh();
        } catch (Exception e) {
            showError("Action failed", e.getMessage());
        }
    }

    /**
     * Only a present result (a created sale) triggers the confirmation, the reload and the owner's
     * callback; closing the dialog without a result does nothing.
     */
    private void convert(Quotation q) {
        ConvertToSaleDialog dialog = new ConvertToSaleDialog(q);
        dialog.showAndWait().ifPresent(sale -> {
            Alert confirmation = new Alert(Alert.AlertType.INFORMATION);
            confirmation.setTitle("Converted to Sale");
            confirmation.setHeaderText("Sale " + sale.getSaleNumber() + " created from " + q.getQuotationNumber());
            confirmation.setContentText("Total: " + formatMoney(sale.getTotal())
                    + "\nBalance due: " + formatMoney(sale.getBalanceDue()));
            confirmation.showAndWait();

            // Reloads before notifying the owner, so the converted quotation already shows its new
            // status when the callback runs.
            refresh();
            onConverted.accept(null);
        });
    }

    /**
     * Generates the PDF, then tries to open it. When openFile reports false, the saved path is
     * shown instead; any exception from either step becomes an error alert.
     */
    private void exportPdf(Quotation q) {
        try {
            File pdf = quotationPdfService.generateQuotationPdf(q);
            boolean opened = quotationPdfService.openFile(pdf);
            if (!opened) {
                Alert info = new Alert(Alert.AlertType.INFORMATION);
                info.setTitle("Quotation Saved");
                info.setHeaderText("Couldn't open a PDF viewer automatically");
                info.setContentText("The quotation was saved to:\n" + pdf.getAbsolutePath());
                info.showAndWait();
            }
        } catch (Exception e) {
            showError("Could not generate the quotation PDF", e.getMessage());
        }
    }

    /**
     * The PDF must be generated before the dialog opens, because it is passed in as the
     * attachment; on failure an error is shown and no dialog appears.
     */
    private void openSendDialog(Quotation q) {
        File pdf;
        try {
            pdf = quotationPdfService.generateQuotationPdf(q);
        } catch (Exception ex) {
            showError("Could not generate the quotation PDF", ex.getMessage());
            return;
        }

        // Map.of rejects null values, so a missing customer name, number, total or expiry date
        // throws here. The expiry date uses LocalDate's ISO text, not DATE_FORMAT.
        Map<String, String> placeholders = Map.of(
                "customerName", q.getCustomer().getName(),
                "quotationNumber", q.getQuotationNumber(),
                "total", formatMoney(q.getTotal()),
                "expiryDate", q.getExpiryDate().toString()
        );

        String defaultSubject = "Quotation " + q.getQuotationNumber();
        String defaultBody = "Hi " + q.getCustomer().getName() + ",\n\n"
                + "Please find attached quotation " + q.getQuotationNumber()
                + " for " + formatMoney(q.getTotal())
                + ", valid until " + q.getExpiryDate() + ".\n\n"
                + "Let us know if you have any questions.";

        // Passes the customer's email and phone, the placeholders, the PDF, the "QUOTATION" label
        // with the quotation id, and a default subject and body, with email as the preferred
        // channel.
        SendMessageDialog dialog = new SendMessageDialog(
                "Send Quotation — " + q.getQuotationNumber(),
                q.getCustomer().getEmail(), q.getCustomer().getPhone(),
                placeholders, pdf,
                "QUOTATION", q.getId(), Category.CUSTOMER,
                defaultSubject, defaultBody, SendMessageDialog.PreferredChannel.EMAIL
        );
        dialog.showAndWait();
    }

    /**
     * Shown modally, so the calling handler waits until the user dismisses it; message may be null
     * when the exception has none.
     */
    private void showError(String header, String message) {
        Alert error = new Alert(Alert.AlertType.ERROR);
        error.setTitle("Error");
        error.setHeaderText(header);
        error.setContentText(message);
        error.showAndWait();
    }

    /**
     * The switch expression covers every Status constant, so adding a status without a colour here
     * stops compilation.
     */
    private Color statusColor(Quotation.Status status) {
        return switch (status) {
            case DRAFT -> Color.web("#6B7688");
            case SENT -> Color.web(UiTheme.COLOR_ACCENT);
            case ACCEPTED, CONVERTED -> Color.web("#27AE60");
            case REJECTED, CANCELLED -> Color.web("#EB5757");
            case EXPIRED -> Color.web("#E2A03F");
        };
    }

    public void refresh() {
        // Expiring overdue quotations before loading means the statuses, colours and open count
        // reflect expiry at display time.
        quotationService.expireOverdue();
        List<Quotation> all = quotationService.findAll();
        tableView.setItems(FXCollections.observableArrayList(all));

        // Open means DRAFT, SENT or ACCEPTED. For example, 2 drafts, 1 sent, 1 accepted and 1
        // cancelled give "5 quotations · 4 open".
        long openCount = all.stream().filter(q -> q.getStatus() == Quotation.Status.DRAFT
                || q.getStatus() == Quotation.Status.SENT
                || q.getStatus() == Quotation.Status.ACCEPTED).count();
        summaryLabel.setText(all.size() + " quotations  ·  " + openCount + " open");

        // Called explicitly so the buttons match whatever selection remains after the item list is
        // replaced.
        updateToolbarForSelection();
    }

    /**
     * Rounds to whole units with grouping separators from the default locale: 1234567.5 becomes
     * "UGX 1,234,568", and null shows as "UGX 0".
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
