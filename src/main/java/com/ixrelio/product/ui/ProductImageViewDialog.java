/*
 * Shows a product's images in a resizable modal window, with a large preview that scales with the
 * window, a scrollable strip of thumbnails and a close button. An entry with a stored path is
 * loaded in the background through ImageStorageService and cached in a static map. An entry with
 * only a local file is decoded directly from its file URI and is not cached. The constructor
 * builds the thumbnails, previews the first entry and then sets the scene; clicking a thumbnail
 * previews it and moves the highlight border.
 */
package com.ixrelio.product.ui;

import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductImageService;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Dialog for viewing product images with thumbnail gallery.
 */
public class ProductImageViewDialog extends Stage {

    // Cache for loaded images (filePath -> Image)
    private static final Map<String, Image> imageCache = new ConcurrentHashMap<>();
    
    private final Product product;
    /**
     * Held as given; every thumbnail and preview comes from this list, and an empty list yields an
     * empty strip and no preview.
     */
    private final List<ProductImageService.ImageEntry> entries;
    private final ImageView mainPreview = new ImageView();
    private ProductImageService.ImageEntry previewEntry;
    private final FlowPane thumbnailPane = new FlowPane();

    public ProductImageViewDialog(Product product, List<ProductImageService.ImageEntry> entries) {
        this.product = product;
        this.entries = entries;

        setTitle(product.getName() + " - Image Gallery");
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.UTILITY);
        setResizable(true);

        // Main preview
        mainPreview.setPreserveRatio(true);
        mainPreview.setSmooth(true);
        // The preview's fit box follows the window size through bindings. For a window 840 wide
        // and 700 high, the image fits within 800 by 400, leaving about 300 pixels for the
        // thumbnail strip, button and padding.
        mainPreview.fitWidthProperty().bind(widthProperty().subtract(40));
        mainPreview.fitHeightProperty().bind(heightProperty().subtract(300));

        // Thumbnails
        thumbnailPane.setHgap(8);
        thumbnailPane.setVgap(8);
        thumbnailPane.setPadding(new Insets(10));
        thumbnailPane.setAlignment(Pos.CENTER);

        ScrollPane scrollThumbs = new ScrollPane(thumbnailPane);
        scrollThumbs.setFitToWidth(true);
        // Caps the strip at 160 pixels, enough for one row of 100-pixel thumbnails plus padding,
        // and scrolls beyond that.
        scrollThumbs.setMaxHeight(160);
        scrollThumbs.setStyle("-fx-background-color: transparent;");

        buildThumbnails();
        
        // Load first image as default preview
        if (!entries.isEmpty()) {
            // No thumbnail is highlighted at start; only the preview is set until the user clicks
            // one.
            loadPreview(entries.get(0));
        }

        // Close button
        Button closeButton = new Button("Close");
        closeButton.setStyle(UiTheme.primaryButtonStyle());
        closeButton.setOnAction(e -> close());

        VBox root = new VBox(10, mainPreview, scrollThumbs, closeButton);
        root.setAlignment(Pos.TOP_CENTER);
        root.setPadding(new Insets(20));
        VBox.setVgrow(mainPreview, Priority.ALWAYS);

        // The scene starts at 800 by 700, which also fixes the initial preview bounds through the
        // bindings above.
        Scene scene = new Scene(root, 800, 700);
        setScene(scene);
    }

    private void buildThumbnails() {
        // Clearing first means a repeated call replaces the thumbnails instead of appending
        // duplicates.
        thumbnailPane.getChildren().clear();
        
        for (ProductImageService.ImageEntry entry : entries) {
            ImageView thumb = new ImageView();
            thumb.setFitWidth(100);
            thumb.setFitHeight(100);
            thumb.setPreserveRatio(true);
            thumb.setSmooth(true);
            StackPane frame = new StackPane(thumb);
            frame.setStyle("-fx-cursor: hand; -fx-border-color: transparent; -fx-border-width: 2;");
            
            // On click, the clicked entry is previewed, every thumbnail frame in the strip is reset
            // to a transparent border, and the clicked one receives the accent border.
            thumb.setOnMouseClicked(e -> {
                loadPreview(entry);
                // Update border highlight
                thumbnailPane.getChildren().forEach(node -> {
                    if (node instanceof StackPane) {
                        node.setStyle("-fx-cursor: hand; -fx-border-color: transparent; -fx-border-width: 2;");
                    }
                });
                frame.setStyle("-fx-cursor: hand; -fx-border-color: " + UiTheme.COLOR_ACCENT + "; -fx-border-width: 2;");
            });
            
            loadThumbnail(entry, thumb);
            thumbnailPane.getChildren().add(frame);
        }
    }

    private void loadThumbnail(ProductImageService.ImageEntry entry, ImageView target) {
        String path = entry.getExistingPath();
        // A local file is decoded synchronously on the calling thread and never cached; any
        // exception leaves the thumbnail blank.
        if (path == null && entry.getFile() != null) {
            // No stored path: load directly from the local file
            try {
                target.setImage(new Image(entry.getFile().toURI().toString()));
            } catch (Exception ignored) {}
            return;
        }
        // An entry with neither a stored path nor a file shows nothing.
        if (path == null) return;

        // Check cache first
        Image cached = imageCache.get(path);
        if (cached != null) {
            target.setImage(cached);
            return;
        }

        // Load in background via ImageStorageService
        Task<Image> loadTask = new Task<>() {
            @Override
            protected Image call() throws Exception {
                // The storage service is looked up inside call, on the background thread, for each
                // load.
                ImageStorageService storageService = SpringContextHolder.getBean(ImageStorageService.class);
                try (InputStream in = storageService.readImage(path)) {
                    return new Image(in);
                }
            }
        };

        // Runs on the JavaFX thread; caching by path lets the preview and later thumbnails for the
        // same path reuse this image.
        loadTask.setOnSucceeded(e -> {
            Image img = loadTask.getValue();
            if (img != null) {
                imageCache.put(path, img);
                Platform.runLater(() -> target.setImage(img));
            }
        });

        // Failures are dropped, leaving the thumbnail without an image.
        loadTask.setOnFailed(e -> { /* silently ignore */ });

        new Thread(loadTask).start();
    }

    /**
     * Follows loadThumbnail's local-file, cache and background branches, but the result always
     * replaces mainPreview's image.
     */
    private void loadPreview(ProductImageService.ImageEntry entry) {
        previewEntry = entry;
        String path = entry.getExistingPath();
        if (path == null && entry.getFile() != null) {
            try {
                mainPreview.setImage(new Image(entry.getFile().toURI().toString()));
            } catch (Exception ignored) {}
            return;
        }
        if (path == null) return;
        
        // Check cache first
        Image cached = imageCache.get(path);
        if (cached != null) {
            mainPreview.setImage(cached);
            return;
        }

        // Load in background
        Task<Image> loadTask = new Task<>() {
            @Override
            protected Image call() throws Exception {
                ImageStorageService storageService = SpringContextHolder.getBean(ImageStorageService.class);
                try (InputStream in = storageService.readImage(path)) {
                    return new Image(in);
                }
            }
        };

        loadTask.setOnSucceeded(e -> {
            Image img = loadTask.getValue();
            if (img != null) {
                imageCache.put(path, img);
                Platform.runLater(() -> {
                    if (previewEntry == entry) mainPreview.setImage(img);
                });
            }
        });

        loadTask.setOnFailed(e -> { /* silently ignore */ });

        new Thread(loadTask).start();
    }
}
