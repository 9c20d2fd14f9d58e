/*
 * Shows the system's users as cards or as a table and lets an administrator add, edit, enable or
 * disable accounts. The constructor builds both views, stacks them and calls refresh, which loads
 * every user from UserService into the table and rebuilds the cards. Both views feed one shared
 * selectedUser property; each card listens to it to draw its highlight. Edits go through
 * UserFormDialog and enable or disable goes through toggleActive, and each ends in refresh so both
 * views show the saved state.
 */
package com.ixrelio.security.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.security.SessionContext;
import com.ixrelio.security.User;
import com.ixrelio.security.UserService;

import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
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
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class UserManagementView extends BorderPane {

    /**
     * Day, short month name and year, then 24-hour time; used by both the table's Last Login
     * column and the cards.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");
    private static final String COLOR_PRIMARY_LIGHT = "#E3EDFB";
    private static final String DEFAULT_AVATAR_RESOURCE = "/images/avatar.jpeg";
    /**
     * Filled on first use by getDefaultAvatar and shared by every card; stays null if the resource
     * can't be read.
     */
    private static Image DEFAULT_AVATAR;

    /**
     * Both services come from the Spring context when the view is built, so that context must be
     * up before this view is created.
     */
    private final UserService userService = SpringContextHolder.getBean(UserService.class);
    private final SessionContext sessionContext = SpringContextHolder.getBean(SessionContext.class);
    private final TableView<User> tableView = new TableView<>();
    private final FlowPane gridPane = new FlowPane();
    private final StackPane viewSwitcher = new StackPane();
    /**
     * Single selection shared by table rows and cards; cards compare it by id, not by reference,
     * to draw their highlight.
     */
    private final ObjectProperty<User> selectedUser = new SimpleObjectProperty<>();
    /**
     * Starts true to match the grid being shown first; switchView keeps it in step with the
     * toggles.
     */
    private boolean gridMode = true;

    public UserManagementView() {
        setPadding(new Insets(24));
        setTop(buildHeader());
        // The columns and row factory must exist before refresh puts items into the table.
        buildTable();

        // Configure grid pane
        gridPane.setHgap(16);
        gridPane.setVgap(16);
        gridPane.setPadding(new Insets(16, 0, 0, 0));

        // Stack both views, toggle visibility on switch
        viewSwitcher.getChildren().addAll(gridPane, tableView);
        // Setting managed to false as well as hiding the table keeps it out of layout, so the
        // visible grid gets the full StackPane.
        tableView.setVisible(false);
        tableView.setManaged(false);
        setCenter(viewSwitcher);
        // Loads users only after both views exist, because refresh fills the table and rebuilds
        // the grid together.
        refresh();
    }

    /**
     * Loads the image lazily; if the resource is missing or reading fails the error is ignored and
     * null is returned, so the next call tries again and cards show an empty photo frame.
     */
    private static Image getDefaultAvatar() {
        if (DEFAULT_AVATAR == null) {
            try (InputStream in = UserManagementView.class.getResourceAsStream(DEFAULT_AVATAR_RESOURCE)) {
                if (in != null) DEFAULT_AVATAR = new Image(in);
            } catch (Exception ignored) {}
        }
        return DEFAULT_AVATAR;
    }

    private VBox buildHeader() {
        Label title = new Label("Users & Roles");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        title.setTextFill(Color.web("#1E2B3C"));

        Label subtitle = new Label("Owner \u00b7 Manager \u00b7 Cashier - each role sees only what it needs to do its job.");
        subtitle.setFont(Font.font("Segoe UI", 12));
        subtitle.setTextFill(Color.web("#6B7688"));

        Button addButton = new Button("Add User", new FontIcon(Feather.USER_PLUS));
        addButton.setStyle(UiTheme.primaryButtonStyle());
        // Passing null opens the form for a new user rather than for editing one.
        addButton.setOnAction(e -> openForm(null));

        ToggleButton gridToggle = new ToggleButton("", new FontIcon(Feather.GRID));
        ToggleButton tableToggle = new ToggleButton("", new FontIcon(Feather.LIST));
        ToggleGroup toggleGroup = new ToggleGroup();
        gridToggle.setToggleGroup(toggleGroup);
        tableToggle.setToggleGroup(toggleGroup);
        // Selecting the grid toggle here matches the constructor, which hides the table at start.
        gridToggle.setSelected(true);
        gridToggle.setStyle(UiTheme.secondaryButtonStyle());
        tableToggle.setStyle(UiTheme.secondaryButtonStyle());
        gridToggle.setOnAction(e -> switchView(true));
        tableToggle.setOnAction(e -> switchView(false));

        javafx.scene.layout.Region spacer = new javafx.scene.layout.Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox toolbar = new HBox(10, spacer, gridToggle, tableToggle, addButton);
        toolbar.setAlignment(Pos.CENTER_RIGHT);

        VBox header = new VBox(6, title, subtitle, toolbar);
        VBox.setMargin(toolbar, new javafx.geometry.Insets(8, 0, 0, 0));
        return header;
    }

    /**
     * Visibility and managed are always flipped together so the hidden view takes no space and the
     * shown one fills the switcher.
     */
    private void switchView(boolean grid) {
        gridMode = grid;
        gridPane.setVisible(grid);
        gridPane.setManaged(grid);
        tableView.setVisible(!grid);
        tableView.setManaged(!grid);
    }

    private void buildTable() {
        TableColumn<User, String> nameCol = new TableColumn<>("Full Name");
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getFullName()));
        nameCol.setPrefWidth(180);

        TableColumn<User, String> usernameCol = new TableColumn<>("Username");
        usernameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getUsername()));

        TableColumn<User, String> roleCol = new TableColumn<>("Role");
        // The role's enum name is shown title-cased, so a constant named MANAGER appears as
        // "Manager".
        roleCol.setCellValueFactory(c -> new SimpleStringProperty(titleCase(c.getValue().getRole().name())));

        TableColumn<User, String> discordCol = new TableColumn<>("Discord ID");
        discordCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getDiscordUserId() != null ? c.getValue().getDiscordUserId() : "-"));
        discordCol.setPrefWidth(120);

        TableColumn<User, String> statusCol = new TableColumn<>("Status");
        statusCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().isActive() ? "Active" : "Disabled"));
        // Cells are reused across rows, so an empty cell must clear its text; the colour is chosen
        // by comparing the text, green for "Active" and grey otherwise.
        statusCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(String status, boolean empty) {
                super.updateItem(status, empty);
                if (empty || status == null) {
                    setText(null);
                } else {
                    setText(status);
                    setTextFill("Active".equals(status) ? Color.web("#27AE60") : Color.web("#6B7688"));
                }
            }
        });

        TableColumn<User, String> lastLoginCol = new TableColumn<>("Last Login");
        lastLoginCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getLastLogin() != null ? c.getValue().getLastLogin().format(DATE_FORMAT) : "Never"));
        lastLoginCol.setPrefWidth(160);

        TableColumn<User, Void> actionsCol = new TableColumn<>("");
        // The column holds no value (Void), so each cell reads its User from the row it currently
        // sits in.
        actionsCol.setCellFactory(col -> new TableCell<>() {
            private final Button editButton = new Button("Edit");
            private final Button toggleButton = new Button();
            private final HBox box = new HBox(8, editButton, toggleButton);

            {
                editButton.setStyle(UiTheme.secondaryButtonStyle());
                toggleButton.setStyle(UiTheme.secondaryButtonStyle());
                // The row is looked up at click time, not when the cell is made, because a reused
                // cell may sit in a different row by then.
                editButton.setOnAction(e -> openForm(getTableRow().getItem()));
                toggleButton.setOnAction(e -> toggleActive(getTableRow().getItem()));
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Reused cells that end up on empty rows drop their buttons.
                if (empty || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }
                User user = getTableRow().getItem();
                // The label and disabled state are set again on every update because the same
                // buttons are reused for different users.
                toggleButton.setText(user.isActive() ? "Disable" : "Enable");
                // The signed-in user can't disable or enable their own account from here; this
                // needs a non-null id on the user and a current user in the session.
                boolean isSelf = user.getId().equals(sessionContext.getCurrentUser().getId());
                toggleButton.setDisable(isSelf);
                setGraphic(box);
            }
        });
        actionsCol.setPrefWidth(150);

        tableView.getColumns().addAll(List.of(nameCol, usernameCol, roleCol, discordCol, statusCol, lastLoginCol, actionsCol));
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No users yet."));

        // Row click selects user for the card view
        tableView.setRowFactory(tv -> {
            TableRow<User> row = new TableRow<>();

            // Mouse click on row -> select user
            row.setOnMouseClicked(e -> {
                // Clicks on filler rows below the data have no item and are ignored.
                if (!row.isEmpty()) {
                    selectedUser.set(row.getItem());
                }
            });

            // Style disabled rows
            row.itemProperty().addListener((obs, old, user) -> {
                if (user != null && !user.isActive()) {
                    row.setStyle("-fx-opacity: 0.6; -fx-background-color: #f0f0f0;");
                } else {
                    row.setStyle("");
                }
            });

            // Highlight selected row
            row.selectedProperty().addListener((obs, wasSelected, isSelected) -> {
                if (isSelected) {
                    // The highlight is added after any disabled-row style, so a later background
                    // colour in the style string takes effect.
                    row.setStyle(row.getStyle() + "-fx-background-color: #E3EDFB;");
                } else {
                    row.setStyle(row.getStyle().replace("-fx-background-color: #E3EDFB;", ""));
                }
            });

            return row;
        });
        // Selecting a row in the table also updates the card view selection
        tableView.getSelectionModel().selectedItemProperty().addListener((obs, old, user) -> {
            if (user != null) {
                selectedUser.set(user);
            }
        });
    }

    /**
     * All cards are thrown away and rebuilt from the given list, so each card and its context menu
     * reflect the user's state at this refresh.
     */
    private void rebuildGrid(List<User> users) {
        gridPane.getChildren().forEach(n -> {
            if (n instanceof UserCard) selectedUser.removeListener(((UserCard) n).selectionListener);
        });
        gridPane.getChildren().clear();
        for (User user : users) {
            UserCard card = new UserCard(user);
            gridPane.getChildren().add(card);

            // Left-click on card -> select user
            card.setOnMouseClicked(e -> {
                // The table selection is cleared so a later table choice still registers as a
                // change.
                selectedUser.set(user);
                tableView.getSelectionModel().clearSelection();
                // The first click of a double-click has already selected the card, so a
                // double-click both selects and opens the editor.
                if (e.getClickCount() == 2) {
                    openForm(user);  // Double-click -> edit
                }
            });

            // Right-click on card -> context menu
            ContextMenu contextMenu = buildContextMenuForCard(user);
            card.setOnContextMenuRequested(e ->
                contextMenu.show(card, e.getScreenX(), e.getScreenY()));
        }
    }

    private ContextMenu buildContextMenuForCard(User user) {
        ContextMenu contextMenu = new ContextMenu();

        MenuItem editItem = new MenuItem("Edit User");
        editItem.setOnAction(e -> openForm(user));

        MenuItem toggleItem = new MenuItem(user.isActive() ? "Disable User" : "Enable User");
        toggleItem.setOnAction(e -> toggleActive(user));

        // Same self-protection as the table's toggle button: the signed-in user's own item is
        // disabled.
        boolean isSelf = user.getId().equals(sessionContext.getCurrentUser().getId());
        toggleItem.setDisable(isSelf);

        contextMenu.getItems().addAll(editItem, toggleItem);
        return contextMenu;
    }

    private void toggleActive(User user) {
        // Guards against table clicks that arrive while the row has no item.
        if (user == null) return;
        try {
            // Sends the opposite of the user's current active flag; refresh runs only if the
            // service call returns without throwing.
            userService.setActive(user.getId(), !user.isActive());
            refresh();
        } catch (Exception e) {
            // Any failure is shown as a modal error using the exception's message, and the views
            // are left as they were.
            Alert alert = new Alert(Alert.AlertType.ERROR, e.getMessage(), ButtonType.OK);
            alert.setHeaderText("Couldn't update this account");
            alert.showAndWait();
        }
    }

    private void refresh() {
        List<User> users = userService.findAll();
        User currentSelected = selectedUser.get();
        User newSelected = null;

        // Preserve selection if the user still exists in the new list
        if (currentSelected != null) {
            Long id = currentSelected.getId();
            newSelected = users.stream()
                .filter(u -> u.getId().equals(id))
                .findFirst()
                .orElse(null);
        }

        tableView.setItems(FXCollections.observableArrayList(users));
        rebuildGrid(users);
        // Set after rebuildGrid so the listeners of the newly built cards react and highlight the
        // right card.
        selectedUser.set(newSelected);
    }

    private void openForm(User existing) {
        UserFormDialog dialog = new UserFormDialog(existing);
        // Reloads only when the dialog returns a result; cancelling leaves both views untouched.
        dialog.showAndWait().ifPresent(saved -> refresh());
    }

    /**
     * Keeps the first character and lowercases the rest, so "CASHIER" becomes "Cashier"; expects a
     * string of at least one character.
     */
    private String titleCase(String s) {
        return s.charAt(0) + s.substring(1).toLowerCase();
    }

    /**
     * Inner class so each card can read selectedUser and the shared avatar; the card holds one
     * user, fixed when the card is built.
     */
    private class UserCard extends VBox {
        private final User user;
        private final ChangeListener<User> selectionListener;

        public UserCard(User user) {
            this.user = user;
            setSpacing(8);
            setPadding(new Insets(14));
            setStyle("-fx-background-color: white; -fx-background-radius: 8; " +
                     "-fx-border-color: #E3E7ED; -fx-border-radius: 8; " +
                     "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.05), 4, 0, 0, 2);");
            setPrefWidth(220);
            // Setting both preferred and max width keeps every card at 220 px, so the FlowPane
            // wraps them into even columns.
            setMaxWidth(220);

            // Photo
            ImageView photoView = new ImageView();
            photoView.setFitWidth(80);
            photoView.setFitHeight(80);
            photoView.setPreserveRatio(true);
            Image avatar = getDefaultAvatar();
            if (avatar != null) {
                photoView.setImage(avatar);
            }
            StackPane photoPane = new StackPane(photoView);
            photoPane.setPrefSize(80, 80);
            photoPane.setMaxSize(80, 80);
            // A radius of half the 80 px size draws the photo backdrop as a circle.
            photoPane.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 40;");

            // Name
            Label nameLabel = new Label(user.getFullName());
            nameLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));
            nameLabel.setTextFill(Color.web("#1E2B3C"));
            nameLabel.setWrapText(true);
            nameLabel.setAlignment(Pos.CENTER);

            // Username
            Label usernameLabel = new Label("@" + user.getUsername());
            usernameLabel.setFont(Font.font("Segoe UI", 12));
            usernameLabel.setTextFill(Color.web("#6B7688"));
            usernameLabel.setAlignment(Pos.CENTER);

            // Role
            Label roleLabel = new Label(titleCase(user.getRole().name()));
            roleLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 11));
            roleLabel.setTextFill(Color.web(UiTheme.COLOR_ACCENT));
            roleLabel.setAlignment(Pos.CENTER);

            // Status
            Label statusLabel = new Label(user.isActive() ? "Active" : "Disabled");
            statusLabel.setFont(Font.font("Segoe UI", 11));
            statusLabel.setTextFill(user.isActive() ? Color.web("#27AE60") : Color.web("#6B7688"));

            // Last Login
            Label lastLoginLabel = new Label(user.getLastLogin() != null
                    ? "Last login: " + user.getLastLogin().format(DATE_FORMAT)
                    : "Never logged in");
            lastLoginLabel.setFont(Font.font("Segoe UI", 10));
            lastLoginLabel.setTextFill(Color.web("#6B7688"));
            lastLoginLabel.setWrapText(true);
            lastLoginLabel.setAlignment(Pos.CENTER);

            // Disabled styling
            if (!user.isActive()) {
                // Appended to the base style so the dimming survives the selection listener, which
                // only strips border rules.
                setStyle(getStyle() + "-fx-opacity: 0.65;");
            }

            // Selection highlight
            selectionListener = (obs, old, sel) -> {
                if (sel != null && sel.getId().equals(user.getId())) {
                    // The accent border is added after the base border rules, so the later values
                    // win.
                    setStyle(getStyle() + "-fx-border-color: " + UiTheme.COLOR_ACCENT + "; -fx-border-width: 2;");
                } else {
                    String style = getStyle();
                    // Removes every border colour and width rule, including the base #E3E7ED
                    // colour, so repeated selection changes don't pile up border rules; the
                    // contains check then finds nothing and the one-pixel default border is added
                    // back.
                    style = style.replaceAll("-fx-border-color: [^;]+;", "");
                    style = style.replaceAll("-fx-border-width: [^;]+;", "");
                    if (!style.contains("-fx-border-color: #E3E7ED")) {
                        style += "-fx-border-color: #E3E7ED; -fx-border-width: 1;";
                    }
                    setStyle(style);
                }
            };
            selectedUser.addListener(selectionListener);

            getChildren().addAll(photoPane, nameLabel, usernameLabel, roleLabel, statusLabel, lastLoginLabel);
            setAlignment(Pos.TOP_CENTER);
        }
    }
}
