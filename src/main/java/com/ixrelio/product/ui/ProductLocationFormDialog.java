/*
 * Collects one storage location for a product, either a new one or an edit of a passed-in
 * location, and saves it before the dialog closes. The OK button's event filter runs validate and
 * then trySave, and the click only goes on to close the dialog when both succeed. The result
 * converter then hands back the location kept in savedResult. Cancel, or closing the window, gives
 * an empty result. The "+ New Zone" button opens StorageZoneFormDialog, then reloads the zone list
 * and selects the zone that dialog creates.
 */
package com.ixrelio.product.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductLocation;
import com.ixrelio.product.ProductLocationService;
import com.ixrelio.product.StorageZone;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.util.StringConverter;

/**
 * Modal form used both to add a new {@link ProductLocation} to a
 * {@link Product} and to edit an already-assigned one. Always writes
 * through {@link ProductLocationService} (assign/update).
 */
public class ProductLocationFormDialog extends Dialog<ProductLocation> {

    private final ProductLocationService locationService =
            SpringContextHolder.getBean(ProductLocationService.class);

    private final Product product;
    private final ProductLocation existing;
    /**
     * True when an existing location was passed in; it picks the title, whether the fields are
     * pre-filled, and whether trySave updates or assigns.
     */
    private final boolean isEdit;

    private final ComboBox<StorageZone> zoneBox = new ComboBox<>();
    private final Button addZoneButton = new Button("+ New Zone");
    private final TextField rackField = new TextField();
    private final TextField shelfField = new TextField();
    private final TextField binField = new TextField();
    private final CheckBox primaryCheck = new CheckBox("Primary location for this product");
    private final TextArea notesArea = new TextArea();
    private final Label errorLabel = new Label();

    /**
     * Written by the OK filter after each save attempt and read by the result converter; it holds
     * null after a failed attempt.
     */
    private ProductLocation savedResult;

    /** Pass {@code null} as {@code existing} to add a new location; otherwise it is edited. */
    public ProductLocationFormDialog(Product product, ProductLocation existing) {
        this.product = product;
        this.existing = existing;
        this.isEdit = existing != null;

        setTitle(isEdit ? "Edit Storage Location" : "Add Storage Location");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // buildForm loads the zone list here, before populateFromExisting below sets the selected
        // zone.
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(450);

        if (isEdit) {
            populateFromExisting();
        }

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Runs only after the OK filter has let the click through, so savedResult already holds
        // the saved location; any other button gives null and showAndWait returns empty.
        setResultConverter(buttonType -> buttonType == ButtonType.OK ? savedResult : null);

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // A filter rather than a handler, so it runs before the dialog acts on OK; consuming the
        // event keeps the dialog open with the message shown in errorLabel.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate()) {
                event.consume();
                return;
            }
            savedResult = trySave();
            if (savedResult == null) {
                event.consume();
            }
        });
    }

    private GridPane buildForm() {
        refreshZones();
        // Only toString is used, to show zone names; the box is never made editable here, so the
        // null from fromString is not reached.
        zoneBox.setConverter(new StringConverter<>() {
            @Override public String toString(StorageZone z) { return z == null ? "" : z.getName(); }
            @Override public StorageZone fromString(String s) { return null; }
        });
        zoneBox.setMaxWidth(Double.MAX_VALUE);

        addZoneButton.setStyle(UiTheme.secondaryButtonStyle());
        addZoneButton.setOnAction(e -> {
            StorageZoneFormDialog add = new StorageZoneFormDialog();
            // An empty result means the zone dialog was cancelled and the list stays as it is;
            // otherwise the list is reloaded so it includes the new zone, which is then selected.
            add.showAndWait().ifPresent(newZone -> {
                refreshZones();
                zoneBox.setValue(newZone);
            });
        });

        HBox zoneRow = new HBox(8, zoneBox, addZoneButton);
        HBox.setHgrow(zoneBox, Priority.ALWAYS);

        rackField.setPromptText("Optional");
        shelfField.setPromptText("Optional");
        binField.setPromptText("Optional");
        notesArea.setPrefRowCount(2);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setMinWidth(150);
        labelCol.setHgrow(Priority.NEVER);

        ColumnConstraints inputCol = new ColumnConstraints();
        inputCol.setHgrow(Priority.ALWAYS);
        inputCol.setFillWidth(true);

        grid.getColumnConstraints().addAll(labelCol, inputCol);

        int row = 0;
        grid.addRow(row++, label("Zone*"), zoneRow);
        grid.addRow(row++, label("Rack"), rackField);
        grid.addRow(row++, label("Shelf"), shelfField);
        grid.addRow(row++, label("Bin"), binField);
        grid.add(primaryCheck, 0, row++, 2, 1);
        grid.addRow(row++, label("Notes"), notesArea);
        grid.add(errorLabel, 0, row, 2, 1);

        // Let the text inputs stretch across the input column.
        for (TextInputControl c : List.of(rackField, shelfField, binField, notesArea)) {
            GridPane.setHgrow(c, Priority.ALWAYS);
            c.setMaxWidth(Double.MAX_VALUE);
        }

        return grid;
    }

    private Label label(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        l.setAlignment(Pos.CENTER_RIGHT);
        // Keeps the label from shrinking below its text width and being cut off when the dialog
        // narrows.
        l.setMinWidth(Region.USE_PREF_SIZE);
        return l;
    }

    /**
     * Replaces the items with a fresh service query but restores the current selection, so
     * reloading does not drop the user's choice.
     */
    private void refreshZones() {
        StorageZone current = zoneBox.getValue();
        zoneBox.setItems(FXCollections.observableArrayList(locationService.findAllZones()));
        if (current != null) {
            zoneBox.setValue(current);
        }
    }

    private void populateFromExisting() {
        zoneBox.setValue(existing.getZone());
        rackField.setText(existing.getRack());
        shelfField.setText(existing.getShelf());
        binField.setText(existing.getBin());
        primaryCheck.setSelected(existing.isPrimaryLocation());
        notesArea.setText(existing.getNotes());
    }

    /**
     * The zone is the only required field; rack, shelf, bin and notes may be empty. Any earlier
     * message is cleared first.
     */
    private boolean validate() {
        errorLabel.setText("");
        if (zoneBox.getValue() == null) {
            errorLabel.setText("Select or add a zone.");
            return false;
        }
        return true;
    }

    /**
     * Called only after validate, so the zone is non-null. Texts are passed as typed, without
     * trimming. In edit mode the existing location's id is updated; otherwise a new location is
     * assigned to the product's id. Any exception is caught and its message shown, and the null
     * return tells the OK filter to keep the dialog open.
     */
    private ProductLocation trySave() {
        ProductLocationService.LocationRequest req = new ProductLocationService.LocationRequest(
                zoneBox.getValue().getId(),
                rackField.getText(), shelfField.getText(), binField.getText(),
                primaryCheck.isSelected(), notesArea.getText());
        try {
            return isEdit
                    ? locationService.updateLocation(existing.getId(), req)
                    : locationService.assignLocation(product.getId(), req);
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return null;
        }
    }
}
