/*
 * Builds a JavaFX screen where each dashboard widget is one row, with a checkbox under Manager and
 * one under Cashier. The constructor builds the grid, which fills the boxes map with one checkbox
 * per role and widget, then loads each role's current visibility into those boxes. Save reads both
 * columns back into sets and sends each to the service. A reset clears one role on the service and
 * reloads every box. Service exceptions, including the permission check, are shown in the red
 * error label instead of being thrown.
 */
package com.ixrelio.dashboard.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.dashboard.DashboardVisibilityService;
import com.ixrelio.dashboard.DashboardWidget;
import com.ixrelio.security.User;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Laid out as a matrix with one column per managed role (manager, cashier), so each
 * dashboard item is a single row read across.
 */
public class DashboardAccessView extends BorderPane {

    /**
     * Both column order and the order of service calls follow this array. Grid column 1 is MANAGER
     * and column 2 is CASHIER, matching the header labels.
     */
    private static final User.Role[] MANAGED_ROLES = {User.Role.MANAGER, User.Role.CASHIER};

    /**
     * This is looked up from the Spring context when the view is constructed, so the context must
     * already be running.
     */
    private final DashboardVisibilityService service = SpringContextHolder.getBean(DashboardVisibilityService.class);

    // widget -> its checkbox, per managed role
    private final Map<User.Role, Map<DashboardWidget, CheckBox>> boxes = new EnumMap<>(User.Role.class);
    private final Label statusLabel = new Label();
    private final Label errorLabel = new Label();

    /**
     * The grid must be built before loadFromService, because loading looks up checkboxes in boxes
     * and would hit null otherwise.
     */
    public DashboardAccessView() {
        setPadding(new Insets(24));
        setTop(buildHeader());
        setCenter(buildScrollableGrid());
        setBottom(buildFooter());
        loadFromService();
    }

    private VBox buildHeader() {
        Label title = new Label("Dashboard Access");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        title.setTextFill(Color.web("#1E2B3C"));
        Label hint = new Label("Choose what each role can see on the Dashboard. The owner always sees everything. "
                + "Changes apply the next time the Dashboard is opened or refreshed.");
        hint.setFont(Font.font("Segoe UI", 12));
        hint.setTextFill(Color.web("#6B7688"));
        hint.setWrapText(true);
        VBox box = new VBox(4, title, hint);
        box.setPadding(new Insets(0, 0, 16, 0));
        return box;
    }

    private ScrollPane buildScrollableGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(40);
        grid.setVgap(8);
        grid.setPadding(new Insets(16));
        grid.setStyle(UiTheme.cardStyle());

        grid.add(headerLabel("Dashboard item"), 0, 0);
        grid.add(headerLabel("Manager"), 1, 0);
        grid.add(headerLabel("Cashier"), 2, 0);

        // Each role's map is created before the row loop fills it, so that loop can call
        // boxes.get(role).put.
        for (User.Role role : MANAGED_ROLES) {
            boxes.put(role, new EnumMap<>(DashboardWidget.class));
        }

        // Only the name column grows, so the checkbox columns stay narrow at the right.
        grid.getColumnConstraints().addAll(columnOf(Priority.ALWAYS), columnOf(Priority.NEVER), columnOf(Priority.NEVER));

