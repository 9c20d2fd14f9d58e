/*
 * Shows a bundle's components read-only in a modal window, either as a table or as a grid of cards
 * with thumbnails. The constructor builds both views, stacks them in one container and shows only
 * one at a time; the toggle buttons call switchView to swap them. refreshViews fills the table and
 * builds one card per component, fetching default images for all products in one service call.
 * Card images load on background threads and are stored in a static map that every instance of the
 * dialog shares.
 */
package com.ixrelio.bundle.ui;

import com.ixrelio.bundle.BundleComponent;
import com.ixrelio.bundle.ProductBundle;
import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductImage;
import com.ixrelio.product.ProductImageService;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Read-only view of a ProductBundle's components.
 * Toggles between a list (table) view and a thumbnail view.
 */
public class BundleItemsDialog extends Stage {

    /**
     * Keyed by storage path and shared across all dialog instances. Entries are only added here
     * and never removed, and an image whose isError is true is never stored.
     */
    private static final Map<String, Image> imageCache = new ConcurrentHashMap<>();

    private final ProductBundle bundle;
    /**
     * Read once from the bundle; the constructor must see a non-null list because
     * components.size() is used in the header.
     */
    private final List<BundleComponent> components;

    private final ToggleButton listToggle = new ToggleButton("List", new FontIcon(Feather.LIST));
    private final ToggleButton thumbToggle = new ToggleButton("Thumbnails", new FontIcon(Feather.GRID));
    /**
     * Makes the two toggles mutually exclusive. Clicking the already selected toggle can leave
     * neither selected, but the view still follows the button last clicked.
     */
    private final ToggleGroup viewToggleGroup = new ToggleGroup();

    private final TableView<BundleComponent> listView = new TableView<>();
    private final ScrollPane thumbScrollPane = new ScrollPane();
    private final FlowPane thumbFlowPane = new FlowPane();

    public BundleItemsDialog(ProductBundle bundle) {
        this.bundle = bundle;
        this.components = bundle.getComponents();

        setTitle("Bundle Items: " + bundle.getName());
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.DECORATED);
        setResizable(true);

        VBox root = new VBox(10);
        root.setPadding(new Insets(20));
        root.setAlignment(Pos.TOP_CENTER);

        // Header info
        Label nameLabel = new Label(bundle.getName());
        nameLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
        nameLabel.setTextFill(Color.web("#1E2B3C"));

        Label infoLabel = new Label("Code: " + bundle.getCode() + "  |  "
                + components.size() + " component(s)  |  Status: "
                + (bundle.isCurrentlyAvailable() ? "Available" : "Not Available"));
        infoLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");

        // View toggle buttons
        listToggle.setToggleGroup(viewToggleGroup);
        thumbToggle.setToggleGroup(viewToggleGroup);
        listToggle.setSelected(true);
        listToggle.setStyle(UiTheme.secondaryButtonStyle());
        thumbToggle.setStyle(UiTheme.secondaryButtonStyle());

        // Each handler passes a fixed boolean, so the shown view depends only on which button
        // fired, not on the toggles' selection state.
        listToggle.setOnAction(e -> switchView(true));
        thumbToggle.setOnAction(e -> switchView(false));

        // Build list view
        buildListView();
        // Build thumbnail view
        buildThumbnailView();

        // Container that shows one or the other
        VBox viewContainer = new VBox(listView, thumbScrollPane);
        viewContainer.setAlignment(Pos.TOP_LEFT);
        VBox.setVgrow(listView, Priority.ALWAYS);
        VBox.setVgrow(thumbScrollPane, Priority.ALWAYS);
        // A preferred height of zero plus Vgrow ALWAYS makes the visible control's height come
        // from the space the container hands out, not from its own preferred size.
        listView.setPrefHeight(0);
        thumbScrollPane.setPrefHeight(0);
        listView.setVisible(true);
        listView.setManaged(true);
        // Hidden and unmanaged together so the thumbnail pane takes no layout space; switchView
        // keeps both flags in step for each view.
        thumbScrollPane.setVisible(false);
        thumbScrollPane.setManaged(false);

        // Close button
        Button closeButton = new Button("Close");
        closeButton.setStyle(UiTheme.primaryButtonStyle());
        closeButton.setOnAction(e -> close());

        VBox topBar = new VBox(5, nameLabel, infoLabel);
        HBox toggleBar = new HBox(10, listToggle, thumbToggle);
        toggleBar.setAlignment(Pos.CENTER_LEFT);

        root.getChildren().addAll(topBar, toggleBar, viewContainer, closeButton);
        VBox.setVgrow(viewContainer, Priority.ALWAYS);

