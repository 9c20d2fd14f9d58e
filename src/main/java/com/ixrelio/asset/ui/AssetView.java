/*
 * Shows the assets as a paged table or as a grid of picture cards and runs the actions on them:
 * buy, add existing, edit, update value, sell, reverse a sale, delete. Each page comes from
 * AssetService.findPage through the Pagination page factory, and that same page fills both the
 * table and the cards. Table rows and cards share one selection, held in selected and set only
 * through setSelected, which also enables or disables the action buttons. Every action that
 * changes data ends by calling refresh, which reloads the current page. The chosen view and the
 * sold filter are static, so they outlive this view and apply to every instance.
 */
package com.ixrelio.asset.ui;

import com.ixrelio.asset.Asset;
import com.ixrelio.asset.AssetService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Pagination;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.data.domain.Page;

public class AssetView extends BorderPane {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy");
    /**
     * Number of assets asked for per findPage call; with 41 assets this gives 3 pages (20, 20, 1).
     */
    private static final int PAGE_SIZE = 20;

    private static final double CARD_WIDTH = 214;
    /**
     * Leaves 10 px of card padding on each side, so the picture area is 214 - 20 = 194 px wide.
     */
    private static final double IMAGE_WIDTH = CARD_WIDTH - 20;
    private static final double IMAGE_HEIGHT = 140;

    // How the list shows up. Kept here so switching screens doesn't lose it.
    private static boolean cardMode = false;

    // Whether to include sold assets in the list.
    // Static so it persists across navigations.
    private static boolean showSold = false;

    /**
     * Looked up once when the view is built; every page load, count, total, reverse and delete
     * goes through this one service.
     */
    private final AssetService assetService = SpringContextHolder.getBean(AssetService.class);

    private final TableView<Asset> tableView = new TableView<>();

    /**
     * Both gaps are 16 px, so cards sit 16 px apart in rows and columns.
     */
    private final FlowPane cardPane = new FlowPane(16, 16);
    private final ScrollPane cardScroll = new ScrollPane(cardPane);

    /**
     * The table and the card scroll pane share one stack; applyMode hides one and unmanages it, so
     * only one takes up space at a time.
     */
    private final StackPane content = new StackPane(tableView, cardScroll);
    /**
     * Holds the same AssetCard objects as cardPane's children, so setSelected can restyle them
     * without scanning nodes; rebuildCards resets both together.
     */
    private final List<AssetCard> cards = new ArrayList<>();

    private final Label summaryLabel = new Label();

    // Anchored at the bottom.
    private final Pagination pagination = new Pagination();

    private final ToggleButton listToggle = new ToggleButton("List", new FontIcon(Feather.LIST));
    private final ToggleButton cardToggle = new ToggleButton("Cards", new FontIcon(Feather.GRID));

    // Toggle to include sold assets in the list.
    private final CheckBox showSoldBox = new CheckBox("Show sold assets");

    // Action buttons above the toolbar. Disabled until something is selected.
    private final Button editButton     = new Button("Edit",         new FontIcon(Feather.EDIT));
    private final Button valueButton    = new Button("Update Value", new FontIcon(Feather.TRENDING_UP));
    private final Button sellButton     = new Button("Sell",         new FontIcon(Feather.DOLLAR_SIGN));
    private final Button reverseButton  = new Button("Reverse Sale", new FontIcon(Feather.ROTATE_CCW));
    private final Button deleteButton   = new Button("Delete",       new FontIcon(Feather.TRASH_2));

    /**
     * The one selection shared by table and cards; null when nothing is selected, which
     * withSelected treats as "do nothing".
     */
    private Asset selected;
    /**
     * Reentry guard for setSelected: selecting in the table fires the table's listener, which
     * calls setSelected again while the first call is still running.
     */
    private boolean syncing;

