/*
 * Shows every stock take session from StockTakeService in a table, with a header holding a refresh
 * button and a button that starts a new session. Both the "New Stock Take" button and opening a
 * row lead to a modal session window. The list is reloaded whenever one of those windows changes
 * something or closes. The only shared state is the table, and refresh replaces its items
 * wholesale with a fresh query, so no session objects are kept between reloads.
 */
package com.ixrelio.inventory.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.inventory.StockTakeService;
import com.ixrelio.inventory.StockTakeSession;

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

import org.hibernate.LazyInitializationException;
import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Top-level screen for stock takes (physical inventory counts): a list of the sessions and
 * their state, with buttons to start a new one or open an existing one.
 *
 * <p>The "New stock take" dialog ({@link NewStockTakeDialog}) and the per-session counting screen
 * ({@link StockTakeSessionView}) are separate windows.
 */
public class StockTakeView extends BorderPane {

    /**
     * Day, abbreviated month name, four-digit year, then 24-hour time; used only for the "Started"
     * column.
     */
    private static final DateTimeFormatter DATE_FORMAT =
        DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");

    /**
     * Looked up from the Spring context when the view is constructed, so that context must already
     * be running before this screen is created.
     */
    private final StockTakeService stockTakeService = SpringContextHolder.getBean(StockTakeService.class);
    private final TableView<StockTakeSession> tableView = new TableView<>();

    public StockTakeView() {
        setPadding(new Insets(24));

        setTop(buildHeader());
        // Columns are configured on the tableView field before it is placed and before refresh
        // loads rows into it.
        buildTable();
        setCenter(tableView);
        BorderPane.setMargin(tableView, new Insets(16, 0, 0, 0));

        refresh();
    }

    private VBox buildHeader() {
        Label title = new Label("Stock Take");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        Label subtitle = new Label("Count physical stock and reconcile it against system records. "
            + "Approving a completed count automatically generates the inventory adjustments needed.");
        subtitle.setFont(Font.font("Segoe UI", 12));
        subtitle.setTextFill(Color.web("#6B7688"));
        subtitle.setWrapText(true);

        Button newButton = new Button("New Stock Take", new FontIcon(Feather.CLIPBOARD));
        newButton.setStyle(UiTheme.primaryButtonStyle());
        newButton.setOnAction(e -> openNewSessionDialog());

        Button refreshButton = new Button();
        FontIcon refreshIcon = new FontIcon(Feather.REFRESH_CW);
        refreshIcon.setIconSize(18);
        refreshButton.setGraphic(refreshIcon);
        refreshButton.setTooltip(new Tooltip("Refresh stock take list"));
        refreshButton.setStyle("-fx-background-color: transparent; -fx-text-fill: " + UiTheme.COLOR_ACCENT
            + "; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refresh());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(spacer, refreshButton, newButton);
        toolbar.setAlignment(Pos.CENTER_RIGHT);

        return new VBox(8, title, subtitle, toolbar);
    }

    private void buildTable() {
        TableColumn<StockTakeSession, String> numberCol = new TableColumn<>("Session #");
        numberCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSessionNumber()));
        numberCol.setPrefWidth(150);

