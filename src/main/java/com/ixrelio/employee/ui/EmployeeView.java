/*
 * Shows employees either as a photo card grid or as a table, and lets the user search, edit,
 * enable or disable, view payments and message them from one screen. The table, the grid cards and
 * the toolbar all read and write the single selectedEmployee property, and its listeners switch
 * the toolbar buttons and the card borders. Every change ends in refresh, which reloads the list
 * from EmployeeService, refills the table, rebuilds every card and then restores the selection by
 * id. Dialogs for editing, payments and messaging open modally, and the screen refreshes or posts
 * a status message once they close.
 */
package com.ixrelio.employee.ui;

import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.employee.Employee;
import com.ixrelio.employee.EmployeePaymentService;
import com.ixrelio.employee.EmployeeService;
import com.ixrelio.messaging.Category;
import com.ixrelio.messaging.ui.BulkSendDialog;
import com.ixrelio.messaging.ui.SendMessageDialog;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Duration;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Employee list screen with Grid / Table toggle.
 *
 * Grid mode shows employee photos (100x100) in a responsive card grid.
 * Table mode provides the traditional data view with sortable columns.
 * Toggle between modes using the view buttons in the top-right.
 *
 * Context menu includes: Edit, Payment History, Disable/Enable, Send SMS, Send Email.
 */
public class EmployeeView extends BorderPane {

    /**
     * Background for the selected table row, applied by the row factory's selection listener.
     */
    private static final String COLOR_PRIMARY_LIGHT = "#E3EDFB";

    private static final String DEFAULT_AVATAR_RESOURCE = "/images/avatar.jpeg";
    /**
     * Loaded lazily by getDefaultAvatar and shared by every card; it stays null if the resource
     * cannot be read.
     */
    private static Image DEFAULT_AVATAR;

    /**
     * Reads the bundled avatar the first time it is asked for and caches it. If the resource is
     * missing or fails to load, any exception is swallowed and null is returned, so later calls
     * try again and callers must handle null.
     */
    private static Image getDefaultAvatar() {
        if (DEFAULT_AVATAR == null) {
            try (InputStream in = EmployeeView.class.getResourceAsStream(DEFAULT_AVATAR_RESOURCE)) {
                if (in != null) {
                    DEFAULT_AVATAR = new Image(in);
                }
            } catch (Exception ignored) {
            }
        }
        return DEFAULT_AVATAR;
    }

    /**
     * Beans are fetched from the Spring context when the view is constructed, so the context must
     * be running before an EmployeeView is created.
     */
    private final EmployeeService employeeService = SpringContextHolder.getBean(EmployeeService.class);
    private final EmployeePaymentService employeePaymentService = SpringContextHolder.getBean(EmployeePaymentService.class);
    private final ImageStorageService imageStorageService = SpringContextHolder.getBean(ImageStorageService.class);

    private final TableView<Employee> tableView = new TableView<>();
    private final FlowPane gridPane = new FlowPane();
    private final StackPane viewSwitcher = new StackPane();
    private final TextField searchField = new TextField();
    private final Label statusLabel = new Label();
    /**
     * Shared selection for both modes; table rows, table selection, card clicks and refresh all
     * write it, and its listeners drive the toolbar buttons and card borders.
     */
    private final ObjectProperty<Employee> selectedEmployee = new SimpleObjectProperty<>();

    /**
     * Written by switchView to record which of the two views is showing.
     */
    private boolean gridMode = true;

    // Toolbar buttons – stored as fields so the selection listener can update their disabled state
    private final Button editButton       = new Button("Edit", new FontIcon(Feather.EDIT));
    private final Button paymentsButton   = new Button("Payments", new FontIcon(Feather.DOLLAR_SIGN));
    private final Button toggleButton     = new Button("Toggle", new FontIcon(Feather.POWER));
    private final Button sendButton       = new Button("Send", new FontIcon(Feather.MAIL));

