/*
 * Shows loans one page at a time in a table, loading each page from LoanService through the
 * Pagination page factory and filling the header summary from totals over all loans rather than
 * from the page. Selecting a row enables three header buttons, and each row offers the same
 * actions through double-click and a right-click menu. Every action opens a modal dialog and then
 * reloads through refresh. refresh calls createPage directly with the current index, so navigation
 * and reloads after dialogs share one query, page-count update and summary path.
 */
package com.ixrelio.loan.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.loan.Loan;
import com.ixrelio.loan.LoanService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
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
import org.springframework.data.domain.Page;

/**
 * Main Loans view — a paginated table of bank loans with a status column,
 * per-row actions (edit, pay, history) and outstanding totals.
 */
public class LoanView extends BorderPane {

    /**
     * Next Due dates use a two-digit day, a short month name and a four-digit year.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy");
    /**
     * Rows per query: with 45 loans the service reports 3 pages, which Pagination is then told to
     * show.
     */
    private static final int PAGE_SIZE = 20;

    /**
     * Looked up once when the view is constructed, so the Spring context must already be available
     * at that point.
     */
    private final LoanService loanService = SpringContextHolder.getBean(LoanService.class);
    private final TableView<Loan> tableView = new TableView<>();
    private final Label summaryLabel = new Label();
    private final Pagination pagination = new Pagination();
    /**
     * The action buttons are fields because the selection listener in buildHeader enables and
     * disables them.
     */
    private final Button editButton = new Button("Edit", new FontIcon(Feather.EDIT));
    private final Button payButton = new Button("Pay", new FontIcon(Feather.DOLLAR_SIGN));
    private final Button historyButton = new Button("History", new FontIcon(Feather.CLOCK));

    public LoanView() {
        setTop(buildHeader());
        buildTable();
        VBox centerBox = new VBox(tableView, pagination);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        centerBox.setPadding(new Insets(0, 24, 16, 24));
        setCenter(centerBox);

        // The factory always returns the same tableView, so later reloads that refill it in place
        // change what the current page shows.
        pagination.setPageFactory(this::createPage);
        // At most eight page-number buttons are visible at once; more pages are reached by
        // scrolling the indicator.
        pagination.setMaxPageIndicatorCount(8);
        // Loads the first page and the summary; the current page index starts at 0.
        refresh(); // initial page load
    }