        TableColumn<StockTakeSession, String> dateCol = new TableColumn<>("Started");
        // Expects every session to have a start time; the formatted text is computed when the cell
        // value is requested.
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getStartedAt().format(DATE_FORMAT)));
        dateCol.setComparator(Comparator.comparing(s -> LocalDateTime.parse(s, DATE_FORMAT)));
        dateCol.setPrefWidth(160);

        TableColumn<StockTakeSession, String> scopeCol = new TableColumn<>("Scope");
        scopeCol.setCellValueFactory(c -> new SimpleStringProperty(scopeLabel(c.getValue())));
        scopeCol.setPrefWidth(180);

        TableColumn<StockTakeSession, String> progressCol = new TableColumn<>("Progress");
        // Counted lines over total lines; a session with 12 of 40 lines counted shows "12 / 40
        // counted".
        progressCol.setCellValueFactory(c ->
            new SimpleStringProperty(c.getValue().countedLineCount() + " / " + c.getValue().getLines().size() + " counted"));

        TableColumn<StockTakeSession, String> statusCol = new TableColumn<>("Status");
        // The status travels as text and is turned back into the enum with valueOf below, so this
        // text must equal the constant name.
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getStatus().toString()));
        statusCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String status, boolean empty) {
                super.updateItem(status, empty);
                // Cells are reused as rows scroll, so empty cells must have their text cleared or
                // they would keep an earlier row's status.
                if (empty || status == null) {
                    setText(null);
                    return;
                }
                setText(status);
                // Every Status constant is covered, so the switch always yields a colour.
                Color color = switch (StockTakeSession.Status.valueOf(status)) {
                    case DRAFT, IN_PROGRESS -> Color.web(UiTheme.COLOR_ACCENT);
                    case COMPLETED -> Color.web("#E2A03F");
                    case APPROVED -> Color.web("#27AE60");
                };
                setTextFill(color);
            }
        });

        TableColumn<StockTakeSession, String> startedByCol = new TableColumn<>("Started By");
        startedByCol.setCellValueFactory(c -> {
            StockTakeSession session = c.getValue();
            // The user who started the session may not be loaded when the table reads it; a
            // LazyInitializationException then shows "..." instead of breaking the row. A missing
            // user shows "-".
            try {
                return new SimpleStringProperty(session.getStartedBy() != null ? session.getStartedBy().getFullName() : "-");
            } catch (LazyInitializationException e) {
                return new SimpleStringProperty("...");
            }
        });
        startedByCol.setPrefWidth(140);

        TableColumn<StockTakeSession, Void> actionsCol = new TableColumn<>("");
        actionsCol.setCellFactory(column -> new TableCell<>() {
            // One button per cell, reused as the cell is recycled for different rows.
            private final Button openButton = new Button("Open");

            {
                openButton.setStyle(UiTheme.secondaryButtonStyle());
                // The session is read from the row at click time rather than captured when the
                // cell is built, so a recycled cell opens the session it currently shows.
                openButton.setOnAction(e -> {
                    StockTakeSession session = getTableRow().getItem();
                    if (session != null) openSession(session.getId());
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Filler rows below the last session get no button.
                setGraphic(empty ? null : openButton);
            }
        });
        actionsCol.setPrefWidth(90);

        tableView.getColumns().addAll(List.of(numberCol, dateCol, scopeCol, progressCol, statusCol, startedByCol, actionsCol));
        // The constrained policy fits the columns to the table width, so the preferred widths
        // above act as starting proportions rather than fixed sizes.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No stock takes yet \u2014 click \"New Stock Take\" to start one."));

        // Double-click a row to open that session.
        tableView.setRowFactory(tv -> {
            TableRow<StockTakeSession> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                // Double-clicks on empty filler rows are ignored because they have no item.
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    openSession(row.getItem().getId());
                }
            });
            return row;
        });
    }

    private String scopeLabel(StockTakeSession session) {
        return switch (session.getScope()) {
            case ALL_PRODUCTS -> "Entire inventory";
            // A category-scoped session with no category set shows "Category: -".
            case BY_CATEGORY -> "Category: " + (session.getCategory() != null ? session.getCategory().getName() : "-");
            // For a hand-picked scope the count comes from the session's lines; three lines give
            // "3 selected product(s)".
            case SELECTED_PRODUCTS -> session.getLines().size() + " selected product(s)";
        };
    }

    private void openNewSessionDialog() {
        NewStockTakeDialog dialog = new NewStockTakeDialog();
        // The dialog returns a session only when one was created; cancelling leaves the list
        // untouched. The list is refreshed before the new session opens, so it already shows the
        // new row.
        dialog.showAndWait().ifPresent(session -> {
            refresh();
            // Jump straight into the freshly created session, ready to start counting.
            openSession(session.getId());
        });
    }

    private void openSession(Long sessionId) {
        StockTakeSessionView view = new StockTakeSessionView(sessionId);
        // Lets the session window reload this list while it is still open, for example after a
        // status change.
        view.setOnChanged(this::refresh);
        view.showAndWait();
        // Reloads once more after the modal window closes so the progress and status columns match
        // what was saved.
        refresh();
    }

    private void refresh() {
        // Builds a new observable list from each query, so rows always reflect the latest data and
        // no session objects carry over from earlier loads.
        tableView.setItems(FXCollections.observableArrayList(stockTakeService.findAll()));
    }
}
