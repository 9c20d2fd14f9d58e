/*
 * The Audit Logs tab of Settings: a read-only table of every audit entry, newest first, as
 * AuditLogService.findAll returns them. The entries are fetched once when the view is built and
 * again on each refresh; the search box then filters the fetched list in place, matching the text
 * against user, action, record kind and description, ignoring case. The summary line shows how
 * many entries are listed out of how many were fetched.
 */
package com.ixrelio.audit.ui;

import com.ixrelio.audit.AuditLog;
import com.ixrelio.audit.AuditLogService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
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

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Lists the audit trail, newest entry first.
 */
public class AuditLogView extends BorderPane {

    /**
     * Day, abbreviated month name in the JVM's default locale, four-digit year and 24-hour time
     * with seconds.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm:ss");

    /**
     * Looked up from the Spring context at construction, so the view can only be built once that
     * context is running.
     */
    private final AuditLogService auditLogService = SpringContextHolder.getBean(AuditLogService.class);

    private final TextField searchField = new TextField();
    private final TableView<AuditLog> tableView = new TableView<>();
    private final Label summaryLabel = new Label();
    private final Label errorLabel = new Label();

    /** The last fetched entries, wrapped so the search box can filter without a new fetch. */
    private FilteredList<AuditLog> entries = new FilteredList<>(FXCollections.observableArrayList());

    /**
     * refresh runs last because it fills the table and writes the summary and error labels, which
     * the header and table setup must create first.
     */
    public AuditLogView() {
        setPadding(new Insets(24));
        setTop(buildHeader());
        buildTable();
        setCenter(tableView);
        BorderPane.setMargin(tableView, new Insets(16, 0, 0, 0));
        refresh();
    }

    private VBox buildHeader() {
        Label title = new Label("Audit Logs");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        summaryLabel.setFont(Font.font("Segoe UI", 12));
        summaryLabel.setTextFill(Color.web("#6B7688"));

        // Starts hidden and unmanaged so it takes no space until showError.
        errorLabel.setStyle("-fx-text-fill: " + UiTheme.COLOR_DANGER + ";");
        errorLabel.setWrapText(true);
        errorLabel.setManaged(false);
        errorLabel.setVisible(false);

        searchField.setPromptText("Search by user, action or description...");
        searchField.setPrefWidth(300);
        // Every change of the text re-filters the fetched list without a new fetch.
        searchField.textProperty().addListener((obs, old, val) -> applyFilter());

        Button refreshButton = new Button();
        FontIcon refreshIcon = new FontIcon(Feather.REFRESH_CW);
        refreshIcon.setIconSize(18);
        refreshButton.setGraphic(refreshIcon);
        refreshButton.setTooltip(new Tooltip("Refresh audit logs"));
        refreshButton.setStyle("-fx-background-color: transparent; -fx-text-fill: "
                + UiTheme.COLOR_ACCENT + "; -fx-cursor: hand;");
        refreshButton.setOnAction(e -> refresh());

        // The growing spacer takes the leftover width, keeping the search box and button at the
        // left edge.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(10, searchField, refreshButton, spacer);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        return new VBox(6, title, summaryLabel, toolbar, errorLabel);
    }

