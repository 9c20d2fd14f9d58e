/*
 * Lists the message templates for one category and channel pair and lets the user add, edit and
 * delete them. refresh reloads the table from MessageTemplateService in four cases: when either
 * filter changes, when the refresh button is pressed, after a dialog save, and after a delete. Add
 * and Edit both open TemplateFormDialog, passing null or the row's template. They refresh only if
 * the dialog returns a result. Rows are never patched locally; the table always shows a fresh list
 * from the service.
 */
package com.ixrelio.settings.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.messaging.Category;
import com.ixrelio.messaging.Channel;
import com.ixrelio.messaging.MessageTemplate;
import com.ixrelio.messaging.MessageTemplateService;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * View for managing message templates per category and channel.
 */
public class TemplateManagementView extends BorderPane {

    private final MessageTemplateService templateService = SpringContextHolder.getBean(MessageTemplateService.class);

    private final TableView<MessageTemplate> tableView = new TableView<>();
    private final ComboBox<Category> categoryFilter = new ComboBox<>();
    private final ComboBox<Channel> channelFilter = new ComboBox<>();

    /**
     * buildHeader runs first so the filters have values, and buildTable before setCenter so the
     * columns exist. The explicit refresh is needed because the initial filter values are set
     * before their listeners are attached.
     */
    public TemplateManagementView() {
        setPadding(new Insets(20));
        setTop(buildHeader());
        buildTable();
        setCenter(tableView);
        refresh();
    }

    private VBox buildHeader() {
        Label title = new Label("Message Templates");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        title.setTextFill(Color.web("#1E2B3C"));

        categoryFilter.setItems(FXCollections.observableArrayList(Category.values()));
        // Set before the listeners below are added, so this preselection does not trigger a
        // refresh by itself.
        categoryFilter.setValue(Category.CUSTOMER);
        channelFilter.setItems(FXCollections.observableArrayList(Channel.values()));
        channelFilter.setValue(Channel.EMAIL);

        Button addButton = new Button("New Template", new FontIcon(Feather.PLUS));
        addButton.setStyle(UiTheme.primaryButtonStyle());
        addButton.setOnAction(e -> openForm(null));

        Button refreshButton = new Button("", new FontIcon(Feather.REFRESH_CW));
        refreshButton.setStyle(UiTheme.secondaryButtonStyle());
        refreshButton.setOnAction(e -> refresh());

        HBox filters = new HBox(12, new Label("Category:"), categoryFilter,
                new Label("Channel:"), channelFilter, refreshButton, addButton);
        filters.setAlignment(Pos.CENTER_LEFT);
        filters.setPadding(new Insets(12, 0, 0, 0));

        // Each change triggers one reload with the current pair, so changing both filters loads
        // the list twice.
        categoryFilter.valueProperty().addListener((obs, old, val) -> refresh());
        channelFilter.valueProperty().addListener((obs, old, val) -> refresh());

        return new VBox(6, title, filters);
    }

    private void buildTable() {
        TableColumn<MessageTemplate, String> nameCol = new TableColumn<>("Name");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getName()));
        nameCol.setPrefWidth(150);

        TableColumn<MessageTemplate, String> categoryCol = new TableColumn<>("Category");
        categoryCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getCategory().toString()));

        TableColumn<MessageTemplate, String> channelCol = new TableColumn<>("Channel");
        channelCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getChannel().toString()));

        TableColumn<MessageTemplate, String> subjectCol = new TableColumn<>("Subject");
        subjectCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getSubject() != null ? c.getValue().getSubject() : "-"));

        TableColumn<MessageTemplate, String> defaultCol = new TableColumn<>("Default");
        // Shows a check mark for a default template and an empty cell otherwise.
        defaultCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().isDefault() ? "\u2705" : ""));

        // A Void column has no cell value, so the cell uses only the empty flag to decide whether
        // to show its buttons.
        TableColumn<MessageTemplate, Void> actionsCol = new TableColumn<>("");
        actionsCol.setCellFactory(col -> new TableCell<>() {
            private final Button editBtn = new Button("Edit", new FontIcon(Feather.EDIT));
            private final Button deleteBtn = new Button("Delete", new FontIcon(Feather.TRASH_2));
            private final HBox box = new HBox(6, editBtn, deleteBtn);
            {
                editBtn.setStyle(UiTheme.secondaryButtonStyle());
                deleteBtn.setStyle(UiTheme.secondaryButtonStyle());
                // The row's template is read at click time because cells are reused for different
                // rows as the table scrolls or reloads.
                editBtn.setOnAction(e -> openForm(getTableRow().getItem()));
                deleteBtn.setOnAction(e -> deleteTemplate(getTableRow().getItem()));
            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows below the data get no graphic, so the buttons appear only on rows
                // holding a template.
                setGraphic(empty ? null : box);
            }
        });
        actionsCol.setPrefWidth(130);

        tableView.getColumns().addAll(nameCol, categoryCol, channelCol, subjectCol, defaultCol, actionsCol);
        // Columns are sized to fill the table's width instead of leaving a trailing empty column.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No templates for this category/channel."));
    }

    private void refresh() {
        Category cat = categoryFilter.getValue();
        Channel ch = channelFilter.getValue();
        // Does nothing when either filter is null, leaving the current rows in place.
        if (cat != null && ch != null) {
            List<MessageTemplate> templates = templateService.getTemplates(cat, ch);
            // The service result is copied into a new observable list each time, so the table
            // holds a snapshot rather than a live view.
            tableView.setItems(FXCollections.observableArrayList(templates));
        }
    }

    private void openForm(MessageTemplate existing) {
        TemplateFormDialog dialog = new TemplateFormDialog(existing);
        // Refreshes only when the dialog returned a saved template; Cancel or a failed save leaves
        // the table unchanged.
        dialog.showAndWait().ifPresent(saved -> refresh());
    }

    private void deleteTemplate(MessageTemplate template) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Delete template '" + template.getName() + "'?",
                ButtonType.YES, ButtonType.NO);
        // Deletion is by id and happens only on YES; choosing NO or closing the alert does
        // nothing.
        confirm.showAndWait().ifPresent(b -> {
            if (b == ButtonType.YES) {
                templateService.delete(template.getId());
                refresh();
            }
        });
    }
}
