/*
 * A fixed-size round accent button that the user can drag around its parent, telling a click from
 * a drag by how far the pointer moved. The press handler records where the press happened and the
 * offset into the button, and clears the drag flag. The drag handler moves and clamps the button
 * and sets the flag once the movement passes the threshold. The release handler runs the callback
 * only if the flag is still clear.
 */
package com.ixrelio.core;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * A floating circular toggle button that can be dragged around.
 * <p>
 * Click versus drag is distinguished by movement distance since press: a release
 * after no more than {@value #DRAG_THRESHOLD} px of movement is treated as a click
 * and fires the callback; anything further is treated as a drag and the callback
 * is suppressed. The button is clamped to stay fully inside its parent when dragged.
 */
public class FloatingToggleButton extends Button {
    /**
     * Offset from the button's layout origin to the pointer at press time, so the button keeps the
     * same spot under the pointer instead of jumping its corner to it.
     */
    private double dragAnchorX, dragAnchorY;
    /**
     * Scene position of the press, kept apart from the anchor because the threshold is measured
     * against this point.
     */
    private double pressSceneX, pressSceneY;
    private boolean dragged;

    private static final double DRAG_THRESHOLD = 5;
    private static final double SIZE = 52;

    public FloatingToggleButton(Feather icon, String tooltip, Runnable onClick) {
        FontIcon fi = new FontIcon(icon);
        fi.setIconColor(Color.WHITE);
        fi.setIconSize(20);
        setGraphic(fi);
        setPrefSize(SIZE, SIZE);
        setMinSize(SIZE, SIZE);
        setMaxSize(SIZE, SIZE);
        setPadding(new Insets(0));
        setFocusTraversable(false);
        setStyle("-fx-background-color: " + UiTheme.COLOR_ACCENT
                + ";"
                + "-fx-background-radius: 30;"
                + "-fx-cursor: hand;"
                + "-fx-effect: dropshadow(gaussian, rgba(30,43,60,0.4), 10, 0, 0, 3);");
        Tooltip.install(this, new Tooltip(tooltip));

        setOnMousePressed(e -> {
            pressSceneX = e.getSceneX();
            pressSceneY = e.getSceneY();
            dragAnchorX = e.getSceneX() - getLayoutX();
            dragAnchorY = e.getSceneY() - getLayoutY();
            // Reset on every press, so a previous drag never suppresses the next click.
            dragged = false;
        });

        setOnMouseDragged(e -> {
            double newX = e.getSceneX() - dragAnchorX;
            double newY = e.getSceneY() - dragAnchorY;
            // keep inside the parent
            if (getParent() != null) {
                double pw = getParent().getLayoutBounds().getWidth();
                double ph = getParent().getLayoutBounds().getHeight();
                // With a 400 px wide parent and a 52 px button, x is limited to 0..348;
                // Math.max(0, …) collapses the range to 0 when the parent is narrower than the
                // button.
                newX = clamp(newX, 0, Math.max(0, pw - getWidth()));
                newY = clamp(newY, 0, Math.max(0, ph - getHeight()));
            }
            setLayoutX(newX);
            setLayoutY(newY);
            // Measured from raw pointer movement, not from the clamped position, so pushing
            // against an edge still counts as a drag.
            if (Math.abs(e.getSceneX() - pressSceneX) > DRAG_THRESHOLD
                    || Math.abs(e.getSceneY() - pressSceneY) > DRAG_THRESHOLD) {
                dragged = true;
            }
        });

        setOnMouseReleased(e -> {
            if (!dragged) {
                onClick.run();
            }
        });
    }

    private double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