    /**
     * The header must be built before refresh runs, because refresh reads searchField and the
     * header is where the search listener is attached.
     */
    public EmployeeView() {
        setTop(buildHeader());
        buildTable();

        gridPane.setHgap(16);
        gridPane.setVgap(16);
        gridPane.setPadding(new Insets(20, 24, 20, 24));

        // Both views sit in one StackPane and only one is visible and managed at a time; grid mode
        // is the start state, matching the grid toggle being selected.
        viewSwitcher.getChildren().addAll(gridPane, tableView);
        tableView.setVisible(false);
        tableView.setManaged(false);

        setCenter(viewSwitcher);

        // Enable / disable toolbar action buttons based on selection
        selectedEmployee.addListener((obs, old, emp) -> {
            boolean hasSelection = emp != null;
            editButton.setDisable(!hasSelection);
            paymentsButton.setDisable(!hasSelection);
            toggleButton.setDisable(!hasSelection);
            sendButton.setDisable(!hasSelection);
            if (emp != null) {
                // When the selection becomes null the caption keeps its last text while the button
                // is disabled.
                toggleButton.setText(emp.isActive() ? "Disable" : "Enable");
            }
        });
        // Initially disabled
        editButton.setDisable(true);
        paymentsButton.setDisable(true);
        toggleButton.setDisable(true);
        sendButton.setDisable(true);

        // Loads the first list and builds the grid; with an empty search field this calls findAll.
        refresh();
    }

    // -----------------------------------------------------------------------
    // Header with toolbar
    // -----------------------------------------------------------------------

    private VBox buildHeader() {
        Label title = new Label("Employees");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        statusLabel.setFont(Font.font("Segoe UI", 12));
        statusLabel.setWrapText(true);
        statusLabel.setVisible(false);

        searchField.setPromptText("Search by name...");
        searchField.setPrefWidth(280);
        // Every keystroke reloads from the service and rebuilds the table and the whole grid.
        searchField.textProperty().addListener((obs, old, val) -> refresh());

        // ---- Row action buttons (configure stored fields) ----
        editButton.setStyle(UiTheme.secondaryButtonStyle());
        editButton.setOnAction(e -> {
            Employee emp = selectedEmployee.get();
            if (emp != null) {
                openForm(emp);
            }
        });

        paymentsButton.setStyle(UiTheme.secondaryButtonStyle());
        paymentsButton.setOnAction(e -> {
            Employee emp = selectedEmployee.get();
            if (emp != null) {
                openPaymentHistory(emp);
            }
        });

        toggleButton.setStyle(UiTheme.secondaryButtonStyle());
        toggleButton.setOnAction(e -> {
            Employee emp = selectedEmployee.get();
            if (emp == null) {
                return;
            }
            // Writes the flipped status through the service; the in-memory Employee is not changed
            // here, so refresh is what brings the new state back into the views.
            employeeService.setActive(emp.getId(), !emp.isActive());
            refresh();
        });

        // ---------- Send button logic ----------
        sendButton.setStyle(UiTheme.secondaryButtonStyle());
        // Chooses a single channel: a non-blank phone wins, so an employee with both a phone and a
        // valid email gets SMS; email is used only when the phone is blank or null and the address
        // passes isValidEmail.
        sendButton.setOnAction(e -> {
            Employee emp = selectedEmployee.get();
            if (emp == null) {
                return;
            }

            // 1. Check if employee has a phone number → send SMS
            if (emp.getPhone() != null && !emp.getPhone().isBlank()) {
                openSingleSend(emp, SendMessageDialog.PreferredChannel.SMS);
            }
            // 2. Else check if employee has a valid email → send email
            else if (emp.getEmail() != null && !emp.getEmail().isBlank() && isValidEmail(emp.getEmail())) {
                openSingleSend(emp, SendMessageDialog.PreferredChannel.EMAIL);
            }
            // 3. No valid contact → show alert
            else {
                showAlert("No contact", "Employee has no valid phone or email.");
            }
        });

        // ---------- TABLE/GRID VIEW TOGGLE ----------
        ToggleButton gridToggle = new ToggleButton("", new FontIcon(Feather.GRID));
        ToggleButton tableToggle = new ToggleButton("", new FontIcon(Feather.LIST));
        // The ToggleGroup keeps at most one of the two view toggles selected.
        ToggleGroup toggleGroup = new ToggleGroup();
        gridToggle.setToggleGroup(toggleGroup);
        tableToggle.setToggleGroup(toggleGroup);
        gridToggle.setSelected(true);
        gridToggle.setStyle(UiTheme.secondaryButtonStyle());
        tableToggle.setStyle(UiTheme.secondaryButtonStyle());
        // Both toggles switch views on action only, so clicking an already selected toggle (which
        // deselects it in the group) still shows the same view.
        gridToggle.setOnAction(e -> switchView(true));
        tableToggle.setOnAction(e -> switchView(false));

        Button addButton = new Button("Add Employee", new FontIcon(Feather.USER_PLUS));
        addButton.setStyle(UiTheme.primaryButtonStyle());
        // Passing null asks the form dialog for a new employee rather than an edit.
        addButton.setOnAction(e -> openForm(null));

        Button bulkButton = new Button("Send Bulk", new FontIcon(Feather.MAIL));
        bulkButton.setStyle(UiTheme.secondaryButtonStyle());
        // Recipients are taken from what the table currently holds, so an active search narrows
        // the bulk send.
        bulkButton.setOnAction(e -> openBulkSend());

        // Spacer to push view-toggle buttons to the far right
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // The growing spacer takes the free width, pushing the bulk, view and add buttons to the
        // right edge.
        HBox toolbar = new HBox(10, searchField,
                new Separator(Orientation.VERTICAL),
                editButton, paymentsButton, toggleButton, sendButton,
                spacer, bulkButton, gridToggle, tableToggle, addButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        // statusLabel sits below the toolbar and is shown only for a few seconds by
        // showTemporaryStatus.
        VBox header = new VBox(6, title, toolbar, statusLabel);
        header.setPadding(new Insets(24, 24, 20, 24));
        return header;
    }

    /**
     * Sets both visible and managed so the hidden view neither draws nor takes layout space in the
     * StackPane.
     */
    private void switchView(boolean grid) {
        gridMode = grid;
        gridPane.setVisible(grid);
        gridPane.setManaged(grid);
        tableView.setVisible(!grid);
        tableView.setManaged(!grid);
    }

    // -----------------------------------------------------------------------
    // Table
    // -----------------------------------------------------------------------

    private void buildTable() {
        TableColumn<Employee, String> nameCol = new TableColumn<>("Name");
        // Cell values are wrapped in new properties each time, so the columns show a snapshot that
        // changes only when refresh replaces the items.
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getName()));
        nameCol.setPrefWidth(180);