    private javafx.scene.layout.VBox buildHeader() {
        Label title = new Label("Loans");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        summaryLabel.setFont(Font.font("Segoe UI", 12));
        summaryLabel.setTextFill(Color.web("#6B7688"));

        // Configure action buttons
        editButton.setStyle(UiTheme.secondaryButtonStyle());
        payButton.setStyle(UiTheme.primaryButtonStyle());
        historyButton.setStyle(UiTheme.secondaryButtonStyle());

        // Nothing is selected yet, so the buttons start disabled until the listener below reacts
        // to a selection.
        editButton.setDisable(true);
        payButton.setDisable(true);
        historyButton.setDisable(true);

        editButton.setOnAction(e -> {
            Loan selected = tableView.getSelectionModel().getSelectedItem();
            if (selected != null)
                openEditForm(selected);
        });

        payButton.setOnAction(e -> {
            Loan selected = tableView.getSelectionModel().getSelectedItem();
            // Payments are only allowed on active loans, matching the disabled state set by the
            // selection listener.
            if (selected != null && selected.isActive()) {
                RecordLoanPaymentDialog dialog = new RecordLoanPaymentDialog(selected);
                // The dialog yields true only after a payment was saved, so Cancel or a failed
                // attempt skips the reload.
                dialog.showAndWait().ifPresent(changed -> {
                    if (changed)
                        refresh();
                });
            }
        });

        historyButton.setOnAction(e -> {
            Loan selected = tableView.getSelectionModel().getSelectedItem();
            if (selected != null) {
                new LoanPaymentHistoryDialog(selected).showAndWait();
                // The history dialog's result is ignored and the page is always reloaded after it
                // closes.
                refresh();
            }
        });

        // Update button state based on selection
        tableView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            // newVal is null whenever the selection is cleared.
            boolean hasSelection = newVal != null;
            editButton.setDisable(!hasSelection);
            historyButton.setDisable(!hasSelection);
            // The short-circuit keeps isActive from being called on a null selection.
            payButton.setDisable(!hasSelection || !newVal.isActive());
        });

        // The spacer takes the remaining width so the action buttons stay packed to the left.
        Region actionSpacer = new Region();
        HBox.setHgrow(actionSpacer, Priority.ALWAYS);

        HBox actionBar = new HBox(8, editButton, payButton, historyButton, actionSpacer);
        actionBar.setPadding(new Insets(4, 0, 0, 0));
        actionBar.setAlignment(Pos.CENTER_LEFT);

        Button addButton = new Button("Add Loan", new FontIcon(Feather.CREDIT_CARD));
        addButton.setStyle(UiTheme.primaryButtonStyle());
        addButton.setOnAction(e -> openAddForm());

        // Growing spacer on the left pushes the Add Loan button to the right edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(spacer, addButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        VBox header = new VBox(6, title, summaryLabel, actionBar, toolbar);
        VBox.setMargin(toolbar, new Insets(8, 0, 0, 0));
        header.setPadding(new Insets(24, 24, 20, 24));
        return header;
    }

    /**
     * Suppresses the unchecked generic-array warning raised by passing TableColumn<Loan, String>
     * arguments to List.of.
     */
    @SuppressWarnings("unchecked")
    private void buildTable() {
        TableColumn<Loan, String> numberCol = new TableColumn<>("Loan #");
        // Cell values are one-off string snapshots, not bound to the Loan, so edits only appear
        // after the items are reloaded.
        numberCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getLoanNumber()));
        numberCol.setPrefWidth(130);

        TableColumn<Loan, String> bankCol = new TableColumn<>("Bank");
        bankCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getBankName()));
        bankCol.setPrefWidth(150);

        TableColumn<Loan, String> principalCol = new TableColumn<>("Principal");
        principalCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getPrincipalAmount())));

        TableColumn<Loan, String> disbursementCol = new TableColumn<>("Disbursed to");
        // Loans without a disbursement account show "-".
        disbursementCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getDisbursementAccount() != null
                        ? c.getValue().getDisbursementAccount().toString()
                        : "-"));
        disbursementCol.setPrefWidth(100);

        TableColumn<Loan, String> outstandingCol = new TableColumn<>("Outstanding");
        outstandingCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getOutstandingBalance())));
        outstandingCol.setPrefWidth(90);

        TableColumn<Loan, String> installmentCol = new TableColumn<>("Installment");
        // An installment of 250000 shows as "UGX 250,000 / " followed by the frequency's toString.
        installmentCol.setCellValueFactory(c -> new SimpleStringProperty(
                formatMoney(c.getValue().getInstallmentAmount())
                        + " / " + c.getValue().getPaymentFrequency()));

        TableColumn<Loan, String> nextDueCol = new TableColumn<>("Next Due");
        // The due date is shown only for active loans; any other status, or no date, shows "-".
        nextDueCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getNextDueDate() != null && c.getValue().isActive()
                        ? c.getValue().getNextDueDate().format(DATE_FORMAT)
                        : "-"));
        nextDueCol.setComparator(Comparator.comparing(s -> s.equals("-") ? LocalDate.MAX : LocalDate.parse(s, DATE_FORMAT)));

        TableColumn<Loan, String> statusCol = new TableColumn<>("Status");
        // The cell factory below turns this text back into the enum with valueOf, so
        // getStatus().toString() must produce the constant's name.
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getStatus().toString()));
        statusCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String status, boolean empty) {
                super.updateItem(status, empty);
                // Cells are reused, so an emptied cell must drop its previous text.
                if (empty || status == null) {
                    setText(null);
                    return;
                }
                setText(status);
                // This switch expression has no default, so adding a LoanStatus constant fails
                // compilation until a colour case is added here.
                Color color = switch (Loan.LoanStatus.valueOf(status)) {
                    case ACTIVE    -> Color.web(UiTheme.COLOR_ACCENT);
                    case PAID_OFF  -> Color.web("#27AE60");
                    case DEFAULTED -> Color.web("#EB5757");
                    case CLOSED    -> Color.web("#6B7688");
                };
                setTextFill(color);
            }
        });

        tableView.getColumns().addAll(List.of(
                numberCol, bankCol, principalCol, disbursementCol, outstandingCol,
                installmentCol, nextDueCol, statusCol));
        // Columns are scaled to fill the table width, with the preferred widths as starting
        // points.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No loans recorded yet — click \"Add Loan\" to create one."));

        // Double-click row to edit
        tableView.setRowFactory(tv -> {
            TableRow<Loan> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // Double-clicks on the empty filler rows below the data are ignored.
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    openEditForm(row.getItem());
                }
            });

            // Right-click context menu for rows
            ContextMenu contextMenu = new ContextMenu();
            MenuItem editItem = new MenuItem("Edit", new FontIcon(Feather.EDIT));
            editItem.setOnAction(e -> {
                Loan loan = row.getItem();
                if (loan != null)
                    openEditForm(loan);
            });

            MenuItem payItem = new MenuItem("Pay", new FontIcon(Feather.DOLLAR_SIGN));
            payItem.setOnAction(e -> {
                Loan loan = row.getItem();
                if (loan != null && loan.isActive()) {
                    RecordLoanPaymentDialog dialog = new RecordLoanPaymentDialog(loan);
                    dialog.showAndWait().ifPresent(changed -> {
                        if (changed)
                            refresh();
                    });
                }
            });

            MenuItem historyItem = new MenuItem("History", new FontIcon(Feather.CLOCK));
            historyItem.setOnAction(e -> {
                Loan loan = row.getItem();
                if (loan != null) {
                    new LoanPaymentHistoryDialog(loan).showAndWait();
                    refresh();
                }
            });

            // The menu is rebuilt whenever the row is given a different loan; Pay is disabled
            // according to that loan's status at the moment it is assigned.
            row.itemProperty().addListener((obs, old, loan) -> {
                contextMenu.getItems().clear();
                if (loan != null) {
                    contextMenu.getItems().addAll(editItem, payItem, historyItem);
                    payItem.setDisable(!loan.isActive());
                }
            });
            // Empty rows get no context menu at all, so right-clicking below the data does
            // nothing.
            row.contextMenuProperty().bind(
                    Bindings.when(row.emptyProperty())
                            .then((ContextMenu) null)
                            .otherwise(contextMenu));
            return row;
        });
    }

    // -------------------------------------------------------------------------
    // Data operations
    // -------------------------------------------------------------------------

    /**
     * Pagination page factory — called by JavaFX Pagination when the user
     * navigates to a new page.  Returns the table as the page content.
     */
    private Node createPage(int pageIndex) {
        // One service query per page; the index is zero-based, as Pagination supplies it.
        Page<Loan> page = loanService.findAllPage(pageIndex, PAGE_SIZE);

        // Clamp page index when data shrinks (e.g. last item on last page was deleted)
        int totalPages = page.getTotalPages();
        // Example: with 4 pages and index 3 showing, deleting the last item leaves 3 pages, so 3
        // >= 3 and the index is moved to 2.
        if (totalPages > 0) {
            pagination.setPageCount(totalPages);
            if (pageIndex >= totalPages) {
                // Deferred so the index is not changed while Pagination is still inside this
                // factory call; the change then calls createPage again with index 2, which loads
                // that page.
                Platform.runLater(() -> pagination.setCurrentPageIndex(totalPages - 1));
                return tableView;
            }
        } else {
            // With no loans, one page is kept so Pagination still has something to show, and the
            // empty list below brings up the placeholder.
            pagination.setPageCount(1);
        }

        List<Loan> loans = page.getContent();
        // Each load replaces the whole list with a fresh one holding only this page.
        tableView.setItems(FXCollections.observableArrayList(loans));

        // Summary from aggregates (not from page data)
        BigDecimal totalOutstanding = loanService.totalOutstandingBalance();
        long activeCount = loanService.countActiveLoans();
        summaryLabel.setText(activeCount + " active loan(s)  ·  "
                + formatMoney(totalOutstanding) + " total outstanding");

        return tableView;
    }

    private void refresh() {
        int currentPage = pagination.getCurrentPageIndex();
        // Guards against a negative index before querying.
        if (currentPage < 0) currentPage = 0;
        // The returned node is ignored because tableView is already the page content and has just
        // been refilled.
        createPage(currentPage);
    }

    private void openAddForm() {
        LoanFormDialog dialog = new LoanFormDialog();
        dialog.showAndWait().ifPresent(saved -> {
            // Navigate to first page so the new item is visible
            pagination.setCurrentPageIndex(0);
            refresh();
        });
    }

    private void openEditForm(Loan loan) {
        LoanFormDialog dialog = new LoanFormDialog(loan);
        // Reloads whenever the dialog yields any result; no reload happens when it returns empty.
        dialog.showAndWait().ifPresent(saved -> refresh());
    }

    /**
     * Formats rounding to whole units with grouping from the default locale: null gives "UGX 0",
     * and 1234567.5 gives "UGX 1,234,568" with comma grouping because BigDecimal formatting rounds
     * half up.
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null)
            return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
