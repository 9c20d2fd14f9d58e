/*
 * Builds a fixed-width product tile with an image area, name, a code/category/brand line, selling
 * price, a stock line and a location button. Every constructor funnels into the full one, and
 * behaviour depends on which callbacks are non-null. A left click runs onClick if given, otherwise
 * onSelect, and the right-click menu lists only items whose callbacks exist. Images are read
 * through ImageStorageService on a static four-thread pool and kept in a static path-keyed cache
 * shared by all cards. Stock text and the location badge are looked up through Spring beans while
 * the card is built, falling back to plain text when a lookup fails.
 */
package com.ixrelio.product.ui;

import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductLocation;
import com.ixrelio.product.ProductLocationService;
import com.ixrelio.product.ProductUnit;
import com.ixrelio.product.UnitConversionService;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Visual product card.
 *
 * Images are loaded asynchronously on a dedicated thread pool so that
 * building many cards never blocks the JavaFX Application Thread.
 * An in-memory image cache is shared across all card instances so that
 * a previously-loaded image paints instantly.
 *
 *  - Clicks on the location button are consumed so they never bubble up
 *    and trigger the card action.
 *  - A ContextMenu (right-click) provides: Adjust Stock, View Details,
 *    View History, Cost Batches, Restore, Delete.
 *  - The location button shows the primary location, or the badge from
 *    ProductLocationService, or "Set Location" when none is available.
 */
public class ProductCard extends VBox {

    private final Product product;
    /**
     * Preferred card width in pixels; the image area and fitted image use WIDTH - 24, which is
     * 176, leaving room for the 12-pixel padding on each side.
     */
    private static final double WIDTH = 200;

    /** Primary location shown on the location button; looked up when null. */
    private final ProductLocation primaryLocation;

    /** Units used for the stock breakdown; the service's own lookup is used if null. */
    private final List<ProductUnit> productUnits;

    /** Dedicated background pool for image loading – keeps FX thread free. */
    private static final ExecutorService IMAGE_LOADER =
            Executors.newFixedThreadPool(4);

    /** Shared cache: imagePath → loaded Image instance. */
    private static final Map<String, Image> imageCache = new ConcurrentHashMap<>();

    /** Image path loaded asynchronously for this card. */
    private final String defaultImagePath;

    /** Action and selection callbacks. */
    private final Runnable onAction;
    private final Runnable onSelect;

    /** Additional callbacks for context menu. */
    private final Runnable onAdjust;
    private final Runnable onViewDetails;
    private final Runnable onHistory;
    private final Runnable onBatches;

    /** Whether the card is currently selected in a multi-select mode. */
    private boolean selected = false;

    /** Set once the location dialog has been shown, so the label comes from the service. */
    private boolean locationEdited = false;

    /** General-purpose card (no location, no context menu). */
    public ProductCard(Product product, Runnable onClick) {
        // Uses the product's own image path and passes no menu callbacks, so right-clicking shows
        // nothing and the card is never styled inactive.
        this(product, onClick, null, product.getImagePath(),
             null, null, null, null, false, null, null, null, null);
    }

    /** General-purpose card without a loaded units list (location-only). */
    public ProductCard(Product product, Runnable onClick, ProductLocation primaryLocation) {
        this(product, onClick, null, product.getImagePath(),
             primaryLocation, null, null, null, false, null, null, null, null);
    }

    /** Card with image path, location and units (no context menu). */
    public ProductCard(Product product, Runnable onClick,
                       String defaultImagePath,
                       ProductLocation primaryLocation,
                       List<ProductUnit> productUnits) {
        // No onSelect and no menu callbacks are passed, so only onClick reacts to clicks.
        this(product, onClick, null, defaultImagePath, primaryLocation, productUnits,
             null, null, false, null, null, null, null);
    }

    /** Card with delete support, location, units, and inactive state. */
    public ProductCard(Product product,
                       Runnable onClick,
                       String defaultImagePath,
                       ProductLocation primaryLocation,
                       List<ProductUnit> productUnits,
                       Runnable onDelete,
                       Runnable onRestore,
                       boolean inactive) {
        this(product, onClick, null, defaultImagePath, primaryLocation, productUnits,
             onDelete, onRestore, inactive, null, null, null, null);
    }

