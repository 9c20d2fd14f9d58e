/*
 * Shows one product's details in a modal dialog. The layout is split vertically, with an image
 * gallery above and a grid of fields below, and buttons open the stock-history and cost-batch
 * dialogs. The constructor builds the layout through buildContent, which queries the location,
 * tag, attribute and relationship services synchronously, then calls loadImages, which fills the
 * thumbnail strip and main preview. Image bytes are read on background threads through
 * ImageStorageService, and decoded images are kept in a static cache keyed by storage path, so
 * opening the dialog again for the same product reuses them. label and value give every grid row
 * consistent caption and content styling.
 */
package com.ixrelio.product.ui;

import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.inventory.ui.BatchHistoryDialog;
import com.ixrelio.inventory.ui.ProductHistoryDialog;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductAttribute;
import com.ixrelio.product.ProductAttributeService;
import com.ixrelio.product.ProductImage;
import com.ixrelio.product.ProductImageService;
import com.ixrelio.product.ProductLocation;
import com.ixrelio.product.ProductLocationService;
import com.ixrelio.product.ProductRelationship;
import com.ixrelio.product.ProductRelationshipService;
import com.ixrelio.product.ProductTag;
import com.ixrelio.product.ProductTagService;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Modality;
import javafx.stage.Screen;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class ProductDetailDialog extends Dialog<Void> {

    /**
     * Shared by every instance of this dialog and keyed by the storage path passed to readImage;
     * entries are only added and read here, never removed, so decoded images stay in memory for
     * the life of the class.
     */
    private static final Map<String, Image> imageCache = new ConcurrentHashMap<>();
    private final Product product;

    /**
     * Services are looked up from the Spring context while the dialog is constructed, so the
     * context must already be running before any ProductDetailDialog is created.
     */
    private final ProductImageService productImageService = SpringContextHolder.getBean(ProductImageService.class);
    private final ImageStorageService imageStorageService = SpringContextHolder.getBean(ImageStorageService.class);
    private final ProductLocationService locationService = SpringContextHolder.getBean(ProductLocationService.class);
    private final ProductTagService tagService = SpringContextHolder.getBean(ProductTagService.class);
    private final ProductAttributeService attributeService = SpringContextHolder.getBean(ProductAttributeService.class);
    private final ProductRelationshipService relationshipService = SpringContextHolder.getBean(ProductRelationshipService.class);

    /**
     * Held as fields because both the layout and the asynchronous loaders use the same nodes:
     * loadPreview swaps mainPreview's image and loadImages appends thumbnails to thumbnailPane.
     */
    private final ImageView mainPreview = new ImageView();
    private final FlowPane thumbnailPane = new FlowPane();
    private String requestedPreviewPath;

    public ProductDetailDialog(Product product) {
        this.product = product;
        setTitle("Product Details — " + product.getName());
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // Content is built before loadImages runs, so the gallery nodes are already placed in the
        // layout when the loaders start setting images.
        getDialogPane().setContent(buildContent());

        // Set a taller, properly sized dialog
        double screenHeight = Screen.getPrimary().getVisualBounds().getHeight();
        // Height is capped at 85% of the primary screen's usable area, and the preferred height is
        // 700 or that cap, whichever is smaller. For example, a 1040-pixel visual height gives a
        // cap of 884 and a preferred height of 700, while a 728-pixel one gives 618.8 for both.
        double maxHeight = screenHeight * 0.85;
        getDialogPane().setMaxHeight(maxHeight);
        getDialogPane().setPrefHeight(Math.min(700, maxHeight));
        getDialogPane().setPrefWidth(800);

        loadImages();
    }

    private ScrollPane buildContent() {
        // Header
        Label nameLabel = new Label(product.getName());
        nameLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 20));
        nameLabel.setTextFill(Color.web("#1E2B3C"));
        Label codeLabel = new Label("Code: " + product.getCode());
        codeLabel.setFont(Font.font("Segoe UI", 14));
        codeLabel.setTextFill(Color.web("#6B7688"));
        HBox header = new HBox(12, nameLabel, codeLabel);
        header.setAlignment(Pos.CENTER_LEFT);

        // Image gallery
        mainPreview.setPreserveRatio(true);
        mainPreview.setFitWidth(350);
        mainPreview.setFitHeight(350);
        mainPreview.setSmooth(true);
        mainPreview.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 8;");

        thumbnailPane.setHgap(8);
        thumbnailPane.setVgap(8);
        thumbnailPane.setPadding(new Insets(8, 0, 8, 0));
        thumbnailPane.setAlignment(Pos.CENTER_LEFT);
        ScrollPane thumbScroll = new ScrollPane(thumbnailPane);
        thumbScroll.setFitToWidth(true);
        thumbScroll.setMaxHeight(100);
        thumbScroll.setStyle("-fx-background-color: transparent;");

        VBox imageBox = new VBox(8, mainPreview, thumbScroll);
        imageBox.setAlignment(Pos.TOP_CENTER);
        imageBox.setPadding(new Insets(4));

        // Details grid
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(12);
        detailsGrid.setVgap(6);
        detailsGrid.setPadding(new Insets(12));

        // row is post-incremented on every addRow, so each field lands on the next grid row in the
        // order written, and rows can be inserted anywhere without renumbering.
        int row = 0;
        detailsGrid.addRow(row++, label("Category"),
                value(product.getCategory() != null ? product.getCategory().getName() : "-"));
        detailsGrid.addRow(row++, label("Brand"),
                value(product.getBrand() != null ? product.getBrand() : "-"));
        detailsGrid.addRow(row++, label("Unit of Measure"),
                value(product.getUnitOfMeasure() != null ? product.getUnitOfMeasure() : "-"));
        detailsGrid.addRow(row++, label("Buying Price"),
                value(formatMoney(product.getBuyingPrice())));
        detailsGrid.addRow(row++, label("Selling Price"),
                value(formatMoney(product.getSellingPrice())));
        detailsGrid.addRow(row++, label("Minimum Price"),
                value(formatMoney(product.getMinSellingPrice())));
        // Quantity goes through plain, so 12.500 becomes "12.5", followed by the unit of measure
        // when one is set, e.g. "12.5 box".
        detailsGrid.addRow(row++, label("Stock on Hand"),
                value(plain(product.getQuantityOnHand()) +
                      (product.getUnitOfMeasure() != null ? " " + product.getUnitOfMeasure() : "")));
        detailsGrid.addRow(row++, label("Reorder Level"),
                value(plain(product.getReorderLevel()) +
                      (product.getUnitOfMeasure() != null ? " " + product.getUnitOfMeasure() : "")));
        detailsGrid.addRow(row++, label("Status"),
                value(product.isLowStock() ? "Low stock" : "OK"));
        detailsGrid.addRow(row++, label("Description"),
                value(product.getDescription() != null ? product.getDescription() : "-"));

        // Primary location
        String location = locationService.primaryLocationForProduct(product.getId())
                .map(ProductLocation::displayPath)
                .orElse("Not set");
        detailsGrid.addRow(row++, label("Primary Location"), value(location));

        // Tags
        String tags = tagService.findTagIdsForProduct(product.getId()).stream()
                .map(id -> tagService.findAll().stream().filter(t -> t.getId().equals(id)).findFirst().orElse(null))
                .filter(t -> t != null)
                .map(ProductTag::getName)
                .reduce((a, b) -> a + ", " + b)
                .orElse("-");
        detailsGrid.addRow(row++, label("Tags"), value(tags));

        // Attributes
        StringBuilder attrs = new StringBuilder();
        // Attributes are joined as "key: value" pairs separated by commas; the separator is added
        // only after the first pair, so none leads or trails.
        for (ProductAttribute attr : attributeService.findByProduct(product.getId())) {
            if (attrs.length() > 0) attrs.append(", ");
            attrs.append(attr.getAttributeKey()).append(": ").append(attr.getAttributeValue());
        }
        detailsGrid.addRow(row++, label("Attributes"), value(attrs.length() > 0 ? attrs.toString() : "-"));

        // Relationships
        StringBuilder rels = new StringBuilder();
        for (ProductRelationship rel : relationshipService.findByProduct(product.getId())) {
            // Relationships are separated by newlines, so the wrapping value label shows each as
            // "Type: Related product name" on its own line.
            if (rels.length() > 0) rels.append("\n");
            rels.append(humanize(rel.getRelationshipType()))
                .append(": ").append(rel.getRelatedProduct().getName());
        }
        detailsGrid.addRow(row++, label("Relationships"), value(rels.length() > 0 ? rels.toString() : "-"));

        // Action buttons
        Button historyButton = new Button("View Stock History", new FontIcon(Feather.CLOCK));
        historyButton.setStyle(UiTheme.secondaryButtonStyle());
        // Each click constructs a new child dialog, and showAndWait blocks until it closes while
        // this dialog stays open beneath it.
        historyButton.setOnAction(e -> new ProductHistoryDialog(product).showAndWait());

        Button batchButton = new Button("View Cost Batches", new FontIcon(Feather.BOX));
        batchButton.setStyle(UiTheme.secondaryButtonStyle());
        batchButton.setOnAction(e -> new BatchHistoryDialog(product).showAndWait());

        HBox buttonRow = new HBox(12, historyButton, batchButton);
        buttonRow.setAlignment(Pos.CENTER);

        // Split pane: images top, details bottom
        SplitPane split = new SplitPane();
        split.setOrientation(javafx.geometry.Orientation.VERTICAL);
        split.getItems().addAll(imageBox, detailsGrid);
        // Initially gives the image gallery 45% of the split's height; the user can drag the
        // divider.
        split.setDividerPositions(0.45);

        VBox root = new VBox(12, header, split, buttonRow);
        root.setPadding(new Insets(16));
        // Lets the split pane absorb extra vertical space, so the header and button row keep their
        // preferred heights.
        VBox.setVgrow(split, Priority.ALWAYS);

        ScrollPane scroll = new ScrollPane(root);
        scroll.setFitToWidth(true);
        // Fitting to both width and height makes the root fill the viewport. Horizontal scrolling
        // is disabled, and a vertical bar appears only when the content exceeds the dialog height.
        scroll.setFitToHeight(true);
        scroll.setStyle("-fx-background-color: transparent; -fx-background: #F4F6F9;");
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        return scroll;
    }

    private Label label(String text) {
        Label l = new Label(text);
        l.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 13));
        l.setTextFill(Color.web("#1E2B3C"));
        // A fixed minimum width keeps all captions in the first grid column aligned and stops the
        // grid from squeezing them.
        l.setMinWidth(120);
        return l;
    }

    private Label value(String text) {
        Label l = new Label(text);
        l.setFont(Font.font("Segoe UI", 13));
        l.setTextFill(Color.web("#1E2B3C"));
        l.setWrapText(true);
        // Keeps the grid from shrinking the value label below its preferred width.
        l.setMinWidth(Region.USE_PREF_SIZE);
        return l;
    }

    private void loadImages() {
        // Stored gallery images take precedence; the product's own image path is used only when
        // the service returns none.
        List<ProductImage> images = productImageService.getImagesForProduct(product.getId());
        if (images.isEmpty()) {
            // Fall back to the product's own image path
            String path = product.getImagePath();
            if (path != null && !path.isBlank()) {
                // Wraps the product's path in a ProductImage so the loop below handles both
                // sources the same way; only its image path is read afterwards.
                ProductImage fake = new ProductImage(product, path, true, 0);
                images = List.of(fake);
            }
        }

        // With no images at all, a text placeholder is added and the method returns before any
        // preview load is requested, leaving mainPreview empty.
        if (images.isEmpty()) {
            Label noImage = new Label("No images available");
            noImage.setStyle("-fx-text-fill: #6B7688;");
            thumbnailPane.getChildren().add(noImage);
            return;
        }

        for (ProductImage img : images) {
            ImageView thumb = new ImageView();
            thumb.setFitWidth(70);
            thumb.setFitHeight(70);
            thumb.setPreserveRatio(true);
            thumb.setSmooth(true);
            StackPane frame = new StackPane(thumb);
            frame.setStyle("-fx-cursor: hand; -fx-border-color: transparent; -fx-border-width: 2;");
            // Clicking a thumbnail loads that image into the main preview and moves the accent
            // border to its frame; the instanceof check skips any child that is not a frame when
            // clearing borders.
            thumb.setOnMouseClicked(e -> {
                loadPreview(img.getImagePath());
                thumbnailPane.getChildren().forEach(node -> {
                    if (node instanceof StackPane) {
                        node.setStyle("-fx-cursor: hand; -fx-border-color: transparent; -fx-border-width: 2;");
                    }
                });
                frame.setStyle("-fx-cursor: hand; -fx-border-color: " + UiTheme.COLOR_ACCENT + "; -fx-border-width: 2;");
            });
            // The thumbnail is added to the pane immediately and receives its image later if it
            // has to be loaded in the background.
            loadThumbnail(img.getImagePath(), thumb);
            thumbnailPane.getChildren().add(frame);
        }

        // The first image is previewed and its thumbnail highlighted, so the gallery opens with a
        // selection; the instanceof check guards against the first child being something other
        // than a thumbnail.
        loadPreview(images.get(0).getImagePath());
        if (!thumbnailPane.getChildren().isEmpty() && thumbnailPane.getChildren().get(0) instanceof StackPane) {
            thumbnailPane.getChildren().get(0).setStyle(
                    "-fx-cursor: hand; -fx-border-color: " + UiTheme.COLOR_ACCENT + "; -fx-border-width: 2;");
        }
    }

    private void loadThumbnail(String path, ImageView target) {
        // A null path is skipped, leaving the target blank.
        if (path == null) return;
        Image cached = imageCache.get(path);
        // A cache hit sets the image synchronously and starts no thread.
        if (cached != null) {
            target.setImage(cached);
            return;
        }
        // call runs on a new thread for each load, reading the stored bytes through
        // ImageStorageService and decoding them; try-with-resources closes the stream even if
        // decoding throws.
        Task<Image> task = new Task<>() {
            @Override
            protected Image call() throws Exception {
                try (InputStream in = imageStorageService.readImage(path)) {
                    return new Image(in);
                }
            }
        };
        // Succeeded handlers run on the JavaFX application thread. The decoded image is cached
        // under its path before it is shown, so later requests for the same path hit the cache.
        task.setOnSucceeded(e -> {
            Image img = task.getValue();
            if (img != null) {
                imageCache.put(path, img);
                Platform.runLater(() -> target.setImage(img));
            }
        });
        // A failed read or decode leaves the target without an image and reports nothing to the
        // user.
        task.setOnFailed(e -> { /* silently ignore */ });
        new Thread(task).start();
    }

    /**
     * Uses the same cache-then-background pattern as loadThumbnail, but the result replaces the
     * main preview image.
     */
    private void loadPreview(String path) {
        if (path == null) return;
        requestedPreviewPath = path;
        Image cached = imageCache.get(path);
        if (cached != null) {
            mainPreview.setImage(cached);
            return;
        }
        Task<Image> task = new Task<>() {
            @Override
            protected Image call() throws Exception {
                try (InputStream in = imageStorageService.readImage(path)) {
                    return new Image(in);
                }
            }
        };
        task.setOnSucceeded(e -> {
            Image img = task.getValue();
            if (img != null) {
                imageCache.put(path, img);
                Platform.runLater(() -> {
                    if (path.equals(requestedPreviewPath)) mainPreview.setImage(img);
                });
            }
        });
        task.setOnFailed(e -> { /* silently ignore */ });
        new Thread(task).start();
    }

    private String plain(BigDecimal value) {
        // Null reads as "0". stripTrailingZeros drops redundant decimals and toPlainString avoids
        // exponent form, so 100.00 becomes "100" rather than "1E+2".
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }

    private String formatMoney(BigDecimal amount) {
        // Formats with grouping separators and two decimals under the default locale, e.g. 1234.5
        // becomes "UGX 1,234.50"; null becomes "UGX 0" without decimals.
        return amount == null ? "UGX 0" : "UGX " + String.format("%,.2f", amount);
    }

    private String humanize(ProductRelationship.RelationshipType type) {
        // Turns an enum constant name into title-case words, e.g. a constant named ABC_DEF becomes
        // "Abc Def". Each underscore-separated segment must be non-empty, since charAt(0) is
        // called on every word.
        String[] words = type.name().toLowerCase().split("_");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }
}