        TableColumn<Employee, String> roleCol = new TableColumn<>("Role");
        roleCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getRole() != null ? c.getValue().getRole() : "-"));

        TableColumn<Employee, String> phoneCol = new TableColumn<>("Phone");
        phoneCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getPhone() != null ? c.getValue().getPhone() : "-"));

        TableColumn<Employee, String> emailCol = new TableColumn<>("Email");
        emailCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getEmail() != null ? c.getValue().getEmail() : "-"));
        emailCol.setPrefWidth(180);

        TableColumn<Employee, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().isActive() ? "Active" : "Inactive"));
        statusCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String status, boolean empty) {
                super.updateItem(status, empty);
                // Recycled cells may be empty or hold no value, so text must be cleared or stale
                // text from a previous row would show.
                if (empty || status == null) {
                    setText(null);
                } else {
                    setText(status);
                    setTextFill("Active".equals(status) ? Color.web("#27AE60") : Color.web("#6B7688"));
                }
            }
        });

        TableColumn<Employee, String> paymentStatusCol = new TableColumn<>("This Period");
        // The paid flag is asked of EmployeePaymentService whenever a cell requests its value, one
        // call per visible row, rather than being stored on Employee.
        paymentStatusCol.setCellValueFactory(c ->
                new SimpleStringProperty(
                        employeePaymentService.isPaidForCurrentPeriod(c.getValue().getId())
                                ? "Paid" : "Unpaid"));
        paymentStatusCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String value, boolean empty) {
                super.updateItem(value, empty);
                if (empty || value == null) {
                    setText(null);
                } else {
                    setText(value);
                    setTextFill("Paid".equals(value) ? Color.web("#27AE60") : Color.web("#EB5757"));
                }
            }
        });
        paymentStatusCol.setPrefWidth(100);

        tableView.getColumns().addAll(List.of(nameCol, roleCol, phoneCol, emailCol, statusCol, paymentStatusCol));
        // Column widths are shared out to fill the table width, so the preferred widths above act
        // as starting proportions.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No employees yet — click \"Add Employee\" to create one."));

        // Rows are created and reused by the TableView for different items, so every handler reads
        // row.getItem() at event time instead of capturing an employee.
        tableView.setRowFactory(tv -> {
            TableRow<Employee> row = new TableRow<>();

            row.setOnMouseClicked(e -> {
                // A double click opens the edit form first; the click still sets the selection
                // afterwards.
                if (e.getClickCount() == 2 && !row.isEmpty()) {
                    openForm(row.getItem());
                }
                if (!row.isEmpty()) {
                    selectedEmployee.set(row.getItem());
                }
            });

            // Build context menu for right-click
            ContextMenu contextMenu = buildContextMenu(row);
            row.contextMenuProperty().set(contextMenu);

            // Highlight selected row
            row.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                if (isSelected) {
                    row.setStyle("-fx-background-color: " + COLOR_PRIMARY_LIGHT + ";");
                } else {
                    row.setStyle("");
                }
            });

            // Update selection handling to set selectedEmployee
            row.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                if (isSelected && !row.isEmpty()) {
                    selectedEmployee.set(row.getItem());
                }
            });

            return row;
        });

        // Null is ignored, so clearing the table selection (as a card click does) leaves
        // selectedEmployee pointing at the card's employee.
        tableView.getSelectionModel().selectedItemProperty().addListener((obs, old, emp) -> {
            if (emp != null) {
                selectedEmployee.set(emp);
            }
        });
    }

    /**
     * Built once per table row and reused as the row shows other employees, so the actions look up
     * row.getItem() when they run.
     */
    private ContextMenu buildContextMenu(TableRow<Employee> row) {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem editItem = new MenuItem("Edit Employee");
        editItem.setOnAction(e -> openForm(row.getItem()));

        MenuItem paymentsItem = new MenuItem("Payment History");
        paymentsItem.setOnAction(e -> openPaymentHistory(row.getItem()));

        MenuItem toggleItem = new MenuItem();
        // The toggle caption is set just before the menu appears, because the row may have changed
        // item since the menu was built; an empty row shows a neutral caption.
        contextMenu.setOnShowing(event -> {
            Employee emp = row.getItem();
            if (emp != null) {
                toggleItem.setText(emp.isActive() ? "Disable Employee" : "Enable Employee");
            } else {
                toggleItem.setText("Toggle Status");
            }
        });
        toggleItem.setOnAction(e -> {
            Employee emp = row.getItem();
            if (emp == null) {
                return;
            }
            employeeService.setActive(emp.getId(), !emp.isActive());
            refresh();
        });

        MenuItem sendSmsItem = new MenuItem("Send SMS");
        // Unlike the toolbar Send button, this always tries SMS and never falls back to email.
        sendSmsItem.setOnAction(e -> {
            Employee emp = row.getItem();
            if (emp != null && emp.getPhone() != null && !emp.getPhone().isBlank()) {
                openSingleSend(emp, SendMessageDialog.PreferredChannel.SMS);
            } else {
                showAlert("No phone number", "This employee has no phone number on file.");
            }
        });

        MenuItem sendEmailItem = new MenuItem("Send Email");
        // Checks run in order: missing or blank address first, then format, each with its own
        // warning, before the email dialog opens.
        sendEmailItem.setOnAction(e -> {
            Employee emp = row.getItem();
            if (emp == null) {
                return;
            }
            String email = emp.getEmail();
            if (email == null || email.isBlank()) {
                showAlert("No email address", "This employee has no email address on file.");
                return;
            }
            if (!isValidEmail(email)) {
                showAlert("Invalid email address", "The email address \"" + email + "\" is not a valid format.");
                return;
            }
            openSingleSend(emp, SendMessageDialog.PreferredChannel.EMAIL);
        });

        contextMenu.getItems().addAll(
                editItem, paymentsItem, toggleItem,
                new SeparatorMenuItem(),
                sendSmsItem, sendEmailItem
        );
        return contextMenu;
    }

    /**
     * Cards are rebuilt on every refresh, so this menu can capture emp directly and fix the toggle
     * caption once at build time.
     */
    private ContextMenu buildContextMenuForCard(Employee emp) {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem editItem = new MenuItem("Edit Employee");
        editItem.setOnAction(e -> openForm(emp));

        MenuItem paymentsItem = new MenuItem("Payment History");
        paymentsItem.setOnAction(e -> openPaymentHistory(emp));

        MenuItem toggleItem = new MenuItem(emp.isActive() ? "Disable Employee" : "Enable Employee");
        toggleItem.setOnAction(e -> {
            // Flips the status captured when the card was built; refresh then recreates the card
            // and its menu from fresh data.
            employeeService.setActive(emp.getId(), !emp.isActive());
            refresh();
        });

        MenuItem sendSmsItem = new MenuItem("Send SMS");
        sendSmsItem.setOnAction(e -> {
            if (emp.getPhone() != null && !emp.getPhone().isBlank()) {
                openSingleSend(emp, SendMessageDialog.PreferredChannel.SMS);
            } else {
                showAlert("No phone number", "This employee has no phone number on file.");
            }
        });

        MenuItem sendEmailItem = new MenuItem("Send Email");
        sendEmailItem.setOnAction(e -> {
            String email = emp.getEmail();
            if (email == null || email.isBlank()) {
                showAlert("No email address", "This employee has no email address on file.");
                return;
            }
            if (!isValidEmail(email)) {
                showAlert("Invalid email address", "The email address \"" + email + "\" is not a valid format.");
                return;
            }
            openSingleSend(emp, SendMessageDialog.PreferredChannel.EMAIL);
        });

        contextMenu.getItems().addAll(
                editItem, paymentsItem, toggleItem,
                new SeparatorMenuItem(),
                sendSmsItem, sendEmailItem
        );
        return contextMenu;
    }

    // -----------------------------------------------------------------------
    // Data
    // -----------------------------------------------------------------------

    private void refresh() {
        // A search term is trimmed before querying; null or blank text lists all employees.
        String term = searchField.getText();
        List<Employee> results = (term != null && !term.isBlank())
                ? employeeService.search(term.trim())
                : employeeService.findAll();
        Employee currentSelected = selectedEmployee.get();
        Employee newSelected = null;
        // The table and grid always receive the same result list, so both views show identical
        // rows.
        tableView.setItems(FXCollections.observableArrayList(results));
        rebuildGrid(results);
        // Restores the selection by id against the new objects, so buttons and captions see
        // current data. Example: employee id 7 selected and disabled, refresh finds id 7 again and
        // sets that new instance, and the toggle caption turns to Enable; if the search no longer
        // returns id 7, the selection becomes null and the buttons disable.
        if (currentSelected != null) {
            Long id = currentSelected.getId();
            newSelected = results.stream()
                    .filter(e -> e.getId().equals(id))
                    .findFirst()
                    .orElse(null);
        }
        selectedEmployee.set(newSelected);
    }

    /**
     * Drops all cards and makes a new card, click handler and context menu for each employee on
     * every call.
     */
    private void rebuildGrid(List<Employee> employees) {
        gridPane.getChildren().forEach(n -> {
            if (n instanceof EmployeeCard c) {
                c.detach();
            }
        });
        gridPane.getChildren().clear();
        for (Employee emp : employees) {
            EmployeeCard card = new EmployeeCard(emp);
            gridPane.getChildren().add(card);
            // Add click handler to card
            card.setOnMouseClicked(e -> {
                selectedEmployee.set(emp);
                tableView.getSelectionModel().clearSelection();
            });
            // Add context menu to card
            ContextMenu contextMenu = buildContextMenuForCard(emp);
            // The menu is shown at the pointer's screen position when the card requests it.
            card.setOnContextMenuRequested(e -> contextMenu.show(card, e.getScreenX(), e.getScreenY()));
        }
    }

    // -----------------------------------------------------------------------
    // Actions
    // -----------------------------------------------------------------------

    private void openForm(Employee existing) {
        // refresh runs only when the dialog returns a result; cancelling leaves the lists as they
        // are.
        EmployeeFormDialog dialog = new EmployeeFormDialog(existing);
        dialog.showAndWait().ifPresent(saved -> refresh());
    }

    /**
     * Null is ignored because the caller may pass an empty row's item.
     */
    private void openPaymentHistory(Employee employee) {
        if (employee == null) {
            return;
        }
        EmployeePaymentHistoryDialog dialog = new EmployeePaymentHistoryDialog(employee);
        // Refreshes however the dialog closed, so the This Period column is queried again after
        // payments may have changed.
        dialog.showAndWait();
        refresh();
    }

    private void openSingleSend(Employee employee, SendMessageDialog.PreferredChannel channel) {
        // Map.of rejects null values, hence the empty-string substitutes; the name is passed as is
        // and must be non-null.
        Map<String, String> placeholders = Map.of(
                "employeeName", employee.getName(),
                "role", employee.getRole() != null ? employee.getRole() : "",
                "employeePhone", employee.getPhone() != null ? employee.getPhone() : "",
                "employeeEmail", employee.getEmail() != null ? employee.getEmail() : ""
        );
        // The subject text comes from getBusinessName, which returns a fixed string.
        String defaultSubject = "Message from " + getBusinessName();
        String defaultBody = "Hi " + employee.getName() + ",\n\n";
        SendMessageDialog dialog = new SendMessageDialog(
                "Send Message to " + employee.getName(),
                employee.getEmail(),
                employee.getPhone(),
                placeholders,
                null,
                "EMPLOYEE",
                employee.getId(),
                Category.EMPLOYEE,
                defaultSubject,
                defaultBody,
                channel
        );

        // A dialog closed without a result is treated as not sent.
        boolean sent = dialog.showAndWait().orElse(false);
        if (sent) {
            Alert success = new Alert(Alert.AlertType.INFORMATION);
            success.setTitle("Message Sent");
            success.setHeaderText(null);
            success.setContentText("Message sent successfully to " + employee.getName());
            success.showAndWait();
            // After the information alert is closed, a green status line is also shown for three
            // seconds.
            showTemporaryStatus("✅ Message sent to " + employee.getName(), false);
        } else {
            showTemporaryStatus("❌ Message to " + employee.getName() + " was not sent.", true);
        }
    }

    private void openBulkSend() {
        // Uses the table items, which equal the current search results whichever view is showing.
        List<BulkSendDialog.Recipient> recipients = tableView.getItems().stream()
                .map(e -> new BulkSendDialog.Recipient(e.getName(), e.getEmail(), e.getPhone()))
                .toList();
        if (recipients.isEmpty()) {
            showAlert("No recipients", "There are no employees to send to.");
            return;
        }
        BulkSendDialog dialog = new BulkSendDialog(
                "Send Bulk to Employees",
                recipients,
                Category.EMPLOYEE
        );
        dialog.showAndWait();
        // Shown however the bulk dialog closed, without checking any outcome.
        showTemporaryStatus("Bulk send completed. Check the logs for details.", false);
    }

    /**
     * Each call starts its own three-second timer, so when calls overlap the earliest timer to
     * finish hides the label, even over a newer message.
     */
    private void showTemporaryStatus(String message, boolean isError) {
        statusLabel.setText(message);
        statusLabel.setTextFill(isError ? Color.web("#EB5757") : Color.web("#27AE60"));
        statusLabel.setVisible(true);
        PauseTransition pause = new PauseTransition(Duration.seconds(3));
        pause.setOnFinished(e -> statusLabel.setVisible(false));
        pause.play();
    }

    private String getBusinessName() {
        return "Acme Services";
    }

    private void showAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    private boolean isValidEmail(String email) {
        if (email == null) {
            return false;
        }
        return email.matches("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");
    }

    // -----------------------------------------------------------------------
    // Custom Employee Card (for Grid View) - Photo at top
    // -----------------------------------------------------------------------
    private class EmployeeCard extends VBox {
        /**
         * The employee this card shows, compared by id against selectedEmployee to decide the
         * highlight.
         */
        private final Employee employee;
        private final ChangeListener<Employee> selectionListener;

        public EmployeeCard(Employee employee) {
            this.employee = employee;
            setSpacing(8);
            setPadding(new Insets(12));
            setStyle("-fx-background-color: white; -fx-background-radius: 8; -fx-border-color: #E3E7ED; -fx-border-radius: 8; "
                    + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.05), 4, 0, 0, 2);");
            // Preferred and maximum width are both 200, so the FlowPane wraps cards into columns
            // as the window width changes.
            setPrefWidth(200);
            setMaxWidth(200);

            // Photo placeholder or actual image
            ImageView photoView = new ImageView();
            photoView.setFitWidth(100);
            photoView.setFitHeight(100);
            photoView.setPreserveRatio(true);
            photoView.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 50;");
            boolean loaded = false;
            // A stored photo is read only if a path is set and the storage reports it exists; any
            // read or decode failure falls back to the default avatar.
            if (employee.getPhotoPath() != null && imageStorageService.exists(employee.getPhotoPath())) {
                try (InputStream in = imageStorageService.readImage(employee.getPhotoPath())) {
                    photoView.setImage(new Image(in));
                    loaded = true;
                } catch (Exception ignored) {
                    // fallback to avatar
                }
            }
            // If the default avatar is also missing, the image view is left empty.
            if (!loaded) {
                Image avatar = getDefaultAvatar();
                if (avatar != null) {
                    photoView.setImage(avatar);
                }
            }
            // Center the photo horizontally in the card
            StackPane photoPane = new StackPane(photoView);
            photoPane.setAlignment(Pos.CENTER);
            photoPane.setPrefHeight(100);
            photoPane.setPrefWidth(100);

            Label nameLabel = new Label(employee.getName());
            nameLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));
            nameLabel.setTextFill(Color.web("#1E2B3C"));
            nameLabel.setWrapText(true);
            nameLabel.setAlignment(Pos.CENTER);

            Label roleLabel = new Label(employee.getRole() != null ? employee.getRole() : "No role");
            roleLabel.setFont(Font.font("Segoe UI", 12));
            roleLabel.setTextFill(Color.web("#6B7688"));

            // A local label unrelated to the view's status line in the header.
            Label statusLabel = new Label(employee.isActive() ? "Active" : "Inactive");
            statusLabel.setFont(Font.font("Segoe UI", 11));
            statusLabel.setTextFill(employee.isActive() ? Color.web("#27AE60") : Color.web("#6B7688"));

            if (!employee.isActive()) {
                // Dims inactive employees by appending to the inline style set above.
                setStyle(getStyle() + "-fx-opacity: 0.65;");
            }

            // Added as a handler so the grid's own click handler does not replace it
            addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
                if (e.getClickCount() == 2) {
                    openForm(employee);
                }
            });

            // Highlight if selected
            selectionListener = (obs, old, emp) -> {
                if (emp != null && emp.getId().equals(employee.getId())) {
                    setStyle(getStyle() + "-fx-border-color: " + UiTheme.COLOR_ACCENT + "; -fx-border-width: 2;");
                } else {
                    String style = getStyle();
                    style = style.replaceAll("-fx-border-color: [^;]+;", "");
                    style = style.replaceAll("-fx-border-width: [^;]+;", "");
                    if (!style.contains("-fx-border-color: #E3E7ED")) {
                        style = style + "-fx-border-color: #E3E7ED; -fx-border-width: 1;";
                    }
                    setStyle(style);
                }
            };
            selectedEmployee.addListener(selectionListener);

            // Photo at TOP
            getChildren().addAll(photoPane, nameLabel, roleLabel, statusLabel);
            // Stacks the photo, name, role and status from the top, centred across the card width.
            setAlignment(Pos.TOP_CENTER);
        }

        private void detach() {
            selectedEmployee.removeListener(selectionListener);
        }
    }
}