    /** Selection-mode card with context menu callbacks. */
    public ProductCard(Product product,
                       Runnable onSelect,
                       String defaultImagePath,
                       Runnable onAdjust,
                       Runnable onViewDetails,
                       Runnable onHistory,
                       Runnable onBatches) {
        // onClick is passed as null, so a card click falls through to onSelect; primaryLocation is
        // null, so the location button asks the service for a badge.
        this(product, null, onSelect, defaultImagePath, null, null, null, null, false,
             onAdjust, onViewDetails, onHistory, onBatches);
    }

    /** Full constructor. */
    public ProductCard(Product product,
                       Runnable onClick,
                       Runnable onSelect,
                       String defaultImagePath,
                       ProductLocation primaryLocation,
                       List<ProductUnit> productUnits,
                       Runnable onDelete,
                       Runnable onRestore,
                       boolean inactive,
                       Runnable onAdjust,
                       Runnable onViewDetails,
                       Runnable onHistory,
                       Runnable onBatches) {
        this.product            = product;
        this.primaryLocation   = primaryLocation;
        this.productUnits       = productUnits;
        this.defaultImagePath   = defaultImagePath;
        this.onAction           = onClick;
        this.onSelect           = onSelect;
        this.onAdjust           = onAdjust;
        this.onViewDetails      = onViewDetails;
        this.onHistory          = onHistory;
        this.onBatches          = onBatches;

        setPrefWidth(WIDTH);
        setSpacing(8);
        setPadding(new Insets(12));
        setStyle(UiTheme.cardStyle());

        if (inactive) {
            // Appended after the theme style so these opacity and background declarations come
            // later in the inline style and take effect.
            setStyle(getStyle() + " -fx-opacity: 0.6; -fx-background-color: #f0f0f0;");
        }

        // Click handling differs based on mode
        setOnMouseClicked(e -> {
            // Only a left click acts, so a right-click leaves the card to its context menu. onAction
            // takes priority over onSelect; when both are null a click does nothing.
            if (e.getButton() != MouseButton.PRIMARY) {
                return;
            }
            if (onAction != null) {
                onAction.run();
            } else if (onSelect != null) {
                onSelect.run();
            }
        });
        setCursor(Cursor.HAND);

        // The image area is added first so it sits above the text in the vertical box.
        getChildren().addAll(buildImage(), buildInfo(product));

        // ── Right-click context menu ──────────────────────────────────────
        setOnContextMenuRequested(e -> {
            // A new menu is built on each request, and items always appear in the order Adjust,
            // Details, History, Batches, Restore, Delete.
            ContextMenu cm = new ContextMenu();

            // Adjust Stock
            if (onAdjust != null) {
                MenuItem miAdjust = new MenuItem("Adjust Stock", new FontIcon(Feather.SLIDERS));
                miAdjust.setOnAction(ev -> onAdjust.run());
                cm.getItems().add(miAdjust);
            }

            // View Details
            if (onViewDetails != null) {
                MenuItem miView = new MenuItem("View Details", new FontIcon(Feather.EYE));
                miView.setOnAction(ev -> onViewDetails.run());
                cm.getItems().add(miView);
            }

            // View History
            if (onHistory != null) {
                MenuItem miHistory = new MenuItem("View History", new FontIcon(Feather.CLOCK));
                miHistory.setOnAction(ev -> onHistory.run());
                cm.getItems().add(miHistory);
            }

            // Cost Batches
            if (onBatches != null) {
                MenuItem miBatches = new MenuItem("Cost Batches", new FontIcon(Feather.BOX));
                miBatches.setOnAction(ev -> onBatches.run());
                cm.getItems().add(miBatches);
            }

            // Restore (inactive only)
            if (inactive && onRestore != null) {
                MenuItem miRestore = new MenuItem("Restore", new FontIcon(Feather.REPEAT));
                miRestore.setOnAction(ev -> onRestore.run());
                cm.getItems().add(miRestore);
            }

            // Delete
            if (onDelete != null) {
                MenuItem miDelete = new MenuItem("Delete", new FontIcon(Feather.TRASH_2));
                miDelete.setOnAction(ev -> onDelete.run());
                cm.getItems().add(miDelete);
            }

            // An empty menu is never shown, so cards built without menu callbacks give no visible
            // response to right-click.
            if (!cm.getItems().isEmpty()) {
                cm.show(this, e.getScreenX(), e.getScreenY());
            }
        });
    }