    public AssetView() {
        // The header goes first because it creates the listeners and the initial toggle state that
        // applyMode and refresh depend on.
        setTop(buildHeader());

        buildTable();
        buildCardPane();

        VBox centerBox = new VBox(content, pagination);
        VBox.setVgrow(content, Priority.ALWAYS);
        centerBox.setPadding(new Insets(0, 24, 16, 24));
        setCenter(centerBox);

        // Sets visibility from the static cardMode before any data loads, so a view opened after a
        // switch starts in the mode last chosen.
        applyMode();

        // Fetch data lazily each time the user navigates to a new page.
        pagination.setPageFactory(this::createPage);
        // Caps the visible page number buttons at 8; the page count itself is set in createPage
        // from the query result.
        pagination.setMaxPageIndicatorCount(8);

        // Loads the first page straight away through createPage, which also sets the page count
        // and the summary.
        refresh();
    }

    private VBox buildHeader() {
        Label title = new Label("Assets");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        summaryLabel.setFont(Font.font("Segoe UI", 12));
        summaryLabel.setTextFill(Color.web("#6B7688"));

        // Nothing is selected yet, so every action starts out disabled.
        for (Button b : List.of(editButton, valueButton, sellButton, reverseButton, deleteButton)) {
            b.setStyle(UiTheme.secondaryButtonStyle());
            b.setDisable(true);
        }
        // Sell overrides the secondary style just set in the loop, so it stands out as the main
        // action.
        sellButton.setStyle(UiTheme.primaryButtonStyle());

        // Each button acts on the shared selection, not on a row, so it works the same in table
        // and card mode.
        editButton.setOnAction(e -> withSelected(this::openEdit));
        valueButton.setOnAction(e -> withSelected(this::openUpdateValue));
        sellButton.setOnAction(e -> withSelected(this::openSell));
        reverseButton.setOnAction(e -> withSelected(this::reverseSale));
        deleteButton.setOnAction(e -> withSelected(this::deleteAsset));

        // Selecting a row in the table updates the shared selection and the action buttons.
        tableView.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, sel) -> setSelected(sel));

        Region actionSpacer = new Region();
        HBox.setHgrow(actionSpacer, Priority.ALWAYS);
        HBox actionBar = new HBox(8, editButton, valueButton, sellButton, reverseButton, deleteButton,
                actionSpacer);
        actionBar.setAlignment(Pos.CENTER_LEFT);
        actionBar.setPadding(new Insets(4, 0, 0, 0));

        ToggleGroup group = new ToggleGroup();
        listToggle.setToggleGroup(group);
        cardToggle.setToggleGroup(group);
        (cardMode ? cardToggle : listToggle).setSelected(true);
        group.selectedToggleProperty().addListener((obs, old, now) -> {
            // Clicking the toggle that is already on deselects it and gives null; selecting the
            // old one again keeps exactly one mode chosen, and cardMode is left as it is.
            if (now == null) {
                if (old != null) old.setSelected(true);
                return;
            }
            cardMode = (now == cardToggle);
            applyMode();
        });

        Button buyButton = new Button("Buy Asset", new FontIcon(Feather.SHOPPING_BAG));
        buyButton.setStyle(UiTheme.primaryButtonStyle());
        buyButton.setOnAction(e -> openNew(AssetFormDialog.Mode.BUY));

        Button existingButton = new Button("Add Existing Asset", new FontIcon(Feather.PLUS));
        existingButton.setStyle(UiTheme.secondaryButtonStyle());
        existingButton.setOnAction(e -> openNew(AssetFormDialog.Mode.EXISTING));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Checking this also brings the sold assets back into the list.
        showSoldBox.setSelected(showSold);
        showSoldBox.setTextFill(Color.web("#1E2B3C"));
        showSoldBox.selectedProperty().addListener((obs, old, now) -> {
            // A change of filter alters the page count, so the view goes back to page 0 before it
            // reloads.
            showSold = now;
            pagination.setCurrentPageIndex(0);
            refresh();
        });
        HBox.setMargin(showSoldBox, new Insets(0, 0, 0, 12));

        HBox toolbar = new HBox(8, listToggle, cardToggle, showSoldBox, spacer, existingButton, buyButton);
        toolbar.setAlignment(Pos.CENTER_LEFT);

        VBox header = new VBox(6, title, summaryLabel, actionBar, toolbar);
        VBox.setMargin(toolbar, new Insets(8, 0, 0, 0));
        header.setPadding(new Insets(24, 24, 20, 24));
        return header;
    }

    private void applyMode() {
        // setManaged(false) together with setVisible(false) keeps the hidden view out of layout,
        // so the visible one fills the whole area.
        tableView.setVisible(!cardMode);
        tableView.setManaged(!cardMode);
        cardScroll.setVisible(cardMode);
        cardScroll.setManaged(cardMode);

        // The active mode's toggle gets the primary style, so the two toggles always show opposite
        // styles.
        listToggle.setStyle(cardMode ? UiTheme.secondaryButtonStyle() : UiTheme.primaryButtonStyle());
        cardToggle.setStyle(cardMode ? UiTheme.primaryButtonStyle() : UiTheme.secondaryButtonStyle());
    }

    private void setSelected(Asset asset) {
        // Drops the nested call started by the table listener; the outer call has already set the
        // state.
        if (syncing) return;
        syncing = true;
        try {
            selected = asset;

            if (asset == null) {
                tableView.getSelectionModel().clearSelection();
            } else if (tableView.getSelectionModel().getSelectedItem() != asset) {
                tableView.getSelectionModel().select(asset);
            }

            for (AssetCard card : cards) {
                // Matches by reference, so a card is highlighted only when it holds the very same
                // Asset object that the current page loaded.
                card.showSelected(card.asset == asset);
            }

            updateButtons(asset);
        } finally {
            // Reset in finally so an exception while restyling cannot leave the guard stuck and
            // block all later selections.
            syncing = false;
        }
    }

    private void updateButtons(Asset sel) {
        boolean has = sel != null;
        // Active and sold are checked separately, so an asset in neither status leaves every
        // button disabled.
        boolean active = has && sel.getStatus() == Asset.Status.ACTIVE;
        boolean sold = has && sel.getStatus() == Asset.Status.SOLD;

        editButton.setDisable(!active);
        // Update Value also needs the FIXED method; the short circuit on !active means
        // getValueMethod is never called on a null selection.
        valueButton.setDisable(!active || sel.getValueMethod() != Asset.ValueMethod.FIXED);
        sellButton.setDisable(!active);
        reverseButton.setDisable(!sold);
        deleteButton.setDisable(!active);
    }

    // ================= List view =================

    private void buildTable() {
        // Each column is built by col from a function that turns an Asset into display text; a
        // null text such as a missing name shows as an empty cell.
        TableColumn<Asset, String> nameCol = col("Asset", 170, Asset::getName);
        TableColumn<Asset, String> categoryCol = col("Category", 110,
                a -> a.getCategory() == null ? "-" : a.getCategory());
        TableColumn<Asset, String> originCol = col("How acquired", 150, AssetView::describeOrigin);
        TableColumn<Asset, String> acquiredCol = col("Acquired", 100,
                a -> a.getAcquisitionDate() == null ? "-" : a.getAcquisitionDate().format(DATE_FORMAT));
        TableColumn<Asset, String> costCol = col("Original cost", 110,
                a -> a.getOriginalCost() == null ? "-" : formatMoney(a.getOriginalCost()));
        TableColumn<Asset, String> methodCol = col("Value tracked as", 150, AssetView::describeMethod);
        TableColumn<Asset, String> valueCol = col("Current value", 120,
                a -> a.getStatus() == Asset.Status.SOLD ? "-" : formatMoney(a.currentValue()));
        TableColumn<Asset, String> statusCol = col("Status", 120,
                a -> a.getStatus() == Asset.Status.SOLD
                        ? "SOLD " + (a.getSoldDate() == null ? "" : a.getSoldDate().format(DATE_FORMAT))
                        : "ACTIVE");

        statusCol.setCellFactory(column -> new TableCell<>() {
            @Override protected void updateItem(String s, boolean empty) {
                super.updateItem(s, empty);
                // Resets reused cells; without it a cell that scrolls onto an empty row keeps its
                // old text.
                if (empty || s == null) {
                    setText(null);
                    return;
                }
                setText(s);
                // The colour is chosen from the text, so any value that starts with SOLD is grey
                // and every other value is green.
                setTextFill(Color.web(s.startsWith("SOLD") ? "#6B7688" : "#27AE60"));
            }
        });

        TableColumn<Asset, String> resultCol = col("Sale result", 170, AssetView::describeSaleResult);

        tableView.getColumns().addAll(List.of(nameCol, categoryCol, originCol, acquiredCol,
                costCol, methodCol, valueCol, statusCol, resultCol));
        // Columns stretch to fill the table width, so the preferred widths from col act only as
        // starting proportions.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No assets yet — use \"Buy Asset\" or \"Add Existing Asset\"."));

        tableView.setRowFactory(tv -> {
            TableRow<Asset> row = new TableRow<>();

            row.setOnMouseClicked(e -> {
                // Double-click edits only ACTIVE assets; empty rows below the data and sold rows
                // ignore it.
                if (e.getClickCount() == 2 && !row.isEmpty()
                        && row.getItem().getStatus() == Asset.Status.ACTIVE) {
                    openEdit(row.getItem());
                }
            });

            row.setOnContextMenuRequested(e -> {
                if (row.isEmpty()) return;
                // The row is selected first so the action buttons match the asset the menu was
                // opened on.
                setSelected(row.getItem());
                // Passes false, so the table menu never offers View Picture.
                buildMenu(row.getItem(), false).show(row, e.getScreenX(), e.getScreenY());
            });

            return row;
        });
    }

    private TableColumn<Asset, String> col(String title, double width, Function<Asset, String> f) {
        TableColumn<Asset, String> c = new TableColumn<>(title);
        // Makes a new property each time, holding a snapshot of the text; changed values show only
        // after refresh puts new items in the table.
        c.setCellValueFactory(cd -> new SimpleStringProperty(f.apply(cd.getValue())));
        c.setPrefWidth(width);
        return c;
    }

    // ================= Card view =================

    private void buildCardPane() {
        // Four pixels of inner padding keep the cards' borders and shadows from touching the
        // scroll pane's edge.
        cardPane.setPadding(new Insets(4));
        // A wrap length of 0 makes the pane wrap at its real width; fitToWidth gives it the
        // viewport width, so cards flow into rows that change as the window resizes.
        cardPane.setPrefWrapLength(0);

        cardScroll.setFitToWidth(true);
        cardScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        cardScroll.setStyle("-fx-background-color: transparent; -fx-background: #F4F6F9;");

        cardPane.setOnMouseClicked(e -> {
            // Only a click on bare pane space clears the selection; a click on a card has a card
            // node as its target.
            if (e.getTarget() == cardPane) setSelected(null);
        });
    }

    private void rebuildCards(List<Asset> assets) {
        cards.clear();
        // Clears the list and the children together so setSelected never restyles cards that are
        // no longer shown.
        cardPane.getChildren().clear();

        if (assets.isEmpty()) {
            // The placeholder repeats the table's empty text; cards stays empty, so selection sync
            // has nothing to restyle.
            Label empty = new Label("No assets yet — use \"Buy Asset\" or \"Add Existing Asset\".");
            empty.setTextFill(Color.web("#6B7688"));
            cardPane.getChildren().add(empty);
            return;
        }

        for (Asset a : assets) {
            AssetCard card = new AssetCard(a);
            cards.add(card);
            cardPane.getChildren().add(card);
        }
    }

    /**
     * One asset as a card: its picture on top, then the details. Clicking the whole
     * card selects it. The graphic viewer is opened from the picture directly.
     */
    private class AssetCard extends VBox {
        /**
         * The object compared by reference in setSelected to decide which card is highlighted.
         */
        private final Asset asset;

        AssetCard(Asset asset) {
            this.asset = asset;
            boolean sold = asset.getStatus() == Asset.Status.SOLD;

            setSpacing(6);
            setPadding(new Insets(10));
            // Pref, min and max are all the same, so every card is exactly 214 px wide and the
            // FlowPane lines them up in even columns.
            setPrefWidth(CARD_WIDTH);
            setMinWidth(CARD_WIDTH);
            setMaxWidth(CARD_WIDTH);
            // Applies the unselected border at once; otherwise a new card would have no style
            // until the next setSelected.
            showSelected(false);
            if (sold) setOpacity(0.78);

            getChildren().addAll(buildPicture(sold), buildText(sold));

            setOnMouseClicked(e -> {
                // Ignores non-primary buttons so a right click goes only to the context menu
                // handler.
                if (e.getButton() != MouseButton.PRIMARY) return;
                AssetView.this.setSelected(asset);
                // Like a table row, a double click edits only assets that are not sold.
                if (e.getClickCount() == 2 && !sold) {
                    AssetView.this.openEdit(asset);
                }
            });
            setOnContextMenuRequested(e -> {
                AssetView.this.setSelected(asset);
                AssetView.this.buildMenu(asset, true).show(this, e.getScreenX(), e.getScreenY());
                // Consumed so the request stops at this card.
                e.consume();
            });
        }

        private StackPane buildPicture(boolean sold) {
            StackPane pic = new StackPane();
            // Pref, min and max are all fixed so every card's picture area is 194 x 140 whether or
            // not an image loads.
            pic.setPrefSize(IMAGE_WIDTH, IMAGE_HEIGHT);
            pic.setMinSize(IMAGE_WIDTH, IMAGE_HEIGHT);
            pic.setMaxSize(IMAGE_WIDTH, IMAGE_HEIGHT);
            pic.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 6;");

            Image image = AssetImages.card(asset.getImagePath());
            // Three outcomes: the asset's own picture with a zoom button, else the default image,
            // else an icon; only the first offers the viewer.
            if (image != null) {
                ImageView view = new ImageView(image);
                view.setFitWidth(IMAGE_WIDTH);
                view.setFitHeight(IMAGE_HEIGHT);
                // Keeps the aspect ratio, so a wide or tall image is fitted inside 194 x 140 and
                // the background fills the rest.
                view.setPreserveRatio(true);
                view.setSmooth(true);
                pic.getChildren().add(view);

                Button zoom = new Button();
                FontIcon zoomIcon = new FontIcon(Feather.ZOOM_IN);
                zoomIcon.setIconSize(14);
                zoom.setGraphic(zoomIcon);
                zoom.setTooltip(new Tooltip("View picture"));
                zoom.setStyle("-fx-background-color: rgba(255,255,255,0.85); -fx-background-radius: 12; -fx-padding: 4; -fx-cursor: hand;");
                zoom.setOnAction(e -> AssetView.this.viewPicture(asset));
                // Click on the button should not also select the card
                zoom.setOnMouseClicked(e -> e.consume());
                StackPane.setAlignment(zoom, Pos.BOTTOM_RIGHT);
                StackPane.setMargin(zoom, new Insets(0, 6, 6, 0));
                pic.getChildren().add(zoom);
            } else {
                Image fallback = AssetImages.defaultImage();
                if (fallback != null) {
                    ImageView view = new ImageView(fallback);
                    view.setFitWidth(IMAGE_WIDTH);
                    view.setFitHeight(IMAGE_HEIGHT);
                    view.setPreserveRatio(true);
                    view.setSmooth(true);
                    pic.getChildren().add(view);
                } else {
                    FontIcon icon = new FontIcon(Feather.IMAGE);
                    icon.setIconSize(38);
                    icon.setIconColor(Color.web("#6B7688"));
                    pic.getChildren().add(icon);
                }
            }

            // The badge is added last so it draws above whichever picture or icon was chosen.
            if (sold) {
                Label badge = new Label("SOLD");
                badge.setStyle("-fx-background-color: #6B7688; -fx-text-fill: white; "
                        + "-fx-font-size: 10px; -fx-font-weight: bold; "
                        + "-fx-padding: 2 8; -fx-background-radius: 10;");
                StackPane.setAlignment(badge, Pos.TOP_LEFT);
                StackPane.setMargin(badge, new Insets(6, 0, 0, 6));
                pic.getChildren().add(badge);
            }

            return pic;
        }

        private VBox buildText(boolean sold) {
            Label name = new Label(asset.getName());
            name.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));
            name.setTextFill(Color.web("#1E2B3C"));
            name.setWrapText(true);

            // Gives, for example, "Vehicles  ·  Bought (Cash)", or just "Already owned" when there
            // is no category.
            String meta = (asset.getCategory() == null ? "" : asset.getCategory() + "  ·  ")
                    + AssetView.describeOrigin(asset);
            Label metaLabel = muted(meta, 11);

            VBox box = new VBox(3, name, metaLabel);

            if (sold) {
                // A null sale price shows as "UGX 0", because formatMoney maps null to that.
                Label price = new Label("Sold for " + AssetView.formatMoney(asset.getSalePrice()));
                price.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));
                price.setTextFill(Color.web("#1E2B3C"));
                box.getChildren().add(price);

                BigDecimal gl = asset.gainOrLoss();
                if (gl != null) {
                    // Zero counts as a gain; the amount is shown without sign, so a gain or loss
                    // of -40,000 reads "Loss UGX 40,000".
                    Label result = new Label((gl.signum() >= 0 ? "Gain " : "Loss ")
                            + AssetView.formatMoney(gl.abs()));
                    result.setFont(Font.font("Segoe UI", FontWeight.BOLD, 11));
                    result.setTextFill(Color.web(gl.signum() >= 0 ? "#27AE60" : "#EB5757"));
                    box.getChildren().add(result);
                }

                if (asset.getSoldDate() != null) {
                    box.getChildren().add(muted(asset.getSoldDate().format(AssetView.DATE_FORMAT), 11));
                }
            } else {
                Label value = new Label(AssetView.formatMoney(asset.currentValue()));
                value.setFont(Font.font("Segoe UI", FontWeight.BOLD, 16));
                value.setTextFill(Color.web(UiTheme.COLOR_ACCENT));

                box.getChildren().addAll(value,
                        muted("Current value", 10),
                        muted(AssetView.describeMethod(asset), 11));

                if (asset.getOriginalCost() != null) {
                    box.getChildren().add(muted("Cost " + AssetView.formatMoney(asset.getOriginalCost()), 11));
                }
            }

            return box;
        }

        private Label muted(String text, int size) {
            Label l = new Label(text);
            l.setFont(Font.font("Segoe UI", size));
            l.setTextFill(Color.web("#6B7688"));
            l.setWrapText(true);
            return l;
        }

        void showSelected(boolean on) {
            // Rebuilds the whole style string each time, so the selected and unselected looks
            // differ only in border colour and width.
            setStyle("-fx-background-color: white; -fx-background-radius: 8; -fx-border-radius: 8; "
                    + "-fx-cursor: hand; "
                    + (on ? "-fx-border-color: " + UiTheme.COLOR_ACCENT + "; -fx-border-width: 2; "
                          : "-fx-border-color: #E3E7ED; -fx-border-width: 1; ")
                    + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.05), 4, 0, 0, 2);");
        }
    }

    // ================= Shared menu and labels =================

    /**
     * The right-click menu. From here you can either work with an active asset or
     * reverse its sale. The View Picture item only appears in card mode.
     */
    private ContextMenu buildMenu(Asset a, boolean includePicture) {
        ContextMenu menu = new ContextMenu();

        // View Picture needs both the card-mode flag and a stored image path.
        if (includePicture && a.getImagePath() != null) {
            menu.getItems().add(item("View Picture", Feather.IMAGE, () -> viewPicture(a)));
        }

        // Any status other than ACTIVE falls to the else branch and gets only Reverse Sale.
        if (a.getStatus() == Asset.Status.ACTIVE) {
            menu.getItems().add(item("Edit", Feather.EDIT, () -> openEdit(a)));
            // Update Value appears only for FIXED, the same rule updateButtons uses for the
            // button.
            if (a.getValueMethod() == Asset.ValueMethod.FIXED) {
                menu.getItems().add(item("Update Value", Feather.TRENDING_UP, () -> openUpdateValue(a)));
            }
            menu.getItems().add(item("Sell", Feather.DOLLAR_SIGN, () -> openSell(a)));
            menu.getItems().add(item("Delete", Feather.TRASH_2, () -> deleteAsset(a)));
        } else {
            menu.getItems().add(item("Reverse Sale", Feather.ROTATE_CCW, () -> reverseSale(a)));
        }
        return menu;
    }

    private MenuItem item(String text, Feather icon, Runnable action) {
        MenuItem m = new MenuItem(text, new FontIcon(icon));
        m.setOnAction(e -> action.run());
        return m;
    }

    private static String describeOrigin(Asset a) {
        // Any origin other than PURCHASED reads "Already owned", whatever funding source is
        // stored.
        if (a.getOrigin() != Asset.Origin.PURCHASED) return "Already owned";
        Asset.FundingSource source = a.getFundingSource();
        if (source == null) return "Bought";
        // A switch expression must cover every constant, so adding a FundingSource constant stops
        // this from compiling until a label is given.
        return switch (source) {
            case CASH -> "Bought (Cash)";
            case BANK -> "Bought (Bank)";
            case MOBILE_MONEY -> "Bought (Mobile Money)";
            case DONATION -> "Donated";
            case OTHER -> "Other source";
        };
    }

    private static String describeMethod(Asset a) {
        String rate = a.getAnnualRatePercent() == null
                ? "0" : a.getAnnualRatePercent().stripTrailingZeros().toPlainString();
        return switch (a.getValueMethod()) {
            case DEPRECIATING -> "Loses " + rate + "% / year";
            case APPRECIATING -> "Gains " + rate + "% / year";
            // FIXED shows its date only when one is stored, e.g. "Fixed (as of 05 Mar 2024)".
            case FIXED -> "Fixed" + (a.getFixedValueDate() == null ? ""
                    : " (as of " + a.getFixedValueDate().format(DATE_FORMAT) + ")");
        };
    }

    private static String describeSaleResult(Asset a) {
        BigDecimal gl = a.gainOrLoss();
        // A null gain or loss, for example on an asset that is not sold, shows as "-".
        if (gl == null) return "-";
        // The gain is formatted the same way as formatMoney but without the currency, e.g. "UGX
        // 1,200,000  (gain 150,000)".
        return formatMoney(a.getSalePrice()) + (gl.signum() >= 0 ? "  (gain " : "  (loss ")
                + String.format("%,.0f", gl.abs()) + ")";
    }

    // ================= Pagination callback =================

    /**
     * Called by the Pagination control each time the user navigates to a page.
     * Returns the content node for that page; only one page renders at a time.
     * <p>
     * If the database shrinks (e.g. after a delete) while a user is still on a high
     * page number, clamp to the last real page rather than showing an empty result.
     */
    private Node createPage(int pageIndex) {
        // The showSold flag goes to the service with the page index and size, so filtering happens
        // in the query and the page count matches it.
        Page<Asset> page = assetService.findPage(pageIndex, PAGE_SIZE, showSold);

        int totalPages = page.getTotalPages();
        if (totalPages > 0) {
            // The count comes from each query, so adding, deleting or changing the filter updates
            // the page buttons.
            pagination.setPageCount(totalPages);
            if (pageIndex >= totalPages) {
                // Deferred because changing the index calls this factory again; it runs after this
                // call returns, e.g. from index 2 when only 2 pages remain it moves to index 1.
                Platform.runLater(() -> pagination.setCurrentPageIndex(totalPages - 1));
                return content;
            }
        } else {
            // With no rows there are 0 pages, so the count is kept at 1 to show a single empty
            // page.
            pagination.setPageCount(1);
        }

        List<Asset> assets = page.getContent();
        // A new list replaces the items, so each row's text is computed again from the fresh Asset
        // objects.
        tableView.setItems(FXCollections.observableArrayList(assets));
        rebuildCards(assets);
        // The Asset objects are new after each load, so the old selection is cleared and every
        // action button is disabled again.
        setSelected(null);

        // These totals come from separate service calls, not from this page's list, so they cover
        // all assets.
        summaryLabel.setText(assetService.countActive() + " asset(s) owned  ·  "
                + formatMoney(assetService.totalCurrentValue()) + " total current value"
                + (showSold ? "" : "  ·  sold assets hidden"));
        return content;
    }

    /**
     * Re-fetches the current page from the database. Call this after any
     * create/update/delete/sell/reverse so the displayed data stays in sync.
     */
    private void refresh() {
        // Any negative index is raised to 0 so the query always asks for a real page.
        int current = Math.max(0, pagination.getCurrentPageIndex());
        createPage(current);
    }

    // ================= Actions =================

    private void withSelected(Consumer<Asset> action) {
        // With no selection this does nothing; the buttons are disabled in that state anyway.
        if (selected != null) action.accept(selected);
    }

    private void openNew(AssetFormDialog.Mode mode) {
        // Reloads only when the dialog returns a result; cancelling leaves the page as it is.
        new AssetFormDialog(mode).showAndWait().ifPresent(saved -> {
            // After a new asset is saved the view goes back to the first page before it reloads.
            pagination.setCurrentPageIndex(0);
            refresh();
        });
    }

    private void openEdit(Asset asset) {
        new AssetFormDialog(asset).showAndWait().ifPresent(saved -> refresh());
    }

    private void openUpdateValue(Asset asset) {
        // The dialog returns a Boolean; only true triggers a reload.
        new UpdateAssetValueDialog(asset).showAndWait().ifPresent(changed -> {
            if (changed) refresh();
        });
    }

    private void openSell(Asset asset) {
        new SellAssetDialog(asset).showAndWait().ifPresent(changed -> {
            if (changed) refresh();
        });
    }

    private void viewPicture(Asset asset) {
        new AssetImageDialog(asset).showAndWait();
    }

    private void reverseSale(Asset asset) {
        // The service call runs only after OK; confirm handles the reload and any error.
        confirm("Reverse the sale of \"" + asset.getName() + "\"?",
                "The money received will be removed from Cash/Bank and the asset will be owned again.",
                () -> assetService.reverseSale(asset.getId()));
    }

    private void deleteAsset(Asset asset) {
        // The warning text depends on origin: only PURCHASED assets mention that money goes back
        // to Cash/Bank.
        String extra = asset.getOrigin() == Asset.Origin.PURCHASED
                ? "The purchase will also be taken out of Cash/Bank, so the money goes back."
                : "No money is affected.";
        confirm("Delete \"" + asset.getName() + "\"?",
                "Use this only for an asset entered by mistake. To get rid of an asset you really "
                        + "owned, sell it instead. " + extra,
                () -> assetService.delete(asset.getId()));
    }

    private void confirm(String header, String text, Runnable action) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, text, ButtonType.OK, ButtonType.CANCEL);
        alert.setHeaderText(header);
        alert.showAndWait().ifPresent(bt -> {
            // Cancel or closing the dialog returns without running the action.
            if (bt != ButtonType.OK) return;
            try {
                action.run();
                // The reload runs only after the action succeeds; if the action throws, the list
                // is not reloaded.
                refresh();
            } catch (Exception ex) {
                // Any exception from the action or the reload is shown as an error dialog with its
                // message, so it does not escape the event handler.
                new Alert(Alert.AlertType.ERROR, ex.getMessage(), ButtonType.OK).showAndWait();
            }
        });
    }

    private static String formatMoney(BigDecimal amount) {
        // Null is shown as "UGX 0", never as an empty string.
        if (amount == null) return "UGX 0";
        // The sign goes before the currency and the amount is rounded to whole units with grouping
        // in the default locale, e.g. -2500.5 gives "-UGX 2,501".
        return (amount.signum() < 0 ? "-UGX " : "UGX ") + String.format("%,.0f", amount.abs());
    }
}