        // The 700-pixel initial width leaves room for the flow pane's preferred wrap of 600 plus
        // the root's 20-pixel padding on each side.
        Scene scene = new Scene(root, 700, 500);
        setScene(scene);

        // Initial data population
        refreshViews();
    }

    // ── Build helpers ────────────────────────────────────────────────────────────

    private void buildListView() {
        // Runs before refreshViews, which the constructor calls last so the columns and flow pane
        // exist before data is loaded.
        TableColumn<BundleComponent, String> productCol = new TableColumn<>("Product");
        // Each component is expected to have a non-null product; the code and name columns
        // dereference it without a check.
        productCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getProduct().getName()));
        productCol.setPrefWidth(200);

        TableColumn<BundleComponent, String> codeCol = new TableColumn<>("Code");
        codeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getProduct().getCode()));

        TableColumn<BundleComponent, String> qtyCol = new TableColumn<>("Quantity");
        // stripTrailingZeros drops redundant zeros and toPlainString avoids exponent form. For
        // example, 2.500 shows as 2.5 and 10.00 as 10, not 1E+1.
        qtyCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getQuantity().stripTrailingZeros().toPlainString()));

        TableColumn<BundleComponent, String> unitCol = new TableColumn<>("Unit");
        // The component's own unit wins; only when it is null does the product's unit appear. The
        // cards receive only the component's unit.
        unitCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getUnitOfMeasure() != null ? c.getValue().getUnitOfMeasure()
                        : c.getValue().getProduct().getUnitOfMeasure()));

        TableColumn<BundleComponent, String> optionalCol = new TableColumn<>("Optional");
        optionalCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().isOptionalComponent() ? "Yes" : "No"));

        TableColumn<BundleComponent, String> notesCol = new TableColumn<>("Notes");
        // Null notes become an empty string so the cell stays blank.
        notesCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getNotes() != null ? c.getValue().getNotes() : ""));

        listView.getColumns().addAll(productCol, codeCol, qtyCol, unitCol, optionalCol, notesCol);
        // Columns are stretched to fill the table width, so the 200-pixel product width acts as a
        // starting size rather than a fixed one.
        listView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // Shown when the item list is empty; the thumbnail view adds its own matching label in
        // refreshViews.
        listView.setPlaceholder(new Label("This bundle has no components."));
    }

    private void buildThumbnailView() {
        thumbFlowPane.setHgap(16);
        thumbFlowPane.setVgap(16);
        thumbFlowPane.setPadding(new Insets(10));
        thumbFlowPane.setAlignment(Pos.TOP_LEFT);
        // With fitToWidth, the scroll pane sizes the flow pane to its viewport, so cards wrap at
        // the window width. At 600 pixels, three 180-pixel cards with two 16-pixel gaps (572) fit
        // inside the 10-pixel padding.
        thumbFlowPane.setPrefWrapLength(600);

        thumbScrollPane.setContent(thumbFlowPane);
        thumbScrollPane.setFitToWidth(true);
        thumbScrollPane.setFitToHeight(false);
        thumbScrollPane.setStyle("-fx-background-color: transparent;");
    }

    /**
     * Rebuilds both views from components: the table gets a new observable list and the flow pane
     * is cleared first, so repeated calls never duplicate cards.
     */
    private void refreshViews() {
        // List view
        listView.setItems(FXCollections.observableArrayList(components));

        // Thumbnail view
        thumbFlowPane.getChildren().clear();
        if (components.isEmpty()) {
            Label empty = new Label("This bundle has no components.");
            empty.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
            thumbFlowPane.getChildren().add(empty);
            return;
        }

        // Looked up from the Spring context only when there is at least one component.
        ProductImageService imageService = SpringContextHolder.getBean(ProductImageService.class);

        // Batch-load default images
        List<Long> productIds = components.stream()
                .map(c -> c.getProduct().getId())
                .collect(Collectors.toList());
        // One batched lookup for every product id instead of a query per card. A product listed
        // twice contributes its id twice.
        Map<Long, ProductImage> defaultImages = imageService.findDefaultImagesByProductIds(productIds);

        for (BundleComponent comp : components) {
            Product product = comp.getProduct();
            ProductImage defaultImg = defaultImages.get(product.getId());
            // A product's default image path takes priority over the product's own image path; if
            // both are null, the card shows the placeholder icon.
            String imagePath = defaultImg != null ? defaultImg.getImagePath() : product.getImagePath();

            VBox card = createComponentCard(product, comp.getQuantity(), comp.getUnitOfMeasure(),
                    comp.isOptionalComponent(), comp.getNotes(), imagePath);
            thumbFlowPane.getChildren().add(card);
        }
    }

    private VBox createComponentCard(Product product, BigDecimal quantity,
                                     String unit, boolean optional, String notes, String imagePath) {
        // The 180-pixel width minus 12 pixels of padding on each side leaves 156, the width of the
        // image box and image view.
        VBox card = new VBox(8);
        card.setPrefWidth(180);
        card.setPadding(new Insets(12));
        card.setStyle(UiTheme.cardStyle());
        card.setAlignment(Pos.TOP_CENTER);

        // Image area
        StackPane imageBox = new StackPane();
        imageBox.setPrefSize(156, 120);
        imageBox.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 8;");

        FontIcon placeholderIcon = new FontIcon(Feather.IMAGE);
        placeholderIcon.setIconSize(32);
        placeholderIcon.setIconColor(Color.web("#6B7688"));

        if (imagePath != null && !imagePath.isBlank()) {
            ImageView imageView = new ImageView();
            imageView.setFitWidth(156);
            imageView.setFitHeight(120);
            // Ratio is not kept, so every image is stretched to exactly 156 by 120 and all cards
            // line up.
            imageView.setPreserveRatio(false);
            imageView.setSmooth(true);

            // loadImage shows either a cached image immediately or the placeholder until the
            // background load finishes.
            loadImage(imagePath, imageView, imageBox, placeholderIcon);
        } else {
            imageBox.getChildren().add(placeholderIcon);
        }

        // Name
        Label nameLabel = new Label(product.getName());
        nameLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 13));
        nameLabel.setTextFill(Color.web("#1E2B3C"));
        nameLabel.setWrapText(true);
        nameLabel.setMaxWidth(160);

        // Quantity
        Label qtyLabel = new Label("Qty: " + quantity.stripTrailingZeros().toPlainString()
                + (unit != null && !unit.isBlank() ? " " + unit : ""));
        qtyLabel.setFont(Font.font("Segoe UI", 11));
        qtyLabel.setTextFill(Color.web("#6B7688"));

        // Optional badge
        Label optionalLabel = new Label(optional ? "Optional" : "Required");
        optionalLabel.setFont(Font.font("Segoe UI", 10));
        // Required components are shown in green and optional ones in grey.
        optionalLabel.setTextFill(optional ? Color.web("#6B7688") : Color.web("#27AE60"));

        VBox infoBox = new VBox(2, nameLabel, qtyLabel, optionalLabel);

        // Notes (if any)
        if (notes != null && !notes.isBlank()) {
            Label notesLabel = new Label(notes);
            notesLabel.setFont(Font.font("Segoe UI", 10));
            notesLabel.setTextFill(Color.web("#6B7688"));
            notesLabel.setWrapText(true);
            notesLabel.setMaxWidth(160);
            infoBox.getChildren().add(notesLabel);
        }

        card.getChildren().addAll(imageBox, infoBox);
        return card;
    }

    private void loadImage(String path, ImageView target, StackPane container, FontIcon placeholder) {
        // A usable cached image is shown at once without starting a thread.
        Image cached = imageCache.get(path);
        if (cached != null && !cached.isError()) {
            container.getChildren().setAll(target);
            target.setImage(cached);
            return;
        }

        // call runs on the new thread. try-with-resources closes the stream after the Image
        // constructor has read it.
        Task<Image> loadTask = new Task<>() {
            @Override
            protected Image call() throws Exception {
                ImageStorageService storage = SpringContextHolder.getBean(ImageStorageService.class);
                try (InputStream in = storage.readImage(path)) {
                    return new Image(in);
                }
            }
        };

        // Task handlers run on the JavaFX application thread, so runLater only defers the swap to
        // a later pulse. An errored image is neither cached nor shown, and the placeholder stays.
        loadTask.setOnSucceeded(e -> {
            Image img = loadTask.getValue();
            if (img != null && !img.isError()) {
                imageCache.put(path, img);
                Platform.runLater(() -> {
                    container.getChildren().setAll(target);
                    target.setImage(img);
                });
            }
        });

        // Exceptions from readImage or from decoding land here and leave the placeholder in place.
        loadTask.setOnFailed(e -> {
            // Keep placeholder icon
        });

        // One new thread per uncached image. Two cards sharing an uncached path each start their
        // own load, because nothing tracks loads in flight.
        new Thread(loadTask).start();
        // Safe to set after start because this method and the success handler both run on the
        // application thread, so the handler cannot replace the content before this line.
        container.getChildren().setAll(placeholder);
    }

    /**
     * Visibility and managed state flip together so the hidden view neither draws nor reserves
     * space in the container.
     */
    private void switchView(boolean showList) {
        listView.setVisible(showList);
        listView.setManaged(showList);
        thumbScrollPane.setVisible(!showList);
        thumbScrollPane.setManaged(!showList);
    }
}