    /** Marks this card as selected and updates the visual style. */
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (selected) {
            // The style is rebuilt from UiTheme.cardStyle() instead of being appended to, so
            // repeated toggling does not pile up border declarations.
            setStyle(UiTheme.cardStyle()
                + "-fx-border-color: " + UiTheme.COLOR_ACCENT + "; -fx-border-width: 3;");
        } else {
            setStyle(UiTheme.cardStyle());
        }
    }

    /** Returns the product backing this card. */
    public Product getProduct() { return product; }

    // ── Image ────────────────────────────────────────────────────────────────

    private StackPane buildImage() {
        StackPane box = new StackPane();
        // 176 by 120, the same size setImageView fits the loaded image to, so swapping the
        // placeholder for the picture keeps the layout steady.
        box.setPrefSize(WIDTH - 24, 120);
        box.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 8;");
        // Placeholder icon shown while image loads (or if no image available)
        FontIcon ph = new FontIcon(Feather.IMAGE);
        ph.setIconSize(32);
        ph.setIconColor(Color.web("#6B7688"));
        box.getChildren().add(ph);

        String path = defaultImagePath;
        // A null or blank path keeps the placeholder and submits no task.
        if (path != null && !path.isBlank()) {
            // Use cached image if already loaded
            Image cached = imageCache.get(path);
            // A cached image that is in an error state is ignored and loaded again.
            if (cached != null && !cached.isError()) {
                setImageView(box, cached);
                return box;
            }

            // Load asynchronously on the dedicated image loader pool
            final String imgPath = path;
            Task<Image> loadTask = new Task<>() {
                @Override
                protected Image call() throws Exception {
                    // call() runs on an IMAGE_LOADER thread; try-with-resources closes the stream
                    // once the Image constructor has read it.
                    try (InputStream in = SpringContextHolder
                            .getBean(ImageStorageService.class)
                            .readImage(imgPath)) {
                        return new Image(in);
                    }
                }
            };
            // JavaFX runs a Task's onSucceeded handler on the Application Thread. Only images
            // without errors are cached, so a failed decode is retried the next time a card with
            // this path is built.
            loadTask.setOnSucceeded(e -> {
                Image img = loadTask.getValue();
                if (img != null && !img.isError()) {
                    imageCache.put(imgPath, img);
                    Platform.runLater(() -> setImageView(box, img));
                }
            });
            // On failure nothing is cached and the box keeps the placeholder icon.
            loadTask.setOnFailed(e -> {
                // Log but don't crash – card falls back to placeholder icon
                Throwable ex = loadTask.getException();
                System.err.println("ProductCard: Failed to load image for product ID "
                        + product.getId() + " (path: " + imgPath + ") – " + ex.getMessage());
            });
            // A fixed pool queues tasks beyond its four threads, so building many cards at once
            // loads their images a few at a time.
            IMAGE_LOADER.submit(loadTask);
        }
        return box;
    }

    private void setImageView(StackPane box, Image img) {
        ImageView iv = new ImageView(img);
        iv.setFitWidth(WIDTH - 24);
        iv.setFitHeight(120);
        // The ratio is not kept, so every image is stretched to exactly 176 by 120 and cards stay
        // uniform.
        iv.setPreserveRatio(false);
        iv.setSmooth(true);
        // setAll replaces the placeholder icon instead of stacking the image over it.
        box.getChildren().setAll(iv);
    }

    // ── Info section ─────────────────────────────────────────────────────────

    private VBox buildInfo(Product product) {
        Label name = new Label(product.getName());
        name.setFont(Font.font("Segoe UI", FontWeight.BOLD, 13));
        name.setTextFill(Color.web("#1E2B3C"));
        name.setWrapText(true);

        // A missing category or brand shows as "-", so the meta line always has three parts, for
        // example "P001  ·  Cables  ·  -".
        String catName = product.getCategory() != null
                ? product.getCategory().getName() : "-";
        String brand = product.getBrand() != null ? product.getBrand() : "-";
        Label meta = new Label(product.getCode() + "  ·  " + catName + "  ·  " + brand);
        meta.setFont(Font.font("Segoe UI", 11));
        meta.setTextFill(Color.web("#6B7688"));

        // The price uses the accent colour, and formatMoney covers a null price.
        Label price = new Label(formatMoney(product.getSellingPrice()));
        price.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 13));
        price.setTextFill(Color.web(UiTheme.COLOR_ACCENT));

        VBox info = new VBox(2, name, meta, price);

        // ── Stock display: mixed-unit string or plain low-stock warning ─────
        String stockStr = stockDisplayText(product);
        // The same stock text feeds both branches; only the wording and colour change, for example
        // "Low stock (3 left)" against "3 in stock".
        if (product.isLowStock()) {
            Label lowStock = new Label("Low stock (" + stockStr + " left)");
            lowStock.setFont(Font.font("Segoe UI", 10));
            lowStock.setTextFill(Color.web("#EB5757"));
            info.getChildren().add(lowStock);
        } else {
            Label qtyLabel = new Label(stockStr + " in stock");
            qtyLabel.setFont(Font.font("Segoe UI", 10));
            qtyLabel.setTextFill(Color.web("#6B7688"));
            info.getChildren().add(qtyLabel);
        }

        // ── "Set Location" button ─────────────────────────────────────────
        HBox locationRow = buildLocationRow(product);
        info.getChildren().add(locationRow);
        return info;
    }

    /**
     * Builds a button labelled "Set Location" or the logged location badge.
     * Clicking it opens the ProductLocationManagerDialog inline.
     */
    private HBox buildLocationRow(Product product) {
        Button btn = new Button();
        btn.setFont(Font.font("Segoe UI", 10));
        btn.setStyle(UiTheme.secondaryButtonStyle() + " -fx-padding: 3 8; -fx-font-size: 10px;");
        btn.setWrapText(true); // let long badge text wrap inside the button

        // Sets the label once at build time; the action handler below sets it again after the
        // dialog closes.
        refreshLocationButtonLabel(btn, product);

        // Prevent button click from bubbling up to card's onAction
        btn.setOnMouseClicked(evt -> evt.consume());
        btn.setOnAction(evt -> {
            // showAndWait blocks until the dialog closes, so the refresh that follows runs after
            // any edits made there.
            new ProductLocationManagerDialog(product).showAndWait();
            locationEdited = true;
            refreshLocationButtonLabel(btn, product);
        });

        HBox row = new HBox(btn);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /** Updates the button label to reflect whether a location is logged. */
    private void refreshLocationButtonLabel(Button btn, Product product) {
        String locBadge;
        // A location passed to the constructor takes precedence over the service lookup until the
        // dialog has been shown. A null badge from either route is shown as "Set Location".
        if (primaryLocation != null && !locationEdited) {
            locBadge = primaryLocation.displayPath();
        } else {
            locBadge = tryLoadLocationBadge(product.getId());
        }
        btn.setText("📍 " + (locBadge != null ? locBadge : "Set Location"));
    }

    /**
     * Attempts to load the logged location badge for a product from
     * ProductLocationService, returning null if none exists or the service
     * is unavailable.
     */
    private String tryLoadLocationBadge(Long productId) {
        try {
            ProductLocationService locationService =
                    SpringContextHolder.getBean(ProductLocationService.class);
            // Any exception from getting the bean or computing the badge is swallowed and becomes
            // null, which the caller shows as "Set Location".
            return locationService.locationBadge(productId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a mixed-unit breakdown string using the pre-fetched productUnits
     * if available; falls back to a plain quantity string otherwise.
     */
    private String stockDisplayText(Product product) {
        try {
            UnitConversionService uc =
                    SpringContextHolder.getBean(UnitConversionService.class);
            // With prefetched units, the three-argument decompose is used; otherwise the service
            // resolves units itself.
            var breakdown = productUnits != null
                    ? uc.decompose(product, product.getQuantityOnHand(), productUnits)
                    : uc.decompose(product, product.getQuantityOnHand());
            // Only a breakdown with more than one part gets the mixed-unit string. A single part,
            // or any exception from the service, falls through to the plain number.
            if (breakdown.size() > 1) {
                return uc.decomposeToDisplayString(
                        product, product.getQuantityOnHand());
            }
        } catch (Exception ignored) {}
        return plain(product.getQuantityOnHand());
    }

    private static String formatMoney(BigDecimal amount) {
        // The amount is rounded to whole units with thousands separators, so 12345.6 becomes "UGX
        // 12,346", and null becomes "UGX 0".
        return amount == null ? "UGX 0" : "UGX " + String.format("%,.0f", amount);
    }

    private static String plain(BigDecimal value) {
        // stripTrailingZeros turns 12.500 into 12.5, and toPlainString stops a value like 100.00
        // from printing as 1E+2 after stripping; null shows as "0".
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }
}