    private void buildTable() {
        TableColumn<AuditLog, String> dateCol = new TableColumn<>("Date & Time");
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getLoggedAt() != null ? c.getValue().getLoggedAt().format(DATE_FORMAT) : ""));
        dateCol.setPrefWidth(170);

        TableColumn<AuditLog, String> userCol = new TableColumn<>("User");
        userCol.setCellValueFactory(c -> new SimpleStringProperty(nullToEmpty(c.getValue().getUsername())));
        userCol.setPrefWidth(120);

        TableColumn<AuditLog, String> actionCol = new TableColumn<>("Action");
        actionCol.setCellValueFactory(c -> new SimpleStringProperty(nullToEmpty(c.getValue().getAction())));
        actionCol.setPrefWidth(170);

        TableColumn<AuditLog, String> recordCol = new TableColumn<>("Record");
        // "Customer #12", just "TRANSFER" when there is no id, or empty when neither is known.
        recordCol.setCellValueFactory(c -> new SimpleStringProperty(recordText(c.getValue())));
        recordCol.setPrefWidth(140);

        TableColumn<AuditLog, String> detailsCol = new TableColumn<>("Details");
        detailsCol.setCellValueFactory(c -> new SimpleStringProperty(nullToEmpty(c.getValue().getDetails())));
        detailsCol.setPrefWidth(380);
        // The full text is offered as a tooltip, since long descriptions are cut off in the cell.
        detailsCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                // Cells are reused for other rows as the table scrolls, so an empty or blank cell
                // must drop both its text and its old tooltip.
                if (empty || value == null || value.isEmpty()) {
                    setText(null);
                    setTooltip(null);
                } else {
                    setText(value);
                    Tooltip tip = new Tooltip(value);
                    tip.setWrapText(true);
                    tip.setMaxWidth(500);
                    setTooltip(tip);
                }
            }
        });

        tableView.getColumns().addAll(List.of(dateCol, userCol, actionCol, recordCol, detailsCol));
        // Columns are sized to fill the table width, with the preferred widths above as the
        // starting split.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Also shown when a search matches nothing or the fetch failed, since both leave the list
        // empty.
        tableView.setPlaceholder(new Label("No audit entries recorded yet."));
    }

    /** Fetches the entries again and re-applies the current search text. */
    public void refresh() {
        // A new FilteredList drops the old predicate, so applyFilter runs after both branches to
        // keep the current search in force. A RuntimeException leaves an empty list and shows its
        // message instead of failing the view.
        try {
            List<AuditLog> fetched = auditLogService.findAll();
            entries = new FilteredList<>(FXCollections.observableArrayList(fetched));
            tableView.setItems(entries);
            hideError();
        } catch (RuntimeException e) {
            entries = new FilteredList<>(FXCollections.observableArrayList());
            tableView.setItems(entries);
            showError("Could not load the audit logs: " + e.getMessage());
        }
        applyFilter();
    }

    private void applyFilter() {
        // Null text counts as empty; the term is trimmed and lowercased with Locale.ROOT, matching
        // contains, so the search ignores case.
        String term = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase(Locale.ROOT);
        // A null predicate shows every fetched entry.
        entries.setPredicate(term.isEmpty() ? null : entry -> matches(entry, term));
        // The total is the fetched count, not the filtered one: 1 entry gives "1 entry, newest
        // first", 40 gives "40 entries, newest first", and a term matching 2 of 40 gives "2 of 40
        // entries match".
        int total = entries.getSource().size();
        summaryLabel.setText(term.isEmpty()
                ? total + " entr" + (total == 1 ? "y" : "ies") + ", newest first"
                : entries.size() + " of " + total + " entries match");
    }

    /**
     * The record id is not searched, only these four text fields.
     */
    private static boolean matches(AuditLog entry, String term) {
        return contains(entry.getUsername(), term)
                || contains(entry.getAction(), term)
                || contains(entry.getEntityType(), term)
                || contains(entry.getDetails(), term);
    }

    private static boolean contains(String value, String term) {
        // A null field never matches.
        return value != null && value.toLowerCase(Locale.ROOT).contains(term);
    }

    /**
     * An id without a record kind shows as "#5".
     */
    private static String recordText(AuditLog entry) {
        String type = nullToEmpty(entry.getEntityType());
        if (entry.getEntityId() == null) {
            return type;
        }
        return (type.isEmpty() ? "" : type + " ") + "#" + entry.getEntityId();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * managed is switched together with visible so that a hidden label leaves no gap in the
     * header.
     */
    private void showError(String message) {
        errorLabel.setText(message);
        errorLabel.setManaged(true);
        errorLabel.setVisible(true);
    }

    private void hideError() {
        errorLabel.setText("");
        errorLabel.setManaged(false);
        errorLabel.setVisible(false);
    }
}
