/*
 * Wraps a CalculatorWidget in a bordered panel with a dark title bar, which serves as the drag
 * handle and holds a close button. Dragging moves the panel by setting its layout position, kept
 * within the parent's bounds. The close button only runs the caller's callback, so removing or
 * hiding the panel is up to the caller.
 */
package com.ixrelio.core;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Draggable, closeable floating panel hosting a {@link CalculatorWidget}.
 *
 * <p>The title bar doubles as the drag handle (via manual
 * {@code setLayoutX/Y} updates) and holds the close button.</p>
 */
public class FloatingCalculatorPane extends BorderPane {

    private static final double DEFAULT_WIDTH = 260;

    /**
     * One widget is created with the pane; resetCalculator clears its state and history.
     */
    private final CalculatorWidget calculatorWidget = new CalculatorWidget();
    /**
     * Offset between the pointer and the pane's layout position, captured on mouse press and
     * reused for every drag event.
     */
    private double dragAnchorX;
    private double dragAnchorY;

    /**
     * onClose runs on each close-button click; this class never removes itself from its parent.
     */
    public FloatingCalculatorPane(Runnable onClose) {
        setTop(buildTitleBar(onClose));
        setCenter(calculatorWidget);
        setStyle(
                "-fx-background-color: #FFFFFF;" +
                        "-fx-background-radius: 10;" +
                        "-fx-border-color: #E3E7ED;" +
                        "-fx-border-radius: 10;" +
                        "-fx-effect: dropshadow(gaussian, rgba(30,43,60,0.35), 18, 0, 0, 6);"
        );
        // Capping the maximum size at the preferred size stops a resizing parent from stretching
        // the panel.
        setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        setPrefWidth(DEFAULT_WIDTH);
    }

    private HBox buildTitleBar(Runnable onClose) {
        Label title = new Label("Calculator");
        title.setTextFill(Color.WHITE);
        title.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 13));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        FontIcon closeIcon = new FontIcon(Feather.X);
        closeIcon.setIconColor(Color.WHITE);
        closeIcon.setIconSize(14);

        Button closeButton = new Button();
        closeButton.setGraphic(closeIcon);
        closeButton.setStyle(
                "-fx-background-color: transparent; -fx-cursor: hand; -fx-background-radius: 6;"
        );
        closeButton.setPadding(new Insets(4, 6, 4, 6));
        closeButton.setFocusTraversable(false);
        closeButton.setOnAction(e -> onClose.run());

        HBox bar = new HBox(title, spacer, closeButton);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(8, 10, 8, 12));
        bar.setStyle(
                "-fx-background-color: #1E2B3C;" +
                        "-fx-background-radius: 10 10 0 0;" +
                        "-fx-cursor: move;"
        );

        // Storing the offset keeps the grabbed point under the pointer, e.g. a pane at x 100
        // pressed at scene x 130 gives anchor 30, and dragging to 200 moves the pane to 170.
        bar.setOnMousePressed(e -> {
            dragAnchorX = e.getSceneX() - getLayoutX();
            dragAnchorY = e.getSceneY() - getLayoutY();
        });
        bar.setOnMouseDragged(e -> {
            double newX = e.getSceneX() - dragAnchorX;
            double newY = e.getSceneY() - dragAnchorY;
            // Keep the pane within its parent's bounds.
            if (getParent() != null) {
                // The limit is floored at 0, so a pane larger than its parent is pinned to the
                // top-left edge instead of getting a negative bound.
                double maxX = Math.max(0, getParent().getLayoutBounds().getWidth() - getWidth());
                double maxY = Math.max(0, getParent().getLayoutBounds().getHeight() - getHeight());
                newX = clamp(newX, 0, maxX);
                newY = clamp(newY, 0, maxY);
            }
            setLayoutX(newX);
            setLayoutY(newY);
        });

        return bar;
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Delegates to the widget's reset, which also clears the calculation history.
     */
    public void resetCalculator() {
        calculatorWidget.reset();
    }
}
