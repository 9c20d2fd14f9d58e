/*
 * Supplies the template placeholder names available for each recipient category and builds a
 * dropdown-plus-button bar that writes a chosen name into a text control as {{name}}. The set
 * returned by getPlaceholdersForCategory has the shape buildInsertionBar takes, and the dropdown
 * lists names in the set's iteration order.
 */
package com.ixrelio.messaging.ui;

import com.ixrelio.messaging.Category;

import java.util.LinkedHashSet;
import java.util.Set;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Provides the list of {{placeholder}} variables a given recipient category
 * exposes and a small "insert token" UI a template editor can attach under
 * its text control.
 */
public final class PlaceholderHelper {

    /**
     * Private so the class, which has only static members, is never instantiated.
     */
    private PlaceholderHelper() {
    }

    /**
     * All placeholders available for templates targeting {@code category} -
     * tokens shared by every category first, then category-specific ones.
     */
    public static Set<String> getPlaceholdersForCategory(Category category) {
        // LinkedHashSet keeps insertion order, so the shared tokens are listed first in the
        // dropdown, and it ignores any name added twice.
        Set<String> placeholders = new LinkedHashSet<>();
        placeholders.add("name");
        placeholders.add("email");
        placeholders.add("phone");

        // Arrow cases do not fall through; a category without a case keeps only the three shared
        // tokens, and a null category throws NullPointerException at this switch.
        switch (category) {
            case CUSTOMER -> {
                placeholders.add("customerName");
                placeholders.add("customerPhone");
                placeholders.add("customerEmail");
                placeholders.add("customerBusinessName");
                placeholders.add("outstandingBalance");
            }
            case SUPPLIER -> {
                placeholders.add("supplierName");
                placeholders.add("contactPerson");
                placeholders.add("supplierPhone");
                placeholders.add("supplierEmail");
                // outstandingBalance also appears under CUSTOMER; each call builds a new set, so
                // the two never meet in one set.
                placeholders.add("outstandingBalance");
            }
            case EMPLOYEE -> {
                placeholders.add("employeeName");
                placeholders.add("role");
                placeholders.add("employeePhone");
                placeholders.add("employeeEmail");
            }
            case OWNER -> {
                placeholders.add("todaysSales");
                placeholders.add("todaysProfit");
                placeholders.add("todaysExpenses");
            }
        }

        return placeholders;
    }

    /**
     * A compact "Insert placeholder" dropdown + button that inserts the chosen
     * {{token}} at the caret when {@code textControl} is focused, otherwise
     * appends it to the end.
     */
    public static HBox buildInsertionBar(TextInputControl textControl, Set<String> placeholders) {
        ComboBox<String> combo = new ComboBox<>();
        // Items are copied once when the bar is built; later changes to the passed set are not
        // reflected in the dropdown.
        combo.getItems().addAll(placeholders);
        combo.setPromptText("Placeholder");
        combo.setMaxWidth(180);
        // Not focus traversable, so a mouse click leaves focus (and the caret) in the text control.
        combo.setFocusTraversable(false);

        Button insertBtn = new Button("Insert", new FontIcon(Feather.PLUS));
        insertBtn.setStyle("-fx-font-size: 11px; -fx-padding: 4 10 4 10;");
        insertBtn.setFocusTraversable(false);
        insertBtn.setOnAction(event -> {
            String selected = combo.getValue();
            // Does nothing when no placeholder has been chosen.
            if (selected == null || selected.isBlank()) {
                return;
            }
            String placeholder = "{{" + selected + "}}";
            // With text "Dear ," focused and the caret at 5, choosing "name" gives "Dear
            // {{name}},"; when the control is not focused the token is appended at the end
            // instead.
            int pos = textControl.getCaretPosition();
            if (textControl.isFocused()) {
                textControl.insertText(pos, placeholder);
            } else {
                textControl.appendText(placeholder);
            }
        });

        HBox box = new HBox(6, combo, insertBtn);
        box.setPadding(new Insets(4, 0, 0, 0));
        return box;
    }
}