        int row = 1;
        DashboardWidget.Group currentGroup = null;
        for (DashboardWidget widget : DashboardWidget.values()) {
            // A heading row spanning all three columns is inserted whenever the group changes.
            // With 5 TODAY, 8 POSITION and 4 PANELS widgets, headings land on rows 1, 7 and 16,
            // and the last widget sits on row 20.
            if (widget.group() != currentGroup) {
                currentGroup = widget.group();
                Label group = new Label(currentGroup.title());
                group.setFont(Font.font("Segoe UI", FontWeight.BOLD, 13));
                group.setTextFill(Color.web(UiTheme.COLOR_ACCENT));
                GridPane.setMargin(group, new Insets(12, 0, 0, 0));
                grid.add(group, 0, row++, 3, 1);
            }
            Label name = new Label(widget.label());
            name.setFont(Font.font("Segoe UI", 12));
            grid.add(name, 0, row);

            int column = 1;
            for (User.Role role : MANAGED_ROLES) {
                CheckBox box = new CheckBox();
                // Every widget gets a box for every role, so later boxes.get(role).get(widget)
                // calls never see null.
                boxes.get(role).put(widget, box);
                GridPane.setHalignment(box, HPos.CENTER);
                grid.add(box, column++, row);
            }
            row++;
        }

        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: #F4F6F9;");
        return scroll;
    }

    private HBox buildFooter() {
        Button save = new Button("Save");
        save.setStyle(UiTheme.primaryButtonStyle());
        save.setOnAction(e -> save());

        Button resetManager = new Button("Reset Manager to defaults");
        resetManager.setStyle(UiTheme.secondaryButtonStyle());
        resetManager.setOnAction(e -> reset(User.Role.MANAGER));

        Button resetCashier = new Button("Reset Cashier to defaults");
        resetCashier.setStyle(UiTheme.secondaryButtonStyle());
        resetCashier.setOnAction(e -> reset(User.Role.CASHIER));

        statusLabel.setTextFill(Color.web("#27AE60"));
        statusLabel.setFont(Font.font("Segoe UI", 12));
        errorLabel.setTextFill(Color.web("#EB5757"));
        errorLabel.setFont(Font.font("Segoe UI", 12));
        errorLabel.setWrapText(true);

        HBox bar = new HBox(10, save, resetManager, resetCashier, statusLabel, errorLabel);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(16, 0, 0, 0));
        return bar;
    }

    private void loadFromService() {
        for (User.Role role : MANAGED_ROLES) {
            // visibleFor is read-only and checks no permission, so the screen loads even for a
            // user who cannot save.
            Set<DashboardWidget> allowed = service.visibleFor(role);
            for (DashboardWidget widget : DashboardWidget.values()) {
                boxes.get(role).get(widget).setSelected(allowed.contains(widget));
            }
        }
    }

    private void save() {
        clearMessages();
        try {
            for (User.Role role : MANAGED_ROLES) {
                // Unticked widgets are left out. If every box in a column is cleared, the service
                // stores it as an empty choice rather than the defaults.
                Set<DashboardWidget> allowed = EnumSet.noneOf(DashboardWidget.class);
                for (DashboardWidget widget : DashboardWidget.values()) {
                    if (boxes.get(role).get(widget).isSelected()) {
                        allowed.add(widget);
                    }
                }
                // Manager is saved first, then Cashier, each in its own service call. If the
                // cashier call throws, the manager call has already been made.
                service.save(role, allowed);
            }
            statusLabel.setText("Saved.");
        } catch (RuntimeException ex) {
            errorLabel.setText("Could not save: " + ex.getMessage());
        }
    }

    private void reset(User.Role role) {
        clearMessages();
        try {
            service.resetToDefaults(role);
            // Both columns are reloaded, so unsaved ticks in the other role's column are replaced
            // by its stored values too.
            loadFromService();
            statusLabel.setText(role == User.Role.MANAGER ? "Manager reset to defaults." : "Cashier reset to defaults.");
        } catch (RuntimeException ex) {
            errorLabel.setText("Could not reset: " + ex.getMessage());
        }
    }

    /**
     * Clearing both labels first means only the latest action's outcome is shown.
     */
    private void clearMessages() {
        statusLabel.setText("");
        errorLabel.setText("");
    }

    private static Label headerLabel(String text) {
        Label label = new Label(text);
        label.setFont(Font.font("Segoe UI", FontWeight.BOLD, 12));
        label.setTextFill(Color.web("#6B7688"));
        return label;
    }

    private static ColumnConstraints columnOf(Priority grow) {
        ColumnConstraints c = new ColumnConstraints();
        c.setHgrow(grow);
        return c;
    }
}
