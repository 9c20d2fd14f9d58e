/*
 * Shows the cash, bank and mobile money balances above a paged list of transactions, newest first,
 * with buttons that open the manual-entry and transfer dialogs. The constructor builds the header
 * and table, then ties the pagination's page index to loadPage, so any page change reloads the
 * table, whether the user or the code makes it. refresh rereads the three balances and brings the
 * table back to page 0. Both dialogs call refresh only when they report that something was saved.
 * loadPage asks the service for one sorted page and resets the page count from each result.
 */
package com.ixrelio.cashbank.ui;

import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public class CashBankView extends BorderPane {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");
    /**
     * Rows per page. With 45 transactions the service reports 3 pages, and the last page holds 5
     * rows.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Fetched from the Spring context while the view is being built, so the context must already
     * be running before this view is created.
     */
    private final CashBankService cashBankService = SpringContextHolder.getBean(CashBankService.class);

    private final TableView<CashBankTransaction> tableView = new TableView<>();
    /**
     * The balance labels are fields so that refresh can rewrite their text later; balanceCard only
     * styles them and places them in a card.
     */
    private final Label cashBalanceValue = new Label();
    private final Label bankBalanceValue = new Label();
    private final Label mobileMoneyBalanceValue = new Label();
    private final Pagination pagination = new Pagination();

    public CashBankView() {
        setPadding(new Insets(24));
        setTop(buildHeader());
        buildTable();
        setCenter(tableView);
        setBottom(pagination);
        BorderPane.setMargin(pagination, new Insets(16, 0, 0, 0));

        // The listener fires only when the index actually changes, so a reload of the page already
        // shown needs a direct loadPage call.
        pagination.currentPageIndexProperty().addListener((obs, oldVal, newVal) -> loadPage(newVal.intValue()));

        refresh();
        loadPage(0);
    }

    private VBox buildHeader() {
        Label title = new Label("Cash & Bank");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        // A FlowPane wraps the 220-pixel cards onto extra rows when the view is too narrow to fit
        // all three side by side.
        FlowPane balanceRow = new FlowPane();
        balanceRow.setHgap(16);
        balanceRow.setVgap(16);
        balanceRow.getChildren().addAll(
                balanceCard("Cash Balance", cashBalanceValue, Feather.DOLLAR_SIGN),
                balanceCard("Bank Balance", bankBalanceValue, Feather.CREDIT_CARD),
                balanceCard("Mobile Money Balance", mobileMoneyBalanceValue, Feather.SMARTPHONE)
        );

        Button transferButton = new Button("Transfer", new FontIcon(Feather.REPEAT));
        transferButton.setStyle(UiTheme.primaryButtonStyle());
        transferButton.setOnAction(e -> openTransferDialog());

        Button addButton = new Button("Add Transaction", new FontIcon(Feather.PLUS));
        addButton.setStyle(UiTheme.primaryButtonStyle());
        addButton.setOnAction(e -> openManualTransactionDialog());

        // An icon-only button; the tooltip is its only text label.
        Button refreshButton = new Button();
        FontIcon refreshIcon = new FontIcon(Feather.REFRESH_CW);
        refreshIcon.setIconSize(18);
        refreshButton.setGraphic(refreshIcon);
        refreshButton.setTooltip(new Tooltip("Refresh balances and transactions"));
        refreshButton.setStyle("-fx-background-color: transparent; -fx-text-fill: " + UiTheme.COLOR_ACCENT + "; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refresh());

        HBox actionRow = new HBox(12, refreshButton, transferButton, addButton);
        actionRow.setAlignment(Pos.CENTER_RIGHT);

        return new VBox(16, title, balanceRow, actionRow);
    }

    /**
     * Builds one card from a tinted icon square and a text stack. The passed value label is
     * restyled here, but its text is set only by refresh.
     */
    private VBox balanceCard(String label, Label valueLabel, Feather icon) {
        FontIcon fontIcon = new FontIcon(icon);
        fontIcon.setIconSize(20);
        fontIcon.setIconColor(Color.web(UiTheme.COLOR_ACCENT));
        StackPane iconBox = new StackPane(fontIcon);
        iconBox.setPrefSize(36, 36);
        iconBox.setStyle("-fx-background-color: " + UiTheme.COLOR_ACCENT + "22; -fx-background-radius: 8;");

        valueLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        valueLabel.setTextFill(Color.web("#1E2B3C"));

        Label captionLabel = new Label(label);
        captionLabel.setFont(Font.font("Segoe UI", 12));
        captionLabel.setTextFill(Color.web("#6B7688"));

        VBox textBox = new VBox(2, valueLabel, captionLabel);
        VBox card = new VBox(10, iconBox, textBox);
        card.setPadding(new Insets(16));
        card.setPrefWidth(220);
        card.setStyle(UiTheme.cardStyle());
        return card;
    }

    private void buildTable() {
        TableColumn<CashBankTransaction, String> dateCol = new TableColumn<>("Date");
        // Turns the date into display text; the comparator parses that text back so clicking this
        // header sorts by time.
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getTransactionDate().format(DATE_FORMAT)));
        dateCol.setComparator(Comparator.comparing(s -> LocalDateTime.parse(s, DATE_FORMAT)));
        dateCol.setPrefWidth(160);

        TableColumn<CashBankTransaction, String> accountCol = new TableColumn<>("Account");
        accountCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getAccountType().toString()));

        TableColumn<CashBankTransaction, String> sourceCol = new TableColumn<>("Source");
        sourceCol.setCellValueFactory(c -> {
            CashBankTransaction tx = c.getValue();
            // The service is asked for the source name each time a cell value is built, which
            // happens once per row as cells fill, not once per page load.
            String display = cashBankService.getSourceDisplayName(tx.getSourceType(), tx.getSourceId());
            return new SimpleStringProperty(display);
        });
        sourceCol.setPrefWidth(180);

        TableColumn<CashBankTransaction, String> descCol = new TableColumn<>("Description");
        // A null description is shown as empty text rather than the word "null".
        descCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getDescription() == null ? "" : c.getValue().getDescription()));
        descCol.setPrefWidth(240);

        TableColumn<CashBankTransaction, String> amountCol = new TableColumn<>("Amount");
        amountCol.setCellValueFactory(c -> {
            // The sign comes from the direction: IN gives "+", and any other direction gives "-".
            // For example, an IN of 1500000 is shown as "+UGX 1,500,000".
            String sign = c.getValue().getDirection() == CashBankTransaction.Direction.IN ? "+" : "-";
            return new SimpleStringProperty(sign + formatMoney(c.getValue().getAmount()));
        });
        // This cell colours the text by its leading character, and the value factory above always
        // supplies one.
        amountCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Cells are reused as rows scroll, so empty cells must clear their text, or an old
                // amount stays visible.
                if (empty || value == null) {
                    setText(null);
                } else {
                    setText(value);
                    setTextFill(value.startsWith("+") ? Color.web("#27AE60") : Color.web("#EB5757"));
                }
            }
        });

        tableView.getColumns().addAll(List.of(dateCol, accountCol, sourceCol, descCol, amountCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No cash or bank transactions yet."));
    }

    private void openManualTransactionDialog() {
        ManualTransactionDialog dialog = new ManualTransactionDialog();
        // Cancel or closing the dialog yields false, so the view refreshes only after a
        // transaction was actually recorded.
        dialog.showAndWait().ifPresent(changed -> {
            if (changed) {
                refresh();
            }
        });
    }

    private void openTransferDialog() {
        TransferDialog dialog = new TransferDialog();
        dialog.showAndWait().ifPresent(changed -> {
            if (changed) {
                refresh();
            }
        });
    }

    private void loadPage(int pageIndex) {
        // The sort is on the transactionDate property, so each page index maps to a fixed slice of
        // the newest-first order.
        Pageable pageable = PageRequest.of(
                pageIndex,
                PAGE_SIZE,
                Sort.by(Sort.Direction.DESC, "transactionDate")
        );
        Page<CashBankTransaction> page = cashBankService.getRecentTransactions(pageable);
        int totalPages = page.getTotalPages();
        pagination.setPageCount(totalPages);

        // Past the last page: move to the last valid page; the page listener loads it.
        if (pageIndex >= totalPages && totalPages > 0) {
            pagination.setCurrentPageIndex(totalPages - 1);
            return;
        }

        // When there are no transactions, totalPages is 0 and the guard above is skipped. An empty
        // list is then set, which shows the placeholder.
        tableView.setItems(FXCollections.observableArrayList(page.getContent()));
    }

    private void refresh() {
        // Each balance comes from its own service call. A null balance is shown as "UGX 0" by
        // formatMoney.
        cashBalanceValue.setText(formatMoney(cashBankService.cashBalance()));
        bankBalanceValue.setText(formatMoney(cashBankService.bankBalance()));
        mobileMoneyBalanceValue.setText(formatMoney(cashBankService.mobileMoneyBalance()));
        // Going back to page 0 reloads the table through the page listener,
        // which does not fire when page 0 is already shown.
        if (pagination.getCurrentPageIndex() == 0) {
            loadPage(0);
        } else {
            pagination.setCurrentPageIndex(0);
        }
    }

    /**
     * %,.0f groups thousands and rounds BigDecimal values half-up to whole units, so 1234567.5
     * becomes "UGX 1,234,568". The grouping character follows the default locale.
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) {
            return "UGX 0";
        }
        return "UGX " + String.format("%,.0f", amount);
    }
}
