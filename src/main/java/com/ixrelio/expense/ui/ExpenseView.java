/*
 * Shows expenses in a table filtered by category text, with a summary line giving the row count
 * and this month's spending. Every change to the data or to the search text goes through refresh,
 * which reloads from ExpenseService and replaces the table's items instead of patching rows.
 * Adding and editing go through ExpenseFormDialog, and deletion happens from a per-row button
 * after a confirmation.
 */
package com.ixrelio.expense.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.expense.Expense;
import com.ixrelio.expense.ExpenseService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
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
 * Main expense screen: header with "Add Expense", a searchable table of expenses,
 * and a Delete action column. Double-clicking a row opens the edit dialog.
 */
public class ExpenseView extends BorderPane {

    /**
     * Day, short month name and year; the month name follows the default locale.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy");

    private final ExpenseService expenseService = SpringContextHolder.getBean(ExpenseService.class);

    private final TableView<Expense> tableView = new TableView<>();
    private final TextField searchField = new TextField();
    /**
     * Filled by refresh each time the list reloads.
     */
    private final Label summaryLabel = new Label();

    public ExpenseView() {
        setPadding(new Insets(24));

        setTop(buildHeader());

        buildTable();
        setCenter(tableView);
        BorderPane.setMargin(tableView, new Insets(16, 0, 0, 0));

        // The initial load happens after the table and search field are built, because refresh
        // reads both.
        refresh();
    }

    private VBox buildHeader() {
        Label title = new Label("Expenses");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        summaryLabel.setFont(Font.font("Segoe UI", 12));
        summaryLabel.setTextFill(Color.web("#6B7688"));

        searchField.setPromptText("Search by category...");
        searchField.setPrefWidth(260);
        // Refreshes on every keystroke, so each character typed triggers a fresh query.
        searchField.textProperty().addListener((obs, old, val) -> refresh());

        Button addButton = new Button("Add Expense", new FontIcon(Feather.PLUS));
        addButton.setStyle(UiTheme.primaryButtonStyle());
        addButton.setOnAction(e -> openForm(null));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox toolbar = new HBox(10, searchField, spacer, addButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        VBox header = new VBox(6, title, summaryLabel, toolbar);
        VBox.setMargin(toolbar, new Insets(8, 0, 0, 0));
        return header;
    }

    private void buildTable() {
        TableColumn<Expense, String> dateCol = new TableColumn<>("Date");
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getExpenseDate().format(DATE_FORMAT)));
        dateCol.setComparator(Comparator.comparing(s -> LocalDate.parse(s, DATE_FORMAT)));
        dateCol.setPrefWidth(120);

        TableColumn<Expense, String> categoryCol = new TableColumn<>("Category");
        categoryCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getCategory()));
        categoryCol.setPrefWidth(140);

        TableColumn<Expense, String> descriptionCol = new TableColumn<>("Description");
        descriptionCol.setCellValueFactory(c -> new SimpleStringProperty(
            c.getValue().getDescription() != null ? c.getValue().getDescription() : ""));
        descriptionCol.setPrefWidth(240);

        TableColumn<Expense, String> methodCol = new TableColumn<>("Payment Method");
        methodCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getPaymentMethod().toString()));

        TableColumn<Expense, String> amountCol = new TableColumn<>("Amount");
        amountCol.setCellValueFactory(c -> new SimpleStringProperty(formatMoney(c.getValue().getAmount())));

        // This column has no value. Each cell only holds a delete button, and updateItem hides it
        // on empty filler rows.
        TableColumn<Expense, Void> deleteCol = new TableColumn<>("");
        deleteCol.setCellFactory(col -> new TableCell<Expense, Void>() {
            private final Button deleteButton = new Button("", new FontIcon(Feather.TRASH_2));
            {
                deleteButton.setStyle("-fx-background-color: transparent; -fx-cursor: hand;");
                deleteButton.setOnAction(event -> {
                    // Cells are reused across rows, so the expense is read from the row at click
                    // time rather than stored in the cell.
                    Expense expense = getTableRow().getItem();
                    if (expense == null) return;
                    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                        "Delete this " + expense.getCategory() + " expense of " + formatMoney(expense.getAmount()) + "?",
                        ButtonType.YES, ButtonType.NO);
                    // Only an explicit YES deletes; NO or closing the alert does nothing.
                    confirm.showAndWait().ifPresent(b -> {
                        if (b == ButtonType.YES) {
                            expenseService.delete(expense.getId());
                            // Reloads the whole list, so both the removed row and the month total
                            // update.
                            refresh();
                        }
                    });
                });
            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : deleteButton);
            }
        });
        deleteCol.setPrefWidth(40);

        tableView.getColumns().addAll(List.of(dateCol, categoryCol, descriptionCol, methodCol, amountCol, deleteCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No expenses recorded yet — click \"Add Expense\" to log one."));

        // Rows, not cells, listen for double-clicks, so the click can land anywhere on the row.
        // Empty rows below the data are ignored.
        tableView.setRowFactory(view -> {
            TableRow<Expense> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    openForm(row.getItem());
                }
            });
            return row;
        });
    }

    private void refresh() {
        String term = searchField.getText();
        // A null or blank search term shows all expenses. Otherwise the trimmed term goes to
        // ExpenseService.search.
        List<Expense> results = (term == null || term.isBlank())
            ? expenseService.findAll()
            : expenseService.search(term.trim());

        tableView.setItems(FXCollections.observableArrayList(results));

        // The month total ignores the search filter. The count can therefore describe filtered
        // rows while the total covers all of this month's expenses.
        BigDecimal monthTotal = expenseService.totalThisMonth();
        summaryLabel.setText(results.size() + " expenses  ·  " + formatMoney(monthTotal) + " spent this month");
    }

    private void openForm(Expense existing) {
        ExpenseFormDialog dialog = new ExpenseFormDialog(existing);
        // The dialog returns a value only after a successful save, so Cancel skips the reload.
        dialog.showAndWait().ifPresent(saved -> refresh());
    }

    /**
     * Null prints as UGX 0. Otherwise the amount is rounded to whole units with comma grouping:
     * 12345.6 gives UGX 12,346, because BigDecimal formatting rounds half up.
     */
    private static String formatMoney(BigDecimal amount) {
        if (amount == null) return "UGX 0";
        return "UGX " + String.format("%,.0f", amount);
    }
}
