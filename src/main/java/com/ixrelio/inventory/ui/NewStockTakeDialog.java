/*
 * Builds a modal form that starts a stock take session covering every product, one category, or a
 * multi-selected list of products, with optional notes. Services are looked up when the dialog is
 * constructed, and the categories and products are loaded once while the form is built. Pressing
 * OK runs validate and then tryStart, which calls the stock take service and stores the new
 * session in savedResult for the result converter to return. If validation fails or the service
 * throws, the OK event is consumed, so the dialog stays open and shows the message in errorLabel.
 */
package com.ixrelio.inventory.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.inventory.StockTakeService;
import com.ixrelio.inventory.StockTakeSession;
import com.ixrelio.product.Category;
import com.ixrelio.product.CategoryRepository;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.security.SessionContext;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.StringConverter;

/** Configure a new stock take session: the scope is all products, a category, or a hand-picked list. */
public class NewStockTakeDialog extends Dialog<StockTakeSession> {

    /**
     * Looked up once per dialog instance when the fields are initialised, before the constructor
     * body runs.
     */
    private final StockTakeService stockTakeService = SpringContextHolder.getBean(StockTakeService.class);
    private final CategoryRepository categoryRepository = SpringContextHolder.getBean(CategoryRepository.class);
    private final ProductService productService = SpringContextHolder.getBean(ProductService.class);
    private final SessionContext sessionContext = SpringContextHolder.getBean(SessionContext.class);

    private final ToggleGroup scopeGroup = new ToggleGroup();
    private final RadioButton allRadio = new RadioButton("Entire inventory");
    private final RadioButton categoryRadio = new RadioButton("One category");
    private final RadioButton selectedRadio = new RadioButton("Selected products");

    private final ComboBox<Category> categoryBox = new ComboBox<>();
    private final ListView<Product> productListView = new ListView<>();
    private final TextArea notesArea = new TextArea();
    private final Label errorLabel = new Label();

    /**
     * Set only by the OK event filter and null after a failed start; the converter returns it only
     * for OK, so Cancel always yields null.
     */
    private StockTakeSession savedResult;

    public NewStockTakeDialog() {
        setTitle("New Stock Take");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(420);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Runs only after the OK filter has let the event through, so savedResult already holds
        // the started session at this point.
        setResultConverter(b -> b == ButtonType.OK ? savedResult : null);

        // Intercept OK: validate before closing.
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // An event filter sees the action before the dialog's own close handling, so consuming it
        // here keeps the dialog open.
        okButton.addEventFilter(ActionEvent.ACTION, ev -> {
            if (!validate()) { ev.consume(); return; }
            savedResult = tryStart();
            // A null session means tryStart has already put the error into errorLabel, so the user
            // stays on the form to retry.
            if (savedResult == null) ev.consume();
        });
    }

    private VBox buildForm() {
        allRadio.setToggleGroup(scopeGroup);
        categoryRadio.setToggleGroup(scopeGroup);
        selectedRadio.setToggleGroup(scopeGroup);
        // Entire inventory is the default scope, which is why both scope inputs start disabled
        // below.
        allRadio.setSelected(true);

        categoryBox.setItems(FXCollections.observableArrayList(categoryRepository.findAll()));
        categoryBox.setConverter(new StringConverter<>() {
            @Override public String toString(Category c) { return c == null ? "" : c.getName(); }
            // The combo box is not editable, so typed text is never turned back into a category.
            @Override public Category fromString(String s) { return null; }
        });
        categoryBox.setMaxWidth(Double.MAX_VALUE);
        categoryBox.setDisable(true);

        productListView.setItems(FXCollections.observableArrayList(productService.findAll()));
        productListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        productListView.setCellFactory(lv -> new ListCell<>() {
            @Override protected void updateItem(Product p, boolean empty) {
                super.updateItem(p, empty);
                // An empty or reused cell gets its text cleared so a stale product name does not
                // linger.
                setText(empty || p == null ? null : p.getName() + "  (" + p.getCode() + ")");
            }
        });
        productListView.setPrefHeight(160);
        productListView.setDisable(true);

        // Enables only the input for the chosen scope; a selection left in a disabled input is
        // kept but ignored, because tryStart reads only the chosen scope's input.
        scopeGroup.selectedToggleProperty().addListener((obs, old, val) -> {
            categoryBox.setDisable(val != categoryRadio);
            productListView.setDisable(val != selectedRadio);
        });

        notesArea.setPromptText("Notes for this stock take (optional)");
        notesArea.setPrefRowCount(2);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(8);
        grid.addRow(0, allRadio);
        grid.addRow(1, categoryRadio, categoryBox);
        grid.addRow(2, selectedRadio, productListView);
        GridPane.setHgrow(categoryBox, Priority.ALWAYS);
        GridPane.setHgrow(productListView, Priority.ALWAYS);

        VBox box = new VBox(14, grid, notesArea, errorLabel);
        box.setPadding(new Insets(16, 8, 8, 8));
        return box;
    }

    private boolean validate() {
        // Clears the message from a previous attempt before checking again.
        errorLabel.setText("");
        // The entire-inventory scope needs no input, so it always passes.
        if (scopeGroup.getSelectedToggle() == categoryRadio && categoryBox.getValue() == null) {
            errorLabel.setText("Select a category.");
            return false;
        }
        if (scopeGroup.getSelectedToggle() == selectedRadio &&
                productListView.getSelectionModel().getSelectedItems().isEmpty()) {
            errorLabel.setText("Select at least one product.");
            return false;
        }
        return true;
    }

    private StockTakeSession tryStart() {
        // Any toggle other than the category or selected radio maps to ALL_PRODUCTS.
        StockTakeSession.Scope scope = scopeGroup.getSelectedToggle() == categoryRadio
                ? StockTakeSession.Scope.BY_CATEGORY
                : scopeGroup.getSelectedToggle() == selectedRadio
                ? StockTakeSession.Scope.SELECTED_PRODUCTS
                : StockTakeSession.Scope.ALL_PRODUCTS;

        // validate has already rejected a missing category for this scope, so getValue is non-null
        // here.
        Long categoryId = scope == StockTakeSession.Scope.BY_CATEGORY
                ? categoryBox.getValue().getId() : null;

        // The service gets a list of ids only for SELECTED_PRODUCTS and null for every other
        // scope, never an empty list.
        List<Long> productIds = scope == StockTakeSession.Scope.SELECTED_PRODUCTS
                ? productListView.getSelectionModel().getSelectedItems().stream()
                        .map(Product::getId).toList()
                : null;

        // With no signed-in user, the session starts with a null user id.
        Long userId = sessionContext.getCurrentUser() != null
                ? sessionContext.getCurrentUser().getId() : null;

        try {
            // Notes are passed as typed; an untouched area gives an empty string rather than null.
            return stockTakeService.startSession(scope, categoryId, productIds, userId, notesArea.getText());
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return null;
        }
    }
}
