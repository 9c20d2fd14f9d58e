/*
 * Builds a modal JavaFX dialog that creates a new product or shows an existing one, first
 * read-only and editable only after Edit is pressed. The constructor builds five tabs of controls,
 * fills them from the stored product and its related records, then sets the mode through
 * setEditMode. Pressing OK runs validate in an event filter, which blocks closing on bad input;
 * trySave then copies every control into the product, saves it, and replaces its units, tags,
 * attributes, primary location and images under the saved id. Relationship and supplier-packaging
 * changes are written at once by their own buttons, so they need a product that is already saved.
 */
package com.ixrelio.product.ui;

import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.fiscal.FiscalProvider;
import com.ixrelio.fiscal.FiscalSettingsService;
import com.ixrelio.product.Category;
import com.ixrelio.product.CategoryRepository;
import com.ixrelio.product.CategoryService;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductAttribute;
import com.ixrelio.product.ProductAttributeService;
import com.ixrelio.product.ProductImage;
import com.ixrelio.product.ProductImageService;
import com.ixrelio.product.ProductLocationService;
import com.ixrelio.product.ProductRelationship;
import com.ixrelio.product.ProductRelationshipService;
import com.ixrelio.product.ProductService;
import com.ixrelio.product.ProductTag;
import com.ixrelio.product.ProductTagService;
import com.ixrelio.product.ProductUnit;
import com.ixrelio.product.StorageZone;
import com.ixrelio.product.SupplierPackagingService;
import com.ixrelio.product.SupplierProductPackaging;
import com.ixrelio.product.UnitConversionService;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Modal dialog for adding or editing a product.
 *
 * When used in edit mode, opens in READ-ONLY state showing all the information
 * without displaying input boxes. Click "Edit" to unlock editing.
 */
public class ProductFormDialog extends Dialog<Product> {

    /**
     * Services are pulled from the Spring context holder as fields initialise, so that context
     * must be up before any dialog is constructed. Every dialog instance does its own lookups.
     */
    private final ProductService productService = SpringContextHolder.getBean(ProductService.class);
    private final CategoryRepository categoryRepository = SpringContextHolder.getBean(CategoryRepository.class);
    private final CategoryService categoryService = SpringContextHolder.getBean(CategoryService.class);
    private final ImageStorageService imageStorageService = SpringContextHolder.getBean(ImageStorageService.class);
    private final UnitConversionService unitConversionService = SpringContextHolder.getBean(UnitConversionService.class);
    private final ProductTagService productTagService = SpringContextHolder.getBean(ProductTagService.class);
    private final ProductAttributeService productAttributeService = SpringContextHolder.getBean(ProductAttributeService.class);
    private final ProductRelationshipService productRelationshipService = SpringContextHolder.getBean(ProductRelationshipService.class);
    private final ProductLocationService productLocationService = SpringContextHolder.getBean(ProductLocationService.class);
    private final SupplierPackagingService supplierPackagingService =
            SpringContextHolder.getBean(SupplierPackagingService.class);
    private final ProductImageService productImageService = SpringContextHolder.getBean(ProductImageService.class);
    private final FiscalSettingsService fiscalSettingsService = SpringContextHolder.getBean(FiscalSettingsService.class);

    /**
     * The product that all controls write into. For a new product it is a fresh Product with no
     * id. After a successful save it is replaced by the instance the service returned.
     */
    private Product product;
    /**
     * Fixed at construction and read while the tabs are built: it chooses the edit toolbar, the
     * locked quantity field, and whether the relationship and supplier tabs are enabled. trySave
     * sets it to true after saving.
     */
    private boolean isEdit;
    /**
     * Id of the primary location loaded by populateFromExisting. When it is set, trySave updates
     * that location rather than assigning a new one. It stays null for new products and for
     * products with no primary location.
     */
    private Long existingPrimaryLocationId;

    // --- Edit mode state ---
    private boolean editMode = false;
    /**
     * Added to the screen only for existing products. Its action flips editMode through
     * setEditMode, which also relabels it between Edit and Lock.
     */
    private final Button editButton = new Button("Edit", new FontIcon(Feather.EDIT));

    // --- Tab 1: Details (main product info) ---
    private final TextField nameField = new TextField();
    private final TextField commonNameField = new TextField();
    private final TextField codeField = new TextField();
    private final Button generateCodeButton = new Button("Generate");
    private final TextField barcodeField = new TextField();
    /**
     * Editable type-ahead combo whose items are a filtered view over allCategories. The text in
     * its editor, not only its value, decides the category on save.
     */
    private final ComboBox<Category> categoryBox = new ComboBox<>();
    /**
     * Category list sorted by name without regard to case. It feeds the type-ahead filter, the
     * converter's name lookup and resolveCategory, so all three agree on which categories exist.
     */
    private final ObservableList<Category> allCategories = FXCollections.observableArrayList();
    private final Button addCategoryButton = new Button("+ New Category");
    private final TextField brandField = new TextField();
    private final TextField unitField = new TextField();
    private final TextField buyingPriceField = new TextField();
    private final TextField sellingPriceField = new TextField();
    private final TextField minPriceField = new TextField();
    private final TextField quantityField = new TextField();
    private final TextField reorderLevelField = new TextField();
    private final TextArea notesArea = new TextArea();

    // --- Tab 1: Image ---
    private final ObservableList<ProductImageService.ImageEntry> imageEntries = FXCollections.observableArrayList();
    /**
     * Rebuilt from imageEntries by refreshGallery. Each entry becomes an 80-pixel thumbnail with a
     * default (star) button and a remove button.
     */
    private final FlowPane imageGallery = new FlowPane();
    /**
     * Shows the default entry, or whichever thumbnail was last clicked. Clicking it opens the
     * gallery dialog over the same entries.
     */
    private final ImageView mainPreview = new ImageView();
    private ProductImageService.ImageEntry previewEntry;
    private final Button addImagesButton = new Button("Add Images...", new FontIcon(Feather.PLUS));

    // Cache for loaded images
    private static final Map<String, Image> imageCache = new ConcurrentHashMap<>();

    // Track all remove buttons for mode switching
    private final List<Button> removeButtons = new ArrayList<>();
    /**
     * The one message line at the bottom of the Details tab. The unit add row and tag creation
     * also write here, so errors from the Tags tab appear on the Details tab.
     */
    private final Label errorLabel = new Label();

    // --- Tab 1: Location (optional, primary location only) ---
    private final ComboBox<StorageZone> zoneBox = new ComboBox<>();
    private final Button addZoneButton = new Button("+ New Zone");
    private final ComboBox<String> rackBox = new ComboBox<>();
    private final ComboBox<String> shelfBox = new ComboBox<>();
    private final ComboBox<String> binBox = new ComboBox<>();
    private final ObservableList<String> rackOptions = FXCollections.observableArrayList();
    private final ObservableList<String> shelfOptions = FXCollections.observableArrayList();
    private final ObservableList<String> binOptions = FXCollections.observableArrayList();
    /**
     * Location paths of the selected zone. Rack, shelf and bin options are all derived from this
     * list. It is empty until a zone change triggers refreshLocationOptions.
     */
    private List<ProductLocationService.LocationPath> zonePaths = List.of();

    // --- Tab 1: Fiscal (only when a provider is active; a provider cannot cross to a Client computer) ---
    private final FiscalProvider fiscalProvider = com.ixrelio.mode.ModeConfig.current() == com.ixrelio.mode.EbosMode.CLIENT
            ? null : fiscalSettingsService.activeProvider().orElse(null);
    private final ComboBox<FiscalProvider.TaxCategory> fiscalTaxBox = new ComboBox<>();
    private final TextField fiscalCommodityField = new TextField();
    private final TextField fiscalUnitField = new TextField();

    // --- Tab 1: Units ---
    private final ObservableList<UnitRow> unitRows = FXCollections.observableArrayList();
    private final TableView<UnitRow> unitTable = new TableView<>();
    /**
     * Base unit first, then each row's unit name. updateUnitDropdown rebuilds it. The RatioCells
     * in the table share this same list as their combo items.
     */
    private final ObservableList<String> existingUnitNames = FXCollections.observableArrayList();
    private final TextField leftQtyField = new TextField("1");
    private final ComboBox<String> existingUnitCombo = new ComboBox<>();
    private final TextField rightQtyField = new TextField("1");
    private final TextField newUnitField = new TextField();
    private final ComboBox<ProductUnit.UnitRole> newRoleBox = new ComboBox<>();
    private final Button addRowButton = new Button("Add Unit", new FontIcon(Feather.PLUS));
    /**
     * Final and built in the constructor before buildTabs, because buildUnitsSection places this
     * row and the mode methods show or hide it.
     */
    private final HBox unitAddRow;

    // --- Tab 2: Tags ---
    private final VBox tagCheckBoxContainer = new VBox(6);
    /**
     * Maps tag id to checkbox in the order findAll returned the tags. collectSelectedTagIds reads
     * the checked ids from here.
     */
    private final Map<Long, CheckBox> tagCheckBoxesById = new LinkedHashMap<>();
    private final TextField newTagField = new TextField();
    private final Button addTagButton = new Button("Create Tag", new FontIcon(Feather.TAG));

    // --- Tab 3: Attributes ---
    private final ObservableList<AttributeRow> attributeRows = FXCollections.observableArrayList();
    private final TableView<AttributeRow> attributeTable = new TableView<>();
    private final Button addAttributeButton = new Button("Add Attribute", new FontIcon(Feather.PLUS));

    // --- Tab 4: Relationships ---
    private final TableView<ProductRelationship> relationshipTable = new TableView<>();
    private final TextField relatedProductSearchField = new TextField();
    private final ListView<Product> relatedProductSuggestions = new ListView<>();
    private final ComboBox<ProductRelationship.RelationshipType> relationshipTypeBox = new ComboBox<>();
    private final Label relationshipsInfoLabel = new Label();
    private final Label relationshipsErrorLabel = new Label();
    private final Button addRelationshipButton = new Button("Add Relationship", new FontIcon(Feather.LINK));
    /**
     * Final and built in the constructor before buildTabs, because buildRelationshipsTab adds it
     * to the tab and the mode methods toggle it.
     */
    private final VBox relationshipPickerBox;

    // --- Tab 5: Suppliers ---
    private TableView<SupplierProductPackaging> supplierTable;
    private Button addSupplierButton;
    private VBox supplierContent;

    // --- Validation tracking ---
    private final Map<TextInputControl, String> requiredFieldNames = new LinkedHashMap<>();

    /**
     * Creates the dialog for a new (existing == null) or existing product.
     * For EXISTING products, starts in READ-ONLY mode showing all info.
     */
    public ProductFormDialog(Product existing) {
        // A null argument means a new product, which gets an empty Product with no id.
        this.product = existing != null ? existing : new Product();
        this.isEdit = existing != null;

        // Both rows must exist before buildTabs, which places them in the Details and
        // Relationships tabs.
        this.unitAddRow = buildUnitAddRow();
        this.relationshipPickerBox = buildRelationshipPickerBox();

        setTitle(isEdit ? "Product Details" : "Add Product");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The tabs are built before populateFromExisting, because populating writes into these
        // controls and into supplierTable, which is only created while building the Suppliers tab.
        getDialogPane().setContent(buildTabs());
        getDialogPane().setPrefWidth(750);
        getDialogPane().setPrefHeight(700);

        if (isEdit) {
            populateFromExisting();
        }

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Runs after the OK event filter has validated and saved the product, so the result is
        // the saved product.
        setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                return product;
            }
            return null;
        });

        // The filter runs before the dialog handles the button. Consuming the event keeps the
        // dialog open, so the user can correct the fields that validate marked or retry a failed
        // save.
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (!validate() || trySave() == null) {
                event.consume();
            }
        });

        // Set initial mode (after all UI is built)
        if (isEdit) {
            // Mode is set only now because applyViewModeStyle and applyEditModeStyle touch
            // controls from every tab, including the supplier ones that are null until buildTabs.
            setEditMode(false);  // Start ReadOnly for existing products
        } else {
            setEditMode(true);   // Edit mode for new products
        }

        // Init validation after initial mode is set
        initValidation();
    }

    /**
     * Setup required field list for validation.
     * Notes are NOT required.
     */
    private void initValidation() {
        // Required fields (notesArea NOT included)
        requiredFieldNames.put(nameField, "Name");
        requiredFieldNames.put(codeField, "Code");
        requiredFieldNames.put(unitField, "Base unit of measure");
        requiredFieldNames.put(buyingPriceField, "Buying price");
        requiredFieldNames.put(sellingPriceField, "Selling price");
        requiredFieldNames.put(minPriceField, "Minimum price");
        requiredFieldNames.put(quantityField, "Opening quantity");

        // Clear error styling when user starts typing
        for (TextInputControl field : requiredFieldNames.keySet()) {
            // Each listener removes the red border once the field holds non-blank text. Blanking a
            // field again does not restore the border; only the next validate call does.
            field.textProperty().addListener((obs, old, val) -> {
                if (!val.isBlank()) {
                    clearFieldError(field);
                }
            });
        }
    }

    /**
     * The inline style replaces any other inline style the field had. clearFieldError resets it to
     * null, which gives the default look used in edit mode.
     */
    private void applyFieldError(TextInputControl field) {
        field.setStyle("-fx-border-color: #EB5757; -fx-border-width: 2;");
    }

    private void clearFieldError(TextInputControl field) {
        field.setStyle(null);
    }

    private void clearAllErrors() {
        for (TextInputControl field : requiredFieldNames.keySet()) {
            clearFieldError(field);
        }
        errorLabel.setText("");
    }

    // ==================== MODE SWITCHING ====================

    /**
     * Apply read-only styling — fields without backgrounds or borders.
     */
    private void applyViewModeStyle() {
        // Text fields → non-editable, transparent background, no border
        setFieldAsLabel(nameField);
        setFieldAsLabel(commonNameField);
        setFieldAsLabel(fiscalCommodityField);
        setFieldAsLabel(fiscalUnitField);
        setFieldAsLabel(codeField);
        setFieldAsLabel(barcodeField);
        setFieldAsLabel(brandField);
        setFieldAsLabel(unitField);
        setFieldAsLabel(buyingPriceField);
        setFieldAsLabel(sellingPriceField);
        setFieldAsLabel(minPriceField);
        setFieldAsLabel(quantityField);
        setFieldAsLabel(reorderLevelField);

        // TextArea
        setFieldAsLabel(notesArea);

        // ComboBox → disabled, transparent background, no border
        styleComboBoxAsLabel(categoryBox);
        styleComboBoxAsLabel(zoneBox);
        styleComboBoxAsLabel(fiscalTaxBox);

        // Hide ALL the "Add/Create" buttons (these add things to combos — not needed on view)
        generateCodeButton.setVisible(false);
        generateCodeButton.setManaged(false);
        addCategoryButton.setVisible(false);
        addCategoryButton.setManaged(false);
        addZoneButton.setVisible(false);
        addZoneButton.setManaged(false);
        addImagesButton.setVisible(false);
        addImagesButton.setManaged(false);
        addRowButton.setVisible(false);
        addRowButton.setManaged(false);
        addTagButton.setVisible(false);
        addTagButton.setManaged(false);
        addAttributeButton.setVisible(false);
        addAttributeButton.setManaged(false);
        addRelationshipButton.setVisible(false);
        addRelationshipButton.setManaged(false);
        // Null-guarded because the supplier controls are assigned during tab building and may not
        // exist yet.
        if (addSupplierButton != null) {
            addSupplierButton.setVisible(false);
            addSupplierButton.setManaged(false);
        }
        unitAddRow.setVisible(false);
        unitAddRow.setManaged(false);
        relationshipPickerBox.setVisible(false);
        relationshipPickerBox.setManaged(false);

        // Remove image buttons
        for (Button btn : removeButtons) {
            btn.setVisible(false);
            btn.setManaged(false);
        }

        // Disable interactive elements
        unitTable.setDisable(true);
        attributeTable.setDisable(true);
        relationshipTable.setDisable(true);
        if (supplierTable != null) supplierTable.setDisable(true);

        // ComboBoxes in location section
        rackBox.setDisable(true);
        shelfBox.setDisable(true);
        binBox.setDisable(true);
        relatedProductSearchField.setDisable(true);
        relationshipTypeBox.setDisable(true);
        newTagField.setDisable(true);
        leftQtyField.setDisable(true);
        existingUnitCombo.setDisable(true);
        rightQtyField.setDisable(true);
        newUnitField.setDisable(true);
        newRoleBox.setDisable(true);

        // Disable OK
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        if (okButton != null) okButton.setDisable(true);
    }

    /**
     * Apply edit-mode — text fields editable with default styling, combos normal, buttons visible.
     */
    private void applyEditModeStyle() {
        // Text fields → editable, default styling
        setFieldAsEditable(nameField);
        setFieldAsEditable(commonNameField);
        setFieldAsEditable(fiscalCommodityField);
        setFieldAsEditable(fiscalUnitField);
        setFieldAsEditable(codeField);
        setFieldAsEditable(barcodeField);
        setFieldAsEditable(brandField);
        setFieldAsEditable(unitField);
        setFieldAsEditable(buyingPriceField);
        setFieldAsEditable(sellingPriceField);
        setFieldAsEditable(minPriceField);
        // Opening qty only editable at creation — edits go through stock movements
        setFieldAsEditable(quantityField);
        setFieldAsEditable(reorderLevelField);

        // TextArea
        setFieldAsEditable(notesArea);

        // ComboBox → enabled, normal
        categoryBox.setDisable(false);
        categoryBox.setStyle(null);
        zoneBox.setDisable(false);
        zoneBox.setStyle(null);
        fiscalTaxBox.setDisable(false);
        fiscalTaxBox.setStyle(null);

        // Show ALL interactive buttons
        generateCodeButton.setVisible(true);
        generateCodeButton.setManaged(true);
        addCategoryButton.setVisible(true);
        addCategoryButton.setManaged(true);
        addZoneButton.setVisible(true);
        addZoneButton.setManaged(true);
        addImagesButton.setVisible(true);
        addImagesButton.setManaged(true);
        addRowButton.setVisible(true);
        addRowButton.setManaged(true);
        addTagButton.setVisible(true);
        addTagButton.setManaged(true);
        addAttributeButton.setVisible(true);
        addAttributeButton.setManaged(true);
        addRelationshipButton.setVisible(true);
        addRelationshipButton.setManaged(true);
        // Null-guarded for the same reason as in view mode.
        if (addSupplierButton != null) {
            addSupplierButton.setVisible(true);
            addSupplierButton.setManaged(true);
        }
        unitAddRow.setVisible(true);
        unitAddRow.setManaged(true);
        relationshipPickerBox.setVisible(true);
        relationshipPickerBox.setManaged(true);

        // Show remove image buttons
        for (Button btn : removeButtons) {
            btn.setVisible(true);
            btn.setManaged(true);
        }

        // Enable tables
        unitTable.setDisable(false);
        attributeTable.setDisable(false);
        relationshipTable.setDisable(false);
        if (supplierTable != null) supplierTable.setDisable(false);

        // Enable ComboBoxes in location section
        rackBox.setDisable(false);
        shelfBox.setDisable(false);
        binBox.setDisable(false);

        // Enable others
        relatedProductSearchField.setDisable(false);
        relationshipTypeBox.setDisable(false);
        newTagField.setDisable(false);
        leftQtyField.setDisable(false);
        existingUnitCombo.setDisable(false);
        rightQtyField.setDisable(false);
        newUnitField.setDisable(false);
        newRoleBox.setDisable(false);

        // Enable OK
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        if (okButton != null) okButton.setDisable(false);
    }

    /**
     * Styles a TextInputControl to look like a label — transparent bg, no border, bold.
     */
    private void setFieldAsLabel(TextInputControl field) {
        // Uses setEditable(false) rather than setDisable, so the text can still be selected and
        // copied and keeps normal opacity.
        field.setEditable(false);
        field.setStyle("-fx-border-color: transparent; " +
                "-fx-background-color: transparent; " +
                "-fx-text-fill: #1E2B3C; " +
                "-fx-font-weight: bold; " +
                "-fx-padding: 4 0 4 0; " +
                "-fx-opacity: 1.0;");
    }

    /**
     * Restores a TextInputControl to editable state.
     */
    private void setFieldAsEditable(TextInputControl field) {
        field.setEditable(true);
        field.setStyle(null);
    }

    /**
     * Styles a ComboBox to look like a label — no dropdown arrow, bold text.
     */
    private void styleComboBoxAsLabel(ComboBox<?> box) {
        // The combo is disabled so it cannot open, and the style keeps its text readable.
        box.setDisable(true);
        box.setStyle("-fx-border-color: transparent; " +
                "-fx-background-color: transparent; " +
                "-fx-text-fill: #1E2B3C; " +
                "-fx-font-weight: bold; " +
                "-fx-opacity: 1.0;");
        // Also hide the dropdown arrow
        Node arrow = box.lookup(".arrow-button");
        if (arrow != null) {
            arrow.setStyle("-fx-opacity: 0;");
        }
    }

    /**
     * Toggles between read-only and edit mode.
     */
    private void setEditMode(boolean enabled) {
        // The flag is read later by refreshGallery to decide whether new remove buttons are
        // visible.
        this.editMode = enabled;
        if (enabled) {
            applyEditModeStyle();
        } else {
            applyViewModeStyle();
        }
        editButton.setText(enabled ? "Lock" : "Edit");
    }

    // ==================== TAB BUILDING ====================

    private TabPane buildTabs() {
        // Tabs cannot be closed, so all five tabs and their controls stay available to validate
        // and trySave.
        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        // --- Details tab with Edit toolbar at top ---
        VBox detailsContent = new VBox();

        // Only existing products get the toolbar. New products open directly in edit mode and have
        // nothing to unlock.
        if (isEdit) {
            HBox editToolbar = new HBox(8);
            editToolbar.setPadding(new Insets(4, 16, 4, 16));
            editToolbar.setStyle("-fx-background-color: #F4F6F9; -fx-alignment: center-left;");
            editButton.setStyle(UiTheme.primaryButtonStyle() + " -fx-font-size: 14px; -fx-padding: 8 24;");
            editButton.setTooltip(new Tooltip("Click to enable editing of product details"));
            // Toggles the current mode: Edit unlocks the form and Lock returns it to read-only
            // styling without saving anything.
            editButton.setOnAction(e -> setEditMode(!editMode));

            Label hint = new Label("Click Edit to change values");
            hint.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");

            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);

            editToolbar.getChildren().addAll(editButton, spacer, hint);
            detailsContent.getChildren().add(editToolbar);
        }

        // The scroll pane is allowed to grow so the form fills the tab height below the toolbar.
        ScrollPane detailsScroll = buildDetailsForm();
        detailsContent.getChildren().add(detailsScroll);
        VBox.setVgrow(detailsScroll, Priority.ALWAYS);

        Tab detailsTab = new Tab("Details", detailsContent);
        Tab tagsTab = new Tab("Tags", buildTagsTab());
        Tab attributesTab = new Tab("Attributes", buildAttributesTab());
        Tab relationshipsTab = new Tab("Relationships", buildRelationshipsTab());
        Tab suppliersTab = new Tab("Suppliers", buildSuppliersTab());
        tabPane.getTabs().addAll(detailsTab, tagsTab, attributesTab, relationshipsTab, suppliersTab);
        return tabPane;
    }

    private ScrollPane buildDetailsForm() {
        // Must run before the grid uses categoryBox, because it installs the converter and the
        // type-ahead items the combo relies on.
        loadCategories();

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));

        int row = 0;
        grid.addRow(row++, label("Name*"), nameField);
        commonNameField.setPromptText("Optional – everyday name people use for this item (searchable)");
        grid.addRow(row++, label("Common name"), commonNameField);

        codeField.setPromptText("Leave blank and click Generate if this product has no code");
        generateCodeButton.setStyle(UiTheme.secondaryButtonStyle());
        generateCodeButton.setOnAction(e -> generateCode());
        HBox codeRow = new HBox(8, codeField, generateCodeButton);
        HBox.setHgrow(codeField, Priority.ALWAYS);
        grid.addRow(row++, label("Code*"), codeRow);

        barcodeField.setPromptText("Optional – e.g. 1234567890123");
        grid.addRow(row++, label("Barcode"), barcodeField);

        HBox categoryRow = new HBox(8, categoryBox, addCategoryButton);
        HBox.setHgrow(categoryBox, Priority.ALWAYS);
        grid.addRow(row++, label("Category"), categoryRow);

        grid.addRow(row++, label("Brand"), brandField);
        grid.addRow(row++, label("Base unit of measure*"), unitField);
        grid.addRow(row++, label("Buying price*"), buyingPriceField);
        grid.addRow(row++, label("Selling price*"), sellingPriceField);
        grid.addRow(row++, label("Minimum price*"), minPriceField);

        // For existing products the quantity is shown but disabled, and the label changes from
        // "Opening quantity*" to "Quantity on hand". The field stays in requiredFieldNames and is
        // still written by trySave.
        if (isEdit) {
            quantityField.setDisable(true);
            quantityField.setTooltip(new Tooltip("Stock quantity can't be edited here - use Inventory (Adjust) "
                    + "for corrections, or Suppliers → New Purchase to receive new stock. This keeps a full "
                    + "history of how stock levels changed instead of silently overwriting them."));
            Label lockedNote = new Label("Use Inventory or Purchases to change stock levels.");
            lockedNote.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");
            VBox quantityBox = new VBox(4, quantityField, lockedNote);
            grid.addRow(row++, label("Quantity on hand"), quantityBox);
        } else {
            quantityField.setPromptText("Decimals allowed, e.g. 100 or 35.5");
            grid.addRow(row++, label("Opening quantity*"), quantityField);
        }

        reorderLevelField.setPromptText("Decimals allowed");
        grid.addRow(row++, label("Reorder level"), reorderLevelField);

        notesArea.setPrefRowCount(3);
        grid.addRow(row++, label("Notes"), notesArea);

        // Stretch all text inputs to fill the column evenly; Category gets its
        // minimum and preferred width from lockWidth().
        for (var col : List.of(nameField, commonNameField, codeField, barcodeField,
                brandField, unitField, buyingPriceField, sellingPriceField,
                minPriceField, quantityField, reorderLevelField, notesArea)) {
            GridPane.setHgrow(col, Priority.ALWAYS);
            col.setMaxWidth(Double.MAX_VALUE);
        }
        lockWidth(categoryBox, 240);

        // The image, location, fiscal and units sections span both grid columns. row is
        // incremented after each, so the error label always lands on the last row.
        grid.add(buildImageSection(), 0, row++, 2, 1);
        grid.add(buildLocationSection(), 0, row++, 2, 1);

        // Null when no fiscal provider is active, in which case no row is used for it.
        VBox fiscalBox = buildFiscalSection();
        if (fiscalBox != null) {
            grid.add(fiscalBox, 0, row++, 2, 1);
        }
        grid.add(buildUnitsSection(), 0, row++, 2, 1);
        grid.add(errorLabel, 0, row, 2, 1);

        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        return scroll;
    }

    // ==================== IMAGE SECTION ====================

    private VBox buildImageSection() {
        // Builds the preview, the thumbnail gallery and the add button. refreshGallery is run once
        // so an empty product shows the placeholder text.
        Label title = label("Product Images");

        // Large preview area
        mainPreview.setFitWidth(200);
        mainPreview.setFitHeight(200);
        mainPreview.setPreserveRatio(true);
        mainPreview.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 8;");
        mainPreview.setCursor(Cursor.HAND);
        // A click on the preview opens the full gallery dialog. showGalleryDialog ignores the
        // click when there are no images.
        mainPreview.setOnMouseClicked(e -> showGalleryDialog());

        // Gallery of thumbnails
        imageGallery.setHgap(8);
        imageGallery.setVgap(8);
        imageGallery.setPadding(new Insets(8, 0, 8, 0));
        // Thumbnails wrap to a new line after about 500 pixels of content.
        imageGallery.setPrefWrapLength(500);
        imageGallery.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 4;");
        imageGallery.setMinHeight(120);

        addImagesButton.setStyle(UiTheme.secondaryButtonStyle());
        addImagesButton.setOnAction(e -> addImages());

        refreshGallery();

        VBox box = new VBox(8, title, mainPreview, imageGallery, addImagesButton);
        box.setPadding(new Insets(4, 0, 0, 0));
        return box;
    }

    private void refreshGallery() {
        // Everything is rebuilt from imageEntries on every change, so the list is the only source
        // of truth for the gallery. Old buttons are dropped with their thumbnails.
        imageGallery.getChildren().clear();
        removeButtons.clear();

        // With no images the preview is cleared too, so a removed last image does not linger in
        // the large view.
        if (imageEntries.isEmpty()) {
            Label empty = new Label("No images yet. Click 'Add Images...' to upload.");
            empty.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");
            imageGallery.getChildren().add(empty);
            mainPreview.setImage(null);
            return;
        }

        for (int i = 0; i < imageEntries.size(); i++) {
            ProductImageService.ImageEntry entry = imageEntries.get(i);
            VBox thumbnailBox = createThumbnail(entry, i);
            imageGallery.getChildren().add(thumbnailBox);
        }

        // Load default image into main preview
        ProductImageService.ImageEntry defaultEntry = imageEntries.stream()
                .filter(ProductImageService.ImageEntry::isDefault)
                .findFirst()
                .orElse(imageEntries.get(0));

        loadPreview(defaultEntry);

        // Apply current edit mode to all new remove buttons
        for (Button btn : removeButtons) {
            btn.setVisible(editMode);
            btn.setManaged(editMode);
        }
    }

    private VBox createThumbnail(ProductImageService.ImageEntry entry, int index) {
        VBox box = new VBox(4);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(4));
        box.setStyle("-fx-border-color: transparent; -fx-border-width: 2;");

        // The default entry gets a border in the accent colour. All other thumbnails keep a
        // transparent border of the same width, so their size does not change.
        if (entry.isDefault()) {
            box.setStyle("-fx-border-color: " + UiTheme.COLOR_ACCENT + "; -fx-border-width: 2; -fx-border-radius: 4;");
        }

        // Thumbnail Image
        ImageView thumb = new ImageView();
        thumb.setFitWidth(80);
        thumb.setFitHeight(80);
        thumb.setPreserveRatio(true);
        thumb.setSmooth(true);

        // Load thumbnail
        loadThumbnail(entry, thumb);

        // Click to preview
        thumb.setOnMouseClicked(e -> loadPreview(entry));

        // Buttons row
        HBox buttons = new HBox(4);
        buttons.setAlignment(Pos.CENTER);

        Button defaultBtn = new Button("★");
        defaultBtn.setStyle("-fx-background-color: transparent; -fx-cursor: hand;");
        defaultBtn.setTooltip(new Tooltip("Set as default"));
        // Setting a default clears the flag on all other entries, then the gallery is rebuilt so
        // the borders and preview follow.
        defaultBtn.setOnAction(e -> {
            setDefaultEntry(entry);
            refreshGallery();
        });

        Button removeBtn = new Button("✕");
        removeBtn.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-text-fill: #EB5757;");
        removeBtn.setTooltip(new Tooltip("Remove image"));
        // Removal only changes the in-memory list. The stored image is dealt with when trySave
        // passes the remaining entries to replaceImagesWithEntries.
        removeBtn.setOnAction(e -> {
            imageEntries.remove(entry);
            refreshGallery();
        });
        removeButtons.add(removeBtn);

        buttons.getChildren().addAll(defaultBtn, removeBtn);

        box.getChildren().addAll(thumb, buttons);
        return box;
    }

    private void loadThumbnail(ProductImageService.ImageEntry entry, ImageView target) {
        // Entries come in two kinds: a stored image with a path, or a newly chosen local file with
        // no path. Each kind loads differently.
        String path = entry.getExistingPath();
        // A new local file is loaded straight from its file URI on the calling thread. A load
        // error leaves the thumbnail blank.
        if (path == null && entry.getFile() != null) {
            try {
                Image img = new Image(entry.getFile().toURI().toString());
                target.setImage(img);
            } catch (Exception ex) {
                // File not readable - leave the thumbnail empty
            }
            return;
        }
        if (path == null) return;

        // Check cache first
        Image cached = imageCache.get(path);
        if (cached != null) {
            target.setImage(cached);
            return;
        }

        // Load in background
        Task<Image> loadTask = new Task<>() {
            @Override
            protected Image call() throws Exception {
                try (InputStream in = imageStorageService.readImage(path)) {
                    return new Image(in);
                }
            }
        };
        // onSucceeded runs on the JavaFX thread. The image is cached under its path, and the
        // ImageView is set in a later runLater pass.
        loadTask.setOnSucceeded(e -> {
            Image img = loadTask.getValue();
            if (img != null) {
                imageCache.put(path, img);
                Platform.runLater(() -> target.setImage(img));
            }
        });
        loadTask.setOnFailed(e -> { /* image file not readable */ });

        // A bare Thread is started for each uncached image. A gallery of n uncached stored images
        // starts n threads.
        new Thread(loadTask).start();
    }

    /**
     * Follows the same three steps as loadThumbnail (local file, cache, background read) but
     * targets the large preview. Both methods share the same cache.
     */
    private void loadPreview(ProductImageService.ImageEntry entry) {
        previewEntry = entry;
        String path = entry.getExistingPath();
        if (path == null && entry.getFile() != null) {
            try {
                mainPreview.setImage(new Image(entry.getFile().toURI().toString()));
            } catch (Exception ex) { /* ignore */ }
            return;
        }
        if (path == null) return;

        Image cached = imageCache.get(path);
        if (cached != null) {
            mainPreview.setImage(cached);
            return;
        }

        Task<Image> loadTask = new Task<>() {
            @Override
            protected Image call() throws Exception {
                try (InputStream in = imageStorageService.readImage(path)) {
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
        loadTask.setOnFailed(e -> { /* image file not readable */ });

        new Thread(loadTask).start();
    }

    private void setDefaultEntry(ProductImageService.ImageEntry selected) {
        // Compares by identity, so exactly the selected entry ends up flagged and every other one
        // is cleared.
        for (ProductImageService.ImageEntry entry : imageEntries) {
            entry.setDefault(entry == selected);
        }
    }

    private void addImages() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Add Product Images");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif"));

        // The chooser is owned by the dialog's window, so it opens modally over it. A cancelled
        // chooser returns null, and the method then does nothing.
        List<File> files = chooser.showOpenMultipleDialog(getDialogPane().getScene().getWindow());
        if (files == null || files.isEmpty()) return;

        for (File file : files) {
            // New files are added as non-default entries without a stored path. They are uploaded
            // only when trySave hands the list to the image service.
            imageEntries.add(new ProductImageService.ImageEntry(file, false));
        }

        // Set first as default if none are marked
        if (imageEntries.stream().noneMatch(ProductImageService.ImageEntry::isDefault)) {
            imageEntries.get(0).setDefault(true);
        }

        refreshGallery();
    }

    private void showGalleryDialog() {
        if (imageEntries.isEmpty()) return;
        // The view dialog receives the same list instance. Anything it changes in imageEntries
        // will be seen by this form.
        ProductImageViewDialog dialog = new ProductImageViewDialog(product, imageEntries);
        dialog.showAndWait();
    }

    private VBox buildLocationSection() {
        // Builds the optional primary location: a zone combo, then type-ahead rack, shelf and bin
        // combos whose options follow the zone and the parent choices.
        Label title = label("Storage Location (optional) — so staff can find this item on the shelf");
        zoneBox.setPromptText("No zone selected");
        // fromString returns null, which works only because the zone combo is not editable; zones
        // are only picked from the list.
        zoneBox.setConverter(new StringConverter<>() {
            @Override public String toString(StorageZone z) { return z == null ? "" : z.getName(); }
            @Override public StorageZone fromString(String s) { return null; }
        });
        // Give the zone box a minimum and preferred width so it doesn't collapse beside its button.
        lockWidth(zoneBox, 200);
        addZoneButton.setStyle(UiTheme.secondaryButtonStyle());
        // After a new zone is saved, the zone list is reloaded and the new zone is selected.
        // Selecting it triggers the rack refresh through the value listener.
        addZoneButton.setOnAction(e -> new StorageZoneFormDialog()
                .showAndWait().ifPresent(zone -> {
                    refreshZones();
                    zoneBox.setValue(zone);
                }));
        HBox zoneRow = new HBox(8, zoneBox, addZoneButton);
        HBox.setHgrow(zoneBox, Priority.ALWAYS);

        // Rack/shelf/bin: type-ahead with free typing of new names.
        rackBox.setPromptText("Rack (optional)");
        shelfBox.setPromptText("Shelf (optional)");
        binBox.setPromptText("Bin (optional)");
        // The rack, shelf and bin combos use Function.identity() as their display text because
        // their items are plain strings.
        installTypeAhead(rackBox, rackOptions, Function.identity());
        installTypeAhead(shelfBox, shelfOptions, Function.identity());
        installTypeAhead(binBox, binOptions, Function.identity());
        HBox detailRow = new HBox(8, rackBox, shelfBox, binBox);
        for (ComboBox<String> f : List.of(rackBox, shelfBox, binBox)) {
            lockWidth(f, 160);
            HBox.setHgrow(f, Priority.ALWAYS);
        }

        // Changing the zone rebuilds the rack options; changing the rack rebuilds
        // the shelf options; changing the shelf rebuilds the bin options.
        zoneBox.valueProperty().addListener((obs, old, z) -> refreshLocationOptions());
        rackBox.getEditor().textProperty().addListener((obs, old, s) -> refreshShelfOptions());
        shelfBox.getEditor().textProperty().addListener((obs, old, s) -> refreshBinOptions());

        Label hint = new Label("Pick a rack, then a shelf on that rack, then a bin on that shelf - or type a new one and it will be offered next time. Sets this product's primary location. For multiple locations, use the \"Location\" button in the product list or grid after saving.");
        hint.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");
        hint.setWrapText(true);

        // Loads zones once while building. Racks stay empty until a zone is chosen, because no
        // zone change has fired yet.
        refreshZones();
        VBox box = new VBox(8, title, zoneRow, detailRow, hint);
        box.setPadding(new Insets(4, 0, 0, 0));
        return box;
    }

    private void refreshZones() {
        // The previous selection is put back after the list is replaced. Whether it matches a
        // reloaded zone depends on StorageZone's equality.
        StorageZone current = zoneBox.getValue();
        zoneBox.setItems(FXCollections.observableArrayList(productLocationService.findAllZones()));
        if (current != null) zoneBox.setValue(current);
    }

    private void refreshLocationOptions() {
        Long zoneId = zoneBox.getValue() != null ? zoneBox.getValue().getId() : null;
        // A null zone id is passed through to the service when no zone is selected.
        zonePaths = productLocationService.findLocationPathsInZone(zoneId);
        // The typed rack is captured before setAll, because replacing the filtered items can clear
        // the editor. setComboText then restores the text.
        String rack = comboText(rackBox);
        rackOptions.setAll(productLocationService.racksIn(zonePaths));
        setComboText(rackBox, rack);
        refreshShelfOptions();
    }

    /**
     * Shelves are narrowed to the rack text now typed, then the bin level is refreshed so it
     * always matches the current shelf.
     */
    private void refreshShelfOptions() {
        String shelf = comboText(shelfBox);
        shelfOptions.setAll(productLocationService.shelvesIn(zonePaths, comboText(rackBox)));
        setComboText(shelfBox, shelf);
        refreshBinOptions();
    }

    private void refreshBinOptions() {
        String bin = comboText(binBox);
        // Bins depend on both the rack and the shelf text, read from the editors rather than from
        // the combo values.
        binOptions.setAll(productLocationService.binsIn(zonePaths, comboText(rackBox), comboText(shelfBox)));
        setComboText(binBox, bin);
    }

    /** Gives a region a minimum and preferred width while still letting it grow. */
    private void lockWidth(Region region, double preferred) {
        region.setMinWidth(80);
        region.setPrefWidth(preferred);
        region.setMaxWidth(Double.MAX_VALUE);
    }

    /**
     * Reads the editor text, not the value, so a name typed but not yet committed still counts.
     * Null becomes an empty string.
     */
    private String comboText(ComboBox<String> box) {
        String text = box.getEditor().getText();
        return text == null ? "" : text.trim();
    }

    /**
     * An empty string clears the value to null but still writes "" into the editor, so prompt text
     * shows again.
     */
    private void setComboText(ComboBox<String> box, String value) {
        String text = value == null ? "" : value;
        box.setValue(text.isEmpty() ? null : text);
        box.getEditor().setText(text);
    }

    /**
     * Installs type-ahead on an editable ComboBox: the dropdown filters live as you
     * type, the caret keeps its position, and picking an entry resets the filter.
     * The dropdown is only shown while the editor has focus.
     */
    private <T> void installTypeAhead(ComboBox<T> box, ObservableList<T> source,
                                      Function<T, String> textOf) {
        // The combo's items become a filtered view over source. Adding to or replacing source
        // shows through, and the filter only narrows what is visible.
        FilteredList<T> filtered = new FilteredList<>(source, item -> true);
        box.setEditable(true);
        box.setItems(filtered);
        TextField editor = box.getEditor();
        editor.textProperty().addListener((obs, old, typed) -> {
            // Text matching the selected item means an entry was just picked - leave the filter alone.
            T selected = box.getSelectionModel().getSelectedItem();
            if (selected != null && textOf.apply(selected).equals(typed)) {
                return;
            }
            // The match is a case-insensitive substring test on the trimmed text. Example: typing
            // "sh" against "Shelf A", "Top Shelf" and "Rack" leaves the first two; an empty query
            // shows everything.
            String query = typed == null ? "" : typed.trim().toLowerCase();
            int caret = editor.getCaretPosition();
            filtered.setPredicate(item -> query.isEmpty() || textOf.apply(item).toLowerCase().contains(query));
            // Changing the predicate can make the combo rewrite its editor. If the text no longer
            // matches what was typed, it is put back and the caret returned to where it was,
            // capped at the text length.
            if (typed != null && !typed.equals(editor.getText())) {
                editor.setText(typed);
                editor.positionCaret(Math.min(caret, typed.length()));
            }
            // Only pop the dropdown while the user is typing and there is something to show.
            if (editor.isFocused() && !box.isShowing() && !filtered.isEmpty()) {
                box.show();
            }
        });
        // Once a value is picked the filter is reset to show everything. This is deferred with
        // runLater so it happens after the selection has settled. A list that is not narrowed is
        // left alone: re-filtering it clears a value set from code (an edited product's category).
        box.valueProperty().addListener((obs, old, value) -> {
            if (value != null) {
                Platform.runLater(() -> {
                    if (filtered.size() != source.size()) filtered.setPredicate(item -> true);
                });
            }
        });
    }

    // ==================== FISCAL SECTION ====================

    /** Returns null when no fiscal provider is active — the section is hidden. */
    private VBox buildFiscalSection() {
        // Returning null tells buildDetailsForm to skip the row. All fiscal controls stay unplaced
        // and unused.
        if (fiscalProvider == null) return null;
        Label title = label("Fiscal / Tax Reporting (optional) — " + fiscalProvider.displayName());
        // Tax categories, the commodity-code label and the unit-code label all come from the
        // active provider, so both the labels and the choices follow it.
        fiscalTaxBox.setItems(FXCollections.observableArrayList(fiscalProvider.taxCategories()));
        fiscalTaxBox.setPromptText("Select tax category");
        lockWidth(fiscalTaxBox, 240);
        fiscalCommodityField.setPromptText(fiscalProvider.commodityCodeLabel());
        fiscalUnitField.setPromptText(fiscalProvider.unitCodeLabel());
        GridPane fiscalGrid = new GridPane();
        fiscalGrid.setHgap(12);
        fiscalGrid.setVgap(8);
        fiscalGrid.addRow(0, label("Tax category"), fiscalTaxBox);
        fiscalGrid.addRow(1, label(fiscalProvider.commodityCodeLabel()), fiscalCommodityField);
        fiscalGrid.addRow(2, label(fiscalProvider.unitCodeLabel()), fiscalUnitField);
        for (Control c : List.of(fiscalTaxBox, fiscalCommodityField, fiscalUnitField)) {
            GridPane.setHgrow(c, Priority.ALWAYS);
            c.setMaxWidth(Double.MAX_VALUE);
        }
        VBox box = new VBox(8, title, fiscalGrid);
        box.setPadding(new Insets(4, 0, 0, 0));
        return box;
    }

    // ==================== UNITS SECTION ====================

    private VBox buildUnitsSection() {
        // Builds the alternative-units table. Each row reads "left qty × left unit = right qty ×
        // new unit" and stores the derived factor in base units.
        Label title = label("Alternative Units (optional)");
        Label hint = new Label("Define a new unit by converting from an existing unit.");
        hint.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");
        hint.setWrapText(true);

        // The ratio columns use a small inline editor (qty field + unit combobox).
        TableColumn<UnitRow, String> nameCol = new TableColumn<>("New Unit");
        nameCol.setCellValueFactory(c -> c.getValue().unitNameProperty());
        nameCol.setPrefWidth(120);
        nameCol.setCellFactory(col -> new TableCell<UnitRow, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null || item.isBlank()) {
                    setText("");
                    setStyle("-fx-text-fill: #6B7688;");
                } else {
                    setText(item);
                    setStyle("-fx-font-weight: bold;");
                }
            }
        });

        TableColumn<UnitRow, String> leftCol = new TableColumn<>("Existing Unit");
        // This string is only the cell value; RatioCell ignores it and reads the row directly when
        // it draws or edits.
        leftCol.setCellValueFactory(c -> {
            String qty = c.getValue().getLeftQty();
            String unit = c.getValue().getLeftUnitName();
            return new SimpleStringProperty(qty + " " + unit);
        });
        leftCol.setCellFactory(new RatioCellFactory(true, existingUnitNames));
        leftCol.setPrefWidth(180);

        TableColumn<UnitRow, String> equalsCol = new TableColumn<>("");
        equalsCol.setCellValueFactory(c -> new SimpleStringProperty("="));
        equalsCol.setPrefWidth(30);
        equalsCol.setStyle("-fx-alignment: center; -fx-font-weight: bold;");

        TableColumn<UnitRow, String> rightCol = new TableColumn<>("New Unit");
        rightCol.setCellValueFactory(c -> {
            String qty = c.getValue().getRightQty();
            String unit = c.getValue().getRightUnitName();
            return new SimpleStringProperty(qty + " " + unit);
        });
        rightCol.setCellFactory(new RatioCellFactory(false, existingUnitNames));
        rightCol.setPrefWidth(180);

        TableColumn<UnitRow, ProductUnit.UnitRole> roleCol = new TableColumn<>("Used For");
        roleCol.setCellValueFactory(c -> c.getValue().roleProperty());
        // The role column edits in place through a choice of the UnitRole enum values, and the
        // commit writes the chosen role back to the row.
        roleCol.setCellFactory(ComboBoxTableCell.forTableColumn(ProductUnit.UnitRole.values()));
        roleCol.setOnEditCommit(e -> e.getRowValue().setRole(e.getNewValue()));
        roleCol.setPrefWidth(100);

        TableColumn<UnitRow, String> priceCol = new TableColumn<>("Override Price");
        priceCol.setCellValueFactory(c -> {
            BigDecimal price = c.getValue().getOverrideSellingPrice();
            return new SimpleStringProperty(
                    price != null ? price.stripTrailingZeros().toPlainString() : "");
        });
        priceCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // A blank entry removes the override. Unparseable text is ignored and keeps the old price.
        // The table is refreshed so the cell redraws from the row either way.
        priceCol.setOnEditCommit(e -> {
            UnitRow row = e.getRowValue();
            String val = e.getNewValue().trim();
            if (val.isBlank()) row.setOverrideSellingPrice(null);
            else try { row.setOverrideSellingPrice(new BigDecimal(val)); } catch (NumberFormatException ignored) {}
            unitTable.refresh();
        });
        priceCol.setPrefWidth(110);
        // This factory replaces the one set a few lines above. Cells display the price with a "UGX
        // " prefix and a grey empty style, while editing still goes through TextFieldTableCell.
        priceCol.setCellFactory(col -> new TextFieldTableCell<UnitRow, String>() {
            @Override
            public void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null || item.isBlank()) {
                    setText("");
                    setStyle("-fx-text-fill: #6B7688;");
                } else {
                    setText("UGX " + item);
                    setStyle("");
                }
            }
        });

        TableColumn<UnitRow, Void> removeCol = new TableColumn<>("");
        removeCol.setCellFactory(col -> new TableCell<>() {
            private final Button removeButton = new Button("", new FontIcon(Feather.X));
            {
                removeButton.setStyle("-fx-background-color: transparent; -fx-cursor: hand;");
                // Removing a row also triggers the unitRows listener, which drops its name from
                // the existing-unit dropdown.
                removeButton.setOnAction(e -> unitRows.remove(getTableRow().getItem()));
            }
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : removeButton);
            }
        });
        removeCol.setPrefWidth(40);

        // The table is editable as a whole, so double-clicking the ratio, role and price cells
        // starts their inline editors.
        unitTable.getColumns().addAll(List.of(nameCol, leftCol, equalsCol, rightCol, roleCol, priceCol, removeCol));
        unitTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        unitTable.setEditable(true);
        unitTable.setItems(unitRows);
        unitTable.setPrefHeight(200);
        unitTable.setPlaceholder(new Label("No alternative units — this product is only bought/sold in its base unit."));

        VBox box = new VBox(8, title, hint, unitTable, unitAddRow);
        box.setPadding(new Insets(4, 0, 0, 0));
        return box;
    }

    private HBox buildUnitAddRow() {
        // Builds the add row: quantity × existing unit = quantity × new unit name, plus a role.
        // The row is created once in the constructor and placed in the units section later.
        Label addLabel = new Label("Add:");
        addLabel.setStyle("-fx-font-weight: bold;");

        leftQtyField.setPromptText("Qty");
        leftQtyField.setPrefWidth(60);

        existingUnitCombo.setPromptText("Existing unit");
        existingUnitCombo.setPrefWidth(120);
        existingUnitCombo.setEditable(false);
        existingUnitCombo.setItems(existingUnitNames);
        // Populate with base unit + existing alternative units
        updateUnitDropdown(existingUnitCombo);
        // Refresh dropdown whenever unitRows or unitField changes
        unitRows.addListener((ListChangeListener<UnitRow>) c -> updateUnitDropdown(existingUnitCombo));
        // Recalculate a row's factor whenever its ratio is edited in the table
        unitRows.addListener((ListChangeListener<UnitRow>) c -> {
            while (c.next()) {
                for (UnitRow added : c.getAddedSubList()) {
                    ChangeListener<String> recalc = (obs, old, val) ->
                            calculateConversionFactorWithBase(added, unitField.getText().trim());
                    added.leftQtyProperty().addListener(recalc);
                    added.leftUnitNameProperty().addListener(recalc);
                    added.rightQtyProperty().addListener(recalc);
                    added.rightUnitNameProperty().addListener(recalc);
                }
            }
        });
        unitField.textProperty().addListener((obs, old, val) -> updateUnitDropdown(existingUnitCombo));

        Label equalsAddLabel = new Label("=");
        equalsAddLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        rightQtyField.setPromptText("Qty");
        rightQtyField.setPrefWidth(60);

        newUnitField.setPromptText("New unit name");
        newUnitField.setPrefWidth(120);

        newRoleBox.setItems(FXCollections.observableArrayList(ProductUnit.UnitRole.values()));
        newRoleBox.setValue(ProductUnit.UnitRole.BOTH);
        newRoleBox.setPrefWidth(100);

        addRowButton.setStyle(UiTheme.primaryButtonStyle());
        addRowButton.setOnAction(e -> {
            // Every input is trimmed; the base unit text is taken from the Details field at the
            // moment the button is pressed.
            String leftQty = leftQtyField.getText().trim();
            String leftUnit = existingUnitCombo.getValue() != null ? existingUnitCombo.getValue().trim() : "";
            String rightQty = rightQtyField.getText().trim();
            String newUnit = newUnitField.getText().trim();
            String baseUnit = unitField.getText().trim();

            // Validation
            if (leftUnit.isBlank()) {
                errorLabel.setText("Please select an existing unit.");
                return;
            }
            if (newUnit.isBlank()) {
                errorLabel.setText("Please enter a name for the new unit.");
                return;
            }
            // Case-insensitive: "Box" is refused when the base unit is "box" or when it equals the
            // chosen existing unit.
            if (newUnit.equalsIgnoreCase(baseUnit) || newUnit.equalsIgnoreCase(leftUnit)) {
                errorLabel.setText("New unit cannot be the same as an existing unit.");
                return;
            }
            // Check duplicates
            for (UnitRow row : unitRows) {
                if (row.getUnitName().equalsIgnoreCase(newUnit)) {
                    errorLabel.setText("Unit \"" + newUnit + "\" already exists.");
                    return;
                }
            }

            // Blank quantities count as 1. Both must parse as BigDecimal and be greater than zero
            // before a row is built, so the later calculation sees only valid numbers.
            BigDecimal leftQtyNum, rightQtyNum;
            try {
                leftQtyNum = new BigDecimal(leftQty.isBlank() ? "1" : leftQty);
                rightQtyNum = new BigDecimal(rightQty.isBlank() ? "1" : rightQty);
            } catch (NumberFormatException ex) {
                errorLabel.setText("Please enter valid numbers for quantities.");
                return;
            }
            if (leftQtyNum.compareTo(BigDecimal.ZERO) <= 0 || rightQtyNum.compareTo(BigDecimal.ZERO) <= 0) {
                errorLabel.setText("Quantities must be greater than zero.");
                return;
            }

            // Create and add the row (blank quantities count as 1)
            UnitRow row = new UnitRow();
            row.setLeftQty(leftQty.isBlank() ? "1" : leftQty);
            row.setLeftUnitName(leftUnit);
            row.setRightQty(rightQty.isBlank() ? "1" : rightQty);
            row.setRightUnitName(newUnit);
            row.setUnitName(newUnit);
            row.setRole(newRoleBox.getValue());

            // Calculate conversion factor: base units per newUnit
            calculateConversionFactorWithBase(row, baseUnit);

            // UnitRow starts with a factor of ONE, so this check rejects only a null or
            // non-positive result.
            if (row.getConversionFactor() != null && row.getConversionFactor().compareTo(BigDecimal.ZERO) > 0) {
                unitRows.add(row);
                // Reset
                leftQtyField.setText("1");
                rightQtyField.setText("1");
                newUnitField.clear();
                existingUnitCombo.setValue(null);
                errorLabel.setText("");
                updateUnitDropdown(existingUnitCombo);  // Refresh dropdown to add the new unit
            } else {
                errorLabel.setText("Invalid conversion ratio. Please check your numbers.");
            }
        });

        HBox row = new HBox(6, addLabel, leftQtyField, existingUnitCombo,
                equalsAddLabel, rightQtyField, newUnitField, newRoleBox, addRowButton);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * Convert: row.leftQty × leftUnit = row.rightQty × newUnit.
     * One newUnit therefore equals (leftQty / rightQty) × leftUnit, and the
     * conversion factor is that amount expressed in base units.
     */
    private void calculateConversionFactorWithBase(UnitRow row, String baseUnitName) {
        // Example with base "piece": 24 piece = 1 box gives 24/1 × 1 = 24 base units per box. Then
        // 10 box = 1 carton finds box's factor 24 and gives 10/1 × 24 = 240.
        try {
            BigDecimal left = new BigDecimal(row.getLeftQty().trim());
            BigDecimal right = new BigDecimal(row.getRightQty().trim());
            if (left.compareTo(BigDecimal.ZERO) <= 0 || right.compareTo(BigDecimal.ZERO) <= 0) return;

            String leftUnit = row.getLeftUnitName().trim();
            String rightUnit = row.getRightUnitName().trim();
            if (leftUnit.isBlank() || rightUnit.isBlank()) return;

            // Step 1: Convert leftUnit to base unit
            BigDecimal leftToBase;
            // The base unit always converts at 1, compared without regard to case.
            if (leftUnit.equalsIgnoreCase(baseUnitName)) {
                leftToBase = BigDecimal.ONE;
            } else {
                // Look up from existing unit rows
                leftToBase = null;
                // A non-base left unit takes its factor from the first row with the same name,
                // ignoring case. Rows defined earlier therefore supply the chain of factors.
                for (UnitRow existingRow : unitRows) {
                    if (existingRow.getUnitName().equalsIgnoreCase(leftUnit)) {
                        leftToBase = existingRow.getConversionFactor();
                        break;
                    }
                }
                // An unknown left unit returns without touching the row, which leaves its factor
                // at the initial ONE.
                if (leftToBase == null) return; // Unknown unit
            }

            // Step 2: base units per newUnit = (leftQty / rightQty) * leftToBase
            BigDecimal rightToBase = left.divide(right, 6, RoundingMode.HALF_UP)
                    .multiply(leftToBase);

            row.setConversionFactor(rightToBase);
        } catch (NumberFormatException ignored) {
            // Invalid number - leave the factor unchanged
        }
    }

    private void updateUnitDropdown(ComboBox<String> comboBox) {
        // Rebuilt from scratch each time: the base unit first if it is not blank, then row names
        // in table order. Duplicates are skipped with a case-sensitive check.
        existingUnitNames.clear();
        String baseUnit = unitField.getText();
        if (baseUnit != null && !baseUnit.isBlank()) {
            existingUnitNames.add(baseUnit);
        }
        for (UnitRow row : unitRows) {
            String name = row.getUnitName();
            if (name != null && !name.isBlank() && !existingUnitNames.contains(name)) {
                existingUnitNames.add(name);
            }
        }
        // The add-row combo gets its own copy of the names, while the table's RatioCells keep the
        // shared existingUnitNames list.
        comboBox.setItems(FXCollections.observableArrayList(existingUnitNames));
    }

    // ==================== TAGS TAB ====================

    private ScrollPane buildTagsTab() {
        // Builds the checkbox list of all tags plus a field to create a new tag. Tag choices are
        // saved only with the product in trySave.
        Label title = label("Assign existing tags, or create a new one below.");

        tagCheckBoxContainer.setPadding(new Insets(8, 0, 8, 0));
        // Starts with nothing checked. populateFromExisting rebuilds the list later with the
        // product's stored tag ids.
        refreshTagCheckBoxes(new HashSet<>());

        newTagField.setPromptText("New tag name (e.g. Waterproof)");
        addTagButton.setStyle(UiTheme.secondaryButtonStyle());
        addTagButton.setOnAction(e -> createNewTag());

        HBox newTagRow = new HBox(8, newTagField, addTagButton);
        HBox.setHgrow(newTagField, Priority.ALWAYS);

        VBox box = new VBox(12, title, tagCheckBoxContainer, new Separator(), newTagRow);
        box.setPadding(new Insets(16));
        ScrollPane scroll = new ScrollPane(box);
        scroll.setFitToWidth(true);
        return scroll;
    }

    private void refreshTagCheckBoxes(Set<Long> checkedTagIds) {
        // Rebuilds every checkbox from the service's full tag list, checking those whose ids are
        // in the given set. It is called both to load the product's tags and to show a newly
        // created tag.
        tagCheckBoxesById.clear();
        tagCheckBoxContainer.getChildren().clear();

        for (ProductTag tag : productTagService.findAll()) {
            CheckBox checkBox = new CheckBox(tag.getName());
            checkBox.setSelected(checkedTagIds.contains(tag.getId()));
            tagCheckBoxesById.put(tag.getId(), checkBox);
            tagCheckBoxContainer.getChildren().add(checkBox);
        }

        // The placeholder appears only when the service returned no tags at all.
        if (tagCheckBoxesById.isEmpty()) {
            Label empty = new Label("No tags exist yet — create one below.");
            empty.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
            tagCheckBoxContainer.getChildren().add(empty);
        }
    }

    private void createNewTag() {
        errorLabel.setText("");
        String name = newTagField.getText();
        if (name == null || name.isBlank()) {
            errorLabel.setText("Enter a name for the new tag.");
            return;
        }
        try {
            // The current ticks are collected before the list is rebuilt, so creating a tag keeps
            // the user's unsaved choices and also ticks the new tag.
            Set<Long> currentlyChecked = collectSelectedTagIds();
            // The tag is created in the store immediately, even if the product dialog is later
            // cancelled. Service errors are shown in the Details tab's error label.
            ProductTag created = productTagService.create(name, null);
            newTagField.clear();
            currentlyChecked.add(created.getId());
            refreshTagCheckBoxes(currentlyChecked);
        } catch (Exception ex) {
            errorLabel.setText(ex.getMessage());
        }
    }

    private Set<Long> collectSelectedTagIds() {
        // Returns a new mutable set, which createNewTag extends and assignTags receives in
        // trySave.
        Set<Long> selected = new HashSet<>();
        for (Map.Entry<Long, CheckBox> entry : tagCheckBoxesById.entrySet()) {
            if (entry.getValue().isSelected()) selected.add(entry.getKey());
        }
        return selected;
    }

    // ==================== ATTRIBUTES TAB ====================

    private VBox buildAttributesTab() {
        // Builds an editable key/value table. Rows exist only in memory until trySave replaces the
        // product's attributes with them.
        Label title = label("Configurable properties (e.g. Voltage: 220V, IP Rating: IP67).");

        TableColumn<AttributeRow, String> keyCol = new TableColumn<>("Key");
        keyCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getKey()));
        keyCol.setCellFactory(TextFieldTableCell.forTableColumn());
        // Both commits trim the text before storing it in the row.
        keyCol.setOnEditCommit(e -> e.getRowValue().setKey(e.getNewValue().trim()));
        keyCol.setPrefWidth(180);

        TableColumn<AttributeRow, String> valueCol = new TableColumn<>("Value");
        valueCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getValue()));
        valueCol.setCellFactory(TextFieldTableCell.forTableColumn());
        valueCol.setOnEditCommit(e -> e.getRowValue().setValue(e.getNewValue().trim()));

        TableColumn<AttributeRow, Void> removeCol = new TableColumn<>("");
        removeCol.setCellFactory(col -> new TableCell<>() {
            private final Button removeButton = new Button("", new FontIcon(Feather.X));
            {
                removeButton.setStyle("-fx-background-color: transparent; -fx-cursor: hand;");
                removeButton.setOnAction(e -> attributeRows.remove(getTableRow().getItem()));
            }
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : removeButton);
            }
        });
        removeCol.setPrefWidth(40);

        attributeTable.getColumns().addAll(List.of(keyCol, valueCol, removeCol));
        attributeTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        attributeTable.setEditable(true);
        attributeTable.setItems(attributeRows);
        attributeTable.setPrefHeight(300);
        attributeTable.setPlaceholder(new Label("No attributes yet — click \"Add Attribute\"."));

        addAttributeButton.setStyle(UiTheme.secondaryButtonStyle());
        // New rows start with an empty key and value. validate rejects rows left with a blank key,
        // so a blank row must be filled in or removed.
        addAttributeButton.setOnAction(e -> attributeRows.add(new AttributeRow("", "")));

        VBox box = new VBox(12, title, attributeTable, addAttributeButton);
        VBox.setVgrow(attributeTable, Priority.ALWAYS);
        box.setPadding(new Insets(16));
        return box;
    }

    // ==================== RELATIONSHIPS TAB ====================

    private VBox buildRelationshipsTab() {
        // Builds the relationships tab. Unlike most tabs, adding or removing here writes to the
        // store at once, so it needs an existing product id.
        Label title = label("Link this product to accessories, alternatives, replacements, "
                + "or items frequently bought with it.");

        relationshipsInfoLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        relationshipsInfoLabel.setWrapText(true);

        buildRelationshipTable();
        VBox box = new VBox(12, title, relationshipsInfoLabel, relationshipTable, new Separator(),
                relationshipPickerBox);
        VBox.setVgrow(relationshipTable, Priority.ALWAYS);
        box.setPadding(new Insets(16));

        // Called after the box exists so it can disable the whole tab for a new product, or load
        // suggestions and current links for an existing one.
        updateRelationshipsAvailability(box);
        return box;
    }

    private VBox buildRelationshipPickerBox() {
        relatedProductSearchField.setPromptText("Search products to link...");
        // Every keystroke reruns the product search. A blank term lists all products.
        relatedProductSearchField.textProperty().addListener((obs, old, val) -> refreshRelatedProductSuggestions(val));
        relatedProductSuggestions.setPrefHeight(120);
        relatedProductSuggestions.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(Product p, boolean empty) {
                super.updateItem(p, empty);
                setText(empty || p == null ? null : p.getName() + "  (" + p.getCode() + ")");
            }
        });

        relationshipTypeBox.setItems(FXCollections.observableArrayList(ProductRelationship.RelationshipType.values()));
        relationshipTypeBox.setValue(ProductRelationship.RelationshipType.ACCESSORY);
        // Shows each type in title case through humanize. fromString is never needed because the
        // combo is not editable.
        relationshipTypeBox.setConverter(new StringConverter<>() {
            @Override public String toString(ProductRelationship.RelationshipType t) { return t == null ? "" : humanize(t); }
            @Override public ProductRelationship.RelationshipType fromString(String s) { return null; }
        });
        relationshipTypeBox.setMaxWidth(Double.MAX_VALUE);

        addRelationshipButton.setStyle(UiTheme.secondaryButtonStyle());
        addRelationshipButton.setOnAction(e -> addRelationship());

        relationshipsErrorLabel.setStyle("-fx-text-fill: #EB5757; -fx-font-size: 11px;");
        relationshipsErrorLabel.setWrapText(true);

        GridPane pickerGrid = new GridPane();
        pickerGrid.setHgap(10);
        pickerGrid.setVgap(8);
        pickerGrid.addRow(0, label("Related product"), relatedProductSearchField);
        pickerGrid.add(relatedProductSuggestions, 1, 1);
        pickerGrid.addRow(2, label("Relationship type"), relationshipTypeBox);
        GridPane.setHgrow(relatedProductSearchField, Priority.ALWAYS);
        GridPane.setHgrow(relationshipTypeBox, Priority.ALWAYS);

        VBox pickerBox = new VBox(10, pickerGrid, addRelationshipButton, relationshipsErrorLabel);
        return pickerBox;
    }

    private void updateRelationshipsAvailability(VBox box) {
        // A new product has no id to link from. The whole tab is disabled and stays that way even
        // after a save, until the dialog is reopened.
        if (!isEdit) {
            relationshipsInfoLabel.setText("Save this product first, then reopen it to link related products.");
            box.setDisable(true);
        } else {
            relationshipsInfoLabel.setText("");
            box.setDisable(false);
            refreshRelatedProductSuggestions("");
            refreshRelationshipTable();
        }
    }

    private void buildRelationshipTable() {
        TableColumn<ProductRelationship, String> nameCol = new TableColumn<>("Related Product");
        // The name and code columns assume every relationship has a related product loaded.
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getRelatedProduct().getName()));
        nameCol.setPrefWidth(220);

        TableColumn<ProductRelationship, String> codeCol = new TableColumn<>("Code");
        codeCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getRelatedProduct().getCode()));

        TableColumn<ProductRelationship, String> typeCol = new TableColumn<>("Type");
        typeCol.setCellValueFactory(c -> new SimpleStringProperty(
                humanize(c.getValue().getRelationshipType())));
        typeCol.setPrefWidth(180);

        TableColumn<ProductRelationship, Void> removeCol = new TableColumn<>("");
        removeCol.setCellFactory(col -> new TableCell<>() {
            private final Button removeButton = new Button("Remove");
            {
                removeButton.setStyle(UiTheme.secondaryButtonStyle());
                // Deletes the relationship in the store at once, with no confirmation, then
                // reloads the table.
                removeButton.setOnAction(e -> {
                    ProductRelationship rel = getTableRow().getItem();
                    if (rel == null) return;
                    productRelationshipService.removeRelationship(rel.getId());
                    refreshRelationshipTable();
                });
            }
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : removeButton);
            }
        });
        removeCol.setPrefWidth(90);

        relationshipTable.getColumns().addAll(List.of(nameCol, codeCol, typeCol, removeCol));
        relationshipTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        relationshipTable.setPrefHeight(200);
        relationshipTable.setPlaceholder(new Label("No related products linked yet."));
    }

    private void refreshRelatedProductSuggestions(String term) {
        // Blank terms list every product; other terms are trimmed and passed to the service
        // search.
        List<Product> results = term == null || term.isBlank()
                ? productService.findAll()
                : productService.search(term.trim());
        List<Product> filtered = results.stream()
                .filter(p -> product.getId() == null || !product.getId().equals(p.getId()))
                .toList();
        relatedProductSuggestions.setItems(FXCollections.observableArrayList(filtered));
    }

    private void refreshRelationshipTable() {
        // Only existing products have relationships to show.
        if (!isEdit) return;
        relationshipTable.setItems(FXCollections.observableArrayList(
                productRelationshipService.findByProduct(product.getId())));
    }

    private void addRelationship() {
        relationshipsErrorLabel.setText("");
        // The related product must be selected in the suggestion list; typed text alone is not
        // enough.
        Product related = relatedProductSuggestions.getSelectionModel().getSelectedItem();
        if (related == null) {
            relationshipsErrorLabel.setText("Search for and select a product to link.");
            return;
        }
        try {
            // The link is saved at once with the chosen type. Service errors, such as a rejected
            // duplicate, appear in the tab's own error label.
            productRelationshipService.addRelationship(product.getId(), related.getId(),
                    relationshipTypeBox.getValue());
            relatedProductSearchField.clear();
            refreshRelationshipTable();
        } catch (Exception ex) {
            relationshipsErrorLabel.setText(ex.getMessage());
        }
    }

    /** SCREAMING_SNAKE_CASE to "Title Case" for display: "CROSS_SELL" -> "Cross Sell". */
    private String humanize(ProductRelationship.RelationshipType type) {
        String[] words = type.name().toLowerCase().split("_");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (!sb.isEmpty()) sb.append(' ');
            // Each underscore-separated segment gets its first letter in upper case and the rest
            // from the already lower-cased name, with single spaces between segments.
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    // ==================== SUPPLIERS TAB ====================

    private VBox buildSuppliersTab() {
        // Builds the supplier packaging table and its add button. Like relationships, changes here
        // are written at once and need a saved product.
        Label title = label("Suppliers that supply this product");
        title.setWrapText(true);

        supplierTable = new TableView<>();

        TableColumn<SupplierProductPackaging, String> supplierCol = new TableColumn<>("Supplier");
        supplierCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getSupplier().getName()));
        supplierCol.setPrefWidth(150);

        TableColumn<SupplierProductPackaging, String> unitCol = new TableColumn<>("Unit");
        unitCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getPurchaseUnitName()));

        TableColumn<SupplierProductPackaging, String> factorCol = new TableColumn<>("= Base Units");
        // Shows how many base units one purchase unit holds, without trailing zeros: 12.000
        // displays as "12".
        factorCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getConversionFactor().stripTrailingZeros().toPlainString()));

        TableColumn<SupplierProductPackaging, String> priceCol = new TableColumn<>("Last Price");
        priceCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().getLastPurchasePrice() != null
                        ? "UGX " + String.format("%,.0f", c.getValue().getLastPurchasePrice()) : "-"));

        TableColumn<SupplierProductPackaging, String> prefCol = new TableColumn<>("Preferred");
        prefCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().isPreferred() ? "★" : ""));
        prefCol.setPrefWidth(60);

        TableColumn<SupplierProductPackaging, Void> actionsCol = new TableColumn<>("");
        actionsCol.setCellFactory(col -> new TableCell<>() {
            private final Button removeButton = new Button("Remove");
            {
                removeButton.setStyle(UiTheme.secondaryButtonStyle());
                // After a YES confirmation the packaging is marked inactive in the store, not
                // deleted, and the table is reloaded.
                removeButton.setOnAction(e -> {
                    SupplierProductPackaging p = getTableRow().getItem();
                    if (p == null) return;
                    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                            "Disable this supplier packaging? (It will be soft-deleted)",
                            ButtonType.YES, ButtonType.NO);
                    confirm.showAndWait().ifPresent(btn -> {
                        if (btn == ButtonType.YES) {
                            supplierPackagingService.setActive(p.getId(), false);
                            refreshSupplierTable(supplierTable);
                        }
                    });
                });
            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : removeButton);
            }
        });
        actionsCol.setPrefWidth(90);

        supplierTable.getColumns().addAll(List.of(supplierCol, unitCol, factorCol, priceCol, prefCol, actionsCol));
        supplierTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        supplierTable.setPrefHeight(200);
        supplierTable.setPlaceholder(new Label("No suppliers configured for this product."));

        addSupplierButton = new Button("Add Supplier", new FontIcon(Feather.PLUS));
        addSupplierButton.setStyle(UiTheme.secondaryButtonStyle());
        addSupplierButton.setOnAction(e -> {
            // The form gets the current product and null, and the table reloads only when the form
            // returns a saved result.
            SupplierPackagingFormDialog dialog = new SupplierPackagingFormDialog(product, null);
            dialog.showAndWait().ifPresent(saved -> refreshSupplierTable(supplierTable));
        });

        VBox content = new VBox(10, title, supplierTable, addSupplierButton);
        // For new products the tab is disabled and its title replaced by an instruction to save
        // first.
        if (!isEdit) {
            content.setDisable(true);
            title.setText("Save the product first, then add suppliers.");
        }
        content.setPadding(new Insets(16));
        this.supplierContent = content;
        return content;
    }

    private void refreshSupplierTable(TableView<SupplierProductPackaging> table) {
        // Guarded because an unsaved product has no id to query by.
        if (product.getId() == null) return;
        table.setItems(FXCollections.observableArrayList(
                supplierPackagingService.allPackagingForProduct(product.getId())));
    }

    /**
     * Grey, 12-pixel caption label used for every field name and section title in the dialog.
     */
    private Label label(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        return l;
    }

    // ==================== CATEGORY HELPERS ====================

    private List<Category> getSortedCategories() {
        // Sorted in place by name without regard to case, so "apple" and "Banana" appear
        // alphabetically together.
        List<Category> list = categoryRepository.findAll();
        list.sort(Comparator.comparing(Category::getName, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    private void loadCategories() {
        allCategories.setAll(getSortedCategories());
        // fromString maps typed text to an existing category by name, ignoring case. An unknown
        // name yields a new unsaved Category with no id; validate rejects that later.
        categoryBox.setConverter(new StringConverter<>() {
            @Override public String toString(Category c) { return c == null ? "" : c.getName(); }
            @Override public Category fromString(String s) {
                if (s == null || s.isBlank()) return null;
                String name = s.trim();
                for (Category c : allCategories) {
                    if (c.getName().equalsIgnoreCase(name)) return c;
                }
                return new Category(name, null);
            }
        });
        categoryBox.setPromptText("Type to search, or pick a category");
        // Category type-ahead filters on each category's name.
        installTypeAhead(categoryBox, allCategories, Category::getName);
        addCategoryButton.setStyle(UiTheme.secondaryButtonStyle());
        // After a new category is saved, the list is reloaded and the returned category is
        // selected.
        addCategoryButton.setOnAction(e -> new CategoryFormDialog()
                .showAndWait().ifPresent(category -> {
                    refreshCategories();
                    categoryBox.setValue(category);
                }));
    }

    private void refreshCategories() {
        // The list is reloaded with new instances. The old selection is matched again by id rather
        // than by object identity, and left alone if it has no id or no longer exists.
        Category current = categoryBox.getValue();
        allCategories.setAll(getSortedCategories());
        if (current != null && current.getId() != null) {
            for (Category c : allCategories) {
                if (c.getId().equals(current.getId())) {
                    categoryBox.setValue(c);
                    return;
                }
            }
        }
    }

    private Category resolveCategory() {
        // With no editor text, the combo value counts only if it is a saved category (non-null
        // id).
        String typed = categoryBox.getEditor().getText();
        if (typed == null) {
            Category value = categoryBox.getValue();
            return (value != null && value.getId() != null) ? value : null;
        }
        // Typed text wins over the value. A blank name means no category, and an unknown name
        // returns null rather than creating one.
        String name = typed.trim();
        if (name.isEmpty()) return null;
        for (Category c : allCategories) {
            if (c.getName().equalsIgnoreCase(name)) return c;
        }
        return null;
    }

    // ==================== DATA PERSISTENCE ====================

    private void populateFromExisting() {
        // Copies the product's scalar fields into the controls. Blank-able strings use "" instead
        // of null for the common name and barcode.
        nameField.setText(product.getName());
        commonNameField.setText(product.getCommonName() != null ? product.getCommonName() : "");
        codeField.setText(product.getCode());
        barcodeField.setText(product.getBarcode() != null ? product.getBarcode() : "");
        categoryBox.setValue(product.getCategory());
        brandField.setText(product.getBrand());
        unitField.setText(product.getUnitOfMeasure());
        // str keeps the stored scale, so a price of 1500.00 shows as "1500.00". Quantity and
        // reorder level strip trailing zeros instead: 35.500 shows as "35.5".
        buyingPriceField.setText(str(product.getBuyingPrice()));
        sellingPriceField.setText(str(product.getSellingPrice()));
        minPriceField.setText(str(product.getMinSellingPrice()));
        quantityField.setText(product.getQuantityOnHand() != null ? product.getQuantityOnHand().stripTrailingZeros().toPlainString() : "");
        reorderLevelField.setText(product.getReorderLevel() != null ? product.getReorderLevel().stripTrailingZeros().toPlainString() : "");
        notesArea.setText(product.getNotes());

        // Load existing images into gallery entries
        List<ProductImage> existingImages = productImageService.getImagesForProduct(product.getId());
        imageEntries.clear();
        for (ProductImage img : existingImages) {
            imageEntries.add(new ProductImageService.ImageEntry(img.getId(), img.getImagePath(), img.isDefault()));
        }
        // If no gallery images found but the product's own imagePath exists, show it as default
        if (imageEntries.isEmpty() && product.getImagePath() != null && !product.getImagePath().isBlank()) {
            imageEntries.add(new ProductImageService.ImageEntry(null, product.getImagePath(), true));
        }
        refreshGallery();

        unitRows.clear();
        String baseUnit = unitField.getText();
        // Stored units are loaded with their saved factors. The ratio text shown for each is
        // rebuilt from the base unit name and the factor.
        for (ProductUnit existingUnit : unitConversionService.allUnitsFor(product.getId())) {
            UnitRow row = new UnitRow(existingUnit, baseUnit);
            unitRows.add(row);
        }

        // The zone is set first, which fires the listener that loads rack options. Setting the
        // rack text then cascades to shelf and bin options before each is set.
        productLocationService.primaryLocationForProduct(product.getId()).ifPresent(loc -> {
            existingPrimaryLocationId = loc.getId();
            zoneBox.setValue(loc.getZone());
            setComboText(rackBox, loc.getRack());
            setComboText(shelfBox, loc.getShelf());
            setComboText(binBox, loc.getBin());
        });

        if (fiscalProvider != null) {
            // The stored tax category code is matched against the provider's categories. No match
            // leaves the combo empty.
            fiscalTaxBox.getItems().stream().filter(t -> t.code().equals(product.getFiscalTaxCategory()))
                    .findFirst().ifPresent(fiscalTaxBox::setValue);
            fiscalCommodityField.setText(product.getFiscalCommodityCode() != null
                    ? product.getFiscalCommodityCode() : "");
            fiscalUnitField.setText(product.getFiscalUnitCode() != null
                    ? product.getFiscalUnitCode() : "");
        }

        // Rebuilds the tag checkboxes with the product's stored tag ids ticked.
        refreshTagCheckBoxes(productTagService.findTagIdsForProduct(product.getId()));

        attributeRows.clear();
        for (ProductAttribute attr : productAttributeService.findByProduct(product.getId())) {
            attributeRows.add(new AttributeRow(attr.getAttributeKey(), attr.getAttributeValue()));
        }

        // The supplier table already exists here because tabs are built before this method runs.
        if (supplierTable != null) refreshSupplierTable(supplierTable);
    }

    private void generateCode() {
        // The code is generated by the product service from the current name text and the category
        // resolved from the combo's editor text.
        Runnable fill = () -> codeField.setText(
                productService.generateUniqueCode(nameField.getText(), resolveCategory()));
        // A non-blank code is replaced only after a YES confirmation; a blank code is filled
        // straight away.
        if (codeField.getText() != null && !codeField.getText().isBlank()) {
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                    "This will replace the current code (\"" + codeField.getText().trim()
                            + "\") with a generated one. Continue?", ButtonType.YES, ButtonType.NO);
            confirm.showAndWait().ifPresent(button -> {
                if (button == ButtonType.YES) fill.run();
            });
        } else {
            fill.run();
        }
    }

    private Product trySave() {
        // validate has already run through the OK event filter, so required fields are non-blank
        // and the numeric fields parse here.
        product.setName(nameField.getText().trim());
        product.setCommonName(emptyToNull(commonNameField.getText()));
        product.setCode(codeField.getText().trim());
        product.setBarcode(barcodeField.getText().trim());
        product.setCategory(resolveCategory());  // <-- null if empty/invalid
        product.setBrand(emptyToNull(brandField.getText()));
        product.setUnitOfMeasure(emptyToNull(unitField.getText()));
        product.setBuyingPrice(new BigDecimal(buyingPriceField.getText().trim()));
        product.setSellingPrice(new BigDecimal(sellingPriceField.getText().trim()));
        product.setMinSellingPrice(new BigDecimal(minPriceField.getText().trim()));
        product.setQuantityOnHand(new BigDecimal(quantityField.getText().trim()));
        // A blank reorder level is saved as zero.
        product.setReorderLevel(reorderLevelField.getText().isBlank() ? BigDecimal.ZERO
                : new BigDecimal(reorderLevelField.getText().trim()));
        product.setNotes(emptyToNull(notesArea.getText()));

        // The product's fiscal fields are written only while a provider is active, so they are not
        // cleared when no provider is active.
        if (fiscalProvider != null) {
            product.setFiscalTaxCategory(fiscalTaxBox.getValue() != null
                    ? fiscalTaxBox.getValue().code() : null);
            product.setFiscalCommodityCode(emptyToNull(fiscalCommodityField.getText()));
            product.setFiscalUnitCode(emptyToNull(fiscalUnitField.getText()));
        }

        try {
            // The product is saved first. Every later step uses saved.getId(), which a new product
            // only gets from this save.
            Product saved = productService.save(product);
            product = saved;

            // Rows with blank names are skipped. Every other row is sent with its trimmed name,
            // factor, role and override price, and the service replaces the product's whole unit
            // set.
            List<UnitConversionService.UnitDefinitionRequest> unitDefinitions = unitRows.stream()
                    .filter(u -> u.getUnitName() != null && !u.getUnitName().isBlank())
                    .map(u -> new UnitConversionService.UnitDefinitionRequest(
                            u.getUnitName().trim(), u.getConversionFactor(), u.getRole(),
                            u.getOverrideSellingPrice()))
                    .toList();
            unitConversionService.replaceUnitsForProduct(saved.getId(), unitDefinitions);

            // Tags and attributes are replaced to match the form. An empty selection or table
            // removes all stored ones.
            productTagService.assignTags(saved.getId(), collectSelectedTagIds());

            List<ProductAttributeService.AttributeRequest> attributeRequests = attributeRows.stream()
                    .filter(r -> r.getKey() != null && !r.getKey().isBlank())
                    .map(r -> new ProductAttributeService.AttributeRequest(r.getKey(), r.getValue()))
                    .toList();
            productAttributeService.replaceForProduct(saved.getId(), attributeRequests);

            // No zone means the location is left untouched, including an existing primary
            // location.
            if (zoneBox.getValue() != null) {
                ProductLocationService.LocationRequest locationRequest = new ProductLocationService.LocationRequest(
                        zoneBox.getValue().getId(),
                        comboText(rackBox),
                        comboText(shelfBox),
                        comboText(binBox),
                        true,
                        null);
                // An existing primary location is updated in place; otherwise a new one is
                // assigned and flagged primary. Its failures are swallowed so the product save
                // still succeeds.
                try {
                    if (existingPrimaryLocationId != null) {
                        productLocationService.updateLocation(existingPrimaryLocationId, locationRequest);
                    } else {
                        productLocationService.assignLocation(saved.getId(), locationRequest);
                    }
                } catch (Exception locationError) {
                    // A location problem doesn't block saving the product.
                }
            }

            // Save product images
            List<ProductImageService.ImageEntry> entriesToSave = new ArrayList<>(imageEntries);
            productImageService.replaceImagesWithEntries(saved.getId(), entriesToSave);

            // Switching to the saved product and setting isEdit means a later save from the same
            // dialog updates that product instead of creating another.
            product = saved;
            isEdit = true;
            return saved;
        } catch (Exception saveError) {
            errorLabel.setText(saveError.getMessage());
            return null;
        }
    }

    /**
     * Validates all required fields and number inputs.
     * Notes is NOT required.
     */
    private boolean validate() {
        // Checks run in order and stop at the first failure: required fields, unknown category,
        // number parsing, price rules, unit rows, then attribute keys.
        errorLabel.setText("");
        clearAllErrors();

        // Check required fields
        List<String> missingFields = new ArrayList<>();
        for (Map.Entry<TextInputControl, String> entry : requiredFieldNames.entrySet()) {
            TextInputControl field = entry.getKey();
            String fieldName = entry.getValue();
            // Every missing field gets a red border and is named together in one message, rather
            // than stopping at the first.
            if (field.getText() == null || field.getText().isBlank()) {
                missingFields.add(fieldName);
                applyFieldError(field);
            }
        }

        if (!missingFields.isEmpty()) {
            String message = "Please fill in: " + String.join(", ", missingFields);
            errorLabel.setText(message);
            return false;
        }

        // Typed category text that matches no existing category blocks saving, so an unsaved
        // category is never attached to the product.
        String typedCategory = categoryBox.getEditor().getText();
        if (typedCategory != null && !typedCategory.isBlank() && resolveCategory() == null) {
            errorLabel.setText("Category \"" + typedCategory.trim() + "\" does not exist yet. "
                    + "Pick one from the list or click \"+ New Category\".");
            return false;
        }

        // Validate numbers
        try {
            // Quantity and a non-blank reorder level are parsed only to prove they are numbers;
            // their values are not range-checked here.
            BigDecimal buying = new BigDecimal(buyingPriceField.getText().trim());
            BigDecimal selling = new BigDecimal(sellingPriceField.getText().trim());
            BigDecimal min = new BigDecimal(minPriceField.getText().trim());
            new BigDecimal(quantityField.getText().trim());
            if (!reorderLevelField.getText().isBlank()) new BigDecimal(reorderLevelField.getText().trim());

            // Example: selling 100 with minimum 120 is rejected; minimum 100 with selling 100
            // passes.
            if (min.compareTo(selling) > 0) {
                errorLabel.setText("Minimum price cannot be greater than the selling price.");
                return false;
            }
            if (buying.compareTo(BigDecimal.ZERO) < 0 || selling.compareTo(BigDecimal.ZERO) < 0
                    || min.compareTo(BigDecimal.ZERO) < 0) {
                errorLabel.setText("Prices cannot be negative.");
                return false;
            }
        } catch (NumberFormatException ex) {
            errorLabel.setText("Prices and quantities must be valid numbers.");
            return false;
        }

        // Validate unit rows
        for (UnitRow row : unitRows) {
            if (row.getUnitName() == null || row.getUnitName().isBlank()) {
                errorLabel.setText("Every alternative unit needs a name (or remove the empty row).");
                return false;
            }
            if (row.getConversionFactor() == null || row.getConversionFactor().compareTo(BigDecimal.ZERO) <= 0) {
                errorLabel.setText("\"" + row.getUnitName() + "\" needs a conversion factor greater than zero.");
                return false;
            }
        }

        for (AttributeRow row : attributeRows) {
            if (row.getKey() == null || row.getKey().isBlank()) {
                errorLabel.setText("Every attribute needs a key (or remove the empty row) - see the Attributes tab.");
                return false;
            }
        }

        return true;
    }

    private boolean isBlank(TextField field) {
        return field.getText() == null || field.getText().isBlank();
    }

    /**
     * Blank or null becomes null; anything else is trimmed.
     */
    private String emptyToNull(String s) {
        return s == null || s.isBlank() ? null : s.trim();
    }

    /**
     * Empty string for null, otherwise plain notation with the stored scale kept.
     */
    private String str(BigDecimal value) {
        return value == null ? "" : value.toPlainString();
    }

    // ==================== HELPER CLASSES ====================

    private static class AttributeRow {
        private String key;
        private String value;

        AttributeRow(String key, String value) {
            this.key = key;
            this.value = value;
        }

        String getKey() { return key; }
        void setKey(String key) { this.key = key; }
        String getValue() { return value; }
        void setValue(String value) { this.value = value; }
    }

    /**
     * One alternative unit. The name, factor, role and override price are saved. The left/right
     * quantity and unit strings describe the ratio shown in the table.
     */
    private static class UnitRow {
        private final SimpleStringProperty unitName = new SimpleStringProperty("");
        /**
         * The factor starts at ONE, so a row whose calculation returns early still holds 1.
         */
        private final SimpleObjectProperty<BigDecimal> conversionFactor = new SimpleObjectProperty<>(BigDecimal.ONE);
        private final SimpleObjectProperty<ProductUnit.UnitRole> role = new SimpleObjectProperty<>(ProductUnit.UnitRole.BOTH);
        private final SimpleObjectProperty<BigDecimal> overrideSellingPrice = new SimpleObjectProperty<>();

        // Ratio fields: leftQty × leftUnit = rightQty × rightUnit
        private final SimpleStringProperty leftQty = new SimpleStringProperty("1");
        private final SimpleStringProperty leftUnitName = new SimpleStringProperty("");
        private final SimpleStringProperty rightQty = new SimpleStringProperty("1");
        private final SimpleStringProperty rightUnitName = new SimpleStringProperty("");  // rightUnitName = unitName

        public UnitRow() {}

        public UnitRow(ProductUnit existing, String baseUnitName) {
            // Loads a stored unit with its factor kept exactly as stored. The ratio fields are set
            // for display as "factor base units" on the left and "1" beside the unit name on the
            // right, e.g. "24 piece = 1 box".
            this.setUnitName(existing.getUnitName());
            this.setConversionFactor(existing.getConversionFactor());
            this.setRole(existing.getRole());
            this.setOverrideSellingPrice(existing.getOverrideSellingPrice());
            // Set ratio for display
            leftQty.set(existing.getConversionFactor().stripTrailingZeros().toPlainString());
            // A blank base unit name is shown as "unit".
            leftUnitName.set(baseUnitName != null && !baseUnitName.isBlank() ? baseUnitName : "unit");
            rightQty.set("1");
            rightUnitName.set(existing.getUnitName());
        }

        public String getUnitName() { return unitName.get(); }
        public void setUnitName(String name) { unitName.set(name); }
        public SimpleStringProperty unitNameProperty() { return unitName; }

        public BigDecimal getConversionFactor() { return conversionFactor.get(); }
        public void setConversionFactor(BigDecimal factor) { conversionFactor.set(factor); }
        public SimpleObjectProperty<BigDecimal> conversionFactorProperty() { return conversionFactor; }

        public ProductUnit.UnitRole getRole() { return role.get(); }
        public void setRole(ProductUnit.UnitRole role) { this.role.set(role); }
        public SimpleObjectProperty<ProductUnit.UnitRole> roleProperty() { return role; }

        public BigDecimal getOverrideSellingPrice() { return overrideSellingPrice.get(); }
        public void setOverrideSellingPrice(BigDecimal price) { overrideSellingPrice.set(price); }
        public SimpleObjectProperty<BigDecimal> overrideSellingPriceProperty() { return overrideSellingPrice; }

        public String getLeftQty() { return leftQty.get(); }
        public void setLeftQty(String qty) { leftQty.set(qty); }
        public SimpleStringProperty leftQtyProperty() { return leftQty; }

        public String getLeftUnitName() { return leftUnitName.get(); }
        public void setLeftUnitName(String unit) { leftUnitName.set(unit); }
        public SimpleStringProperty leftUnitNameProperty() { return leftUnitName; }

        public String getRightQty() { return rightQty.get(); }
        public void setRightQty(String qty) { rightQty.set(qty); }
        public SimpleStringProperty rightQtyProperty() { return rightQty; }

        public String getRightUnitName() { return rightUnitName.get(); }
        public void setRightUnitName(String unit) {
            // Also sets unitName, so renaming the right-hand unit in the table renames the unit
            // that gets saved.
            rightUnitName.set(unit);
            // rightUnitName IS the unitName for this row
            this.unitName.set(unit);
        }
        public SimpleStringProperty rightUnitNameProperty() { return rightUnitName; }

        /**
         * Calculate conversionFactor from ratio: leftQty × leftUnit = rightQty × rightUnit
         * This calculates: how many baseUnits for the newUnit
         */
        public void calculateConversionFactor(String baseUnitName) {
            // Uses only this row's own fields. The left unit must be the base unit, since
            // getUnitToBaseFactor knows no other. Example with base "piece": 12 piece = 1 dozen
            // sets 12.
            try {
                BigDecimal left = new BigDecimal(leftQty.get().trim());
                BigDecimal right = new BigDecimal(rightQty.get().trim());
                if (left.compareTo(BigDecimal.ZERO) <= 0 || right.compareTo(BigDecimal.ZERO) <= 0) return;

                String leftUnit = leftUnitName.get().trim();
                String rightUnit = rightUnitName.get().trim();
                if (leftUnit.isBlank() || rightUnit.isBlank()) return;

                // Step 1: Convert leftUnit to base
                BigDecimal leftToBase = getUnitToBaseFactor(leftUnit, baseUnitName);
                // Any other left unit yields null here, and the row keeps its previous factor.
                if (leftToBase == null || leftToBase.compareTo(BigDecimal.ZERO) <= 0) return;

                // Step 2: base units per newUnit = (leftQty / rightQty) * leftToBase
                BigDecimal rightToBase = left.divide(right, 6, RoundingMode.HALF_UP)
                        .multiply(leftToBase);

                conversionFactor.set(rightToBase);
                if (!rightUnit.isBlank()) this.unitName.set(rightUnit);
            } catch (NumberFormatException ignored) {
                // Invalid number - ignore
            }
        }

        private BigDecimal getUnitToBaseFactor(String unitName, String baseUnitName) {
            // If this IS the base unit, factor is 1
            if (unitName.equalsIgnoreCase(baseUnitName)) {
                return BigDecimal.ONE;
            }
            return null;  // Any other unit is unknown here
        }

        public ProductUnit toProductUnit(Product product) {
            // Builds a ProductUnit from the row's saved fields; the ratio text is not carried
            // over.
            return new ProductUnit(product, getUnitName(), getConversionFactor(), getRole(), getOverrideSellingPrice());
        }

        /**
         * Returns the ratio as text, e.g. "24 piece = 1 box".
         */
        public String getDisplayString() {
            // Example: left "24", "piece", right "1", "box" gives "24 piece = 1 box". A blank unit
            // on either side gives "".
            String leftUnit = leftUnitName.get();
            String rightUnit = getUnitName();
            if (leftUnit == null || leftUnit.isBlank() || rightUnit == null || rightUnit.isBlank()) return "";
            String leftQtyStr = leftQty.get();
            String rightQtyStr = rightQty.get();
            return leftQtyStr + " " + leftUnit + " = " + rightQtyStr + " " + rightUnit;
        }
    }

    /**
     * Cell factory for the ratio columns; creates {@link RatioCell}s.
     */
    private static class RatioCellFactory implements Callback<TableColumn<UnitRow, String>, TableCell<UnitRow, String>> {
        /**
         * Makes one RatioCell per call. Every cell in a column shares the same side flag and the
         * same unit name list.
         */
        private final boolean isLeft;
        private final ObservableList<String> unitNames;

        public RatioCellFactory(boolean isLeft, ObservableList<String> unitNames) {
            this.isLeft = isLeft;
            this.unitNames = unitNames;
        }

        @Override
        public TableCell<UnitRow, String> call(TableColumn<UnitRow, String> param) {
            return new RatioCell(isLeft, unitNames);
        }
    }

    /**
     * Cell that shows just the number + unit name as text.
     * While editing it shows a qty field + unit dropdown.
     * Press Enter → exits edit mode, saves values, shows compact view.
     */
    private static class RatioCell extends TableCell<UnitRow, String> {
        /**
         * Each cell keeps its own quantity field and unit combo, reused across edits. Only the
         * compact label is created anew on each redraw.
         */
        private final TextField qtyField = new TextField();
        private final ComboBox<String> unitCombo = new ComboBox<>();
        private final HBox container = new HBox(4);
        private final boolean isLeft;
        private final ObservableList<String> unitNames;

        public RatioCell(boolean isLeft, ObservableList<String> unitNames) {
            this.isLeft = isLeft;
            this.unitNames = unitNames;
            qtyField.setPrefWidth(50);
            unitCombo.setPrefWidth(100);
            unitCombo.setEditable(true);
            unitCombo.setPromptText("Unit");
            unitCombo.setItems(unitNames);
            qtyField.setStyle("-fx-padding: 2 4 2 4;");
            container.getChildren().addAll(qtyField, unitCombo);

            // Enter commits and exits
            qtyField.setOnAction(e -> commitEdit());
            qtyField.focusedProperty().addListener((obs, old, val) -> {
                if (!val) commitEdit();  // Commit on focus lost too
            });
            unitCombo.setOnAction(e -> commitEdit());
            unitCombo.focusedProperty().addListener((obs, old, val) -> {
                if (!val) commitEdit();
            });
        }

        private void commitEdit() {
            // The cell reads and writes the row object directly, not the string item the column
            // supplies.
            UnitRow row = getTableRow().getItem();
            if (row == null) return;

            // A blank quantity becomes "1", and a blank unit leaves the row's unit as it was. The
            // quantity text is stored without being parsed as a number.
            String qty = qtyField.getText().trim();
            if (qty.isBlank()) qty = "1";
            String unit = unitCombo.getValue() != null ? unitCombo.getValue().trim() : "";

            // Only the ratio text changes here, plus the unit name on the right side.
            // The row's change listeners recalculate conversionFactor from the new ratio.
            if (isLeft) {
                row.setLeftQty(qty);
                if (!unit.isBlank()) row.setLeftUnitName(unit);
            } else {
                row.setRightQty(qty);
                if (!unit.isBlank()) {
                    row.setRightUnitName(unit);
                    // unitName is now derived from rightUnitName
                }
            }

            // The table is refreshed so the sibling ratio cell and the name column redraw from the
            // changed row.
            getTableView().refresh();
            cancelEdit();  // Exit the inline editor and show compact view
        }

        @Override
        protected void updateItem(String item, boolean empty) {
            // Empty rows and cells without a row show nothing. Otherwise an accent-coloured label
            // shows quantity and unit, with "?" when the unit is blank.
            super.updateItem(item, empty);
            if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                setGraphic(null);
                setText(null);
                return;
            }
            // Compact: value + unit
            UnitRow row = getTableRow().getItem();
            if (isLeft) {
                String qty = row.getLeftQty();
                String unit = row.getLeftUnitName();
                if (unit == null || unit.isBlank()) unit = "?";
                Label display = new Label(qty + " " + unit);
                display.setStyle("-fx-text-fill: " + UiTheme.COLOR_ACCENT + ";");
                setGraphic(display);
                setText(null);
            } else {
                String qty = row.getRightQty();
                String unit = row.getRightUnitName();
                if (unit == null || unit.isBlank()) unit = "?";
                Label display = new Label(qty + " " + unit);
                display.setStyle("-fx-text-fill: " + UiTheme.COLOR_ACCENT + ";");
                setGraphic(display);
                setText(null);
            }
        }

        @Override
        public void startEdit() {
            // Loads the side's current quantity and unit into the editors, selects the quantity
            // text and focuses it, so typing replaces it at once.
            super.startEdit();
            UnitRow row = getTableRow().getItem();
            if (row == null) return;

            qtyField.setText(isLeft ? row.getLeftQty() : row.getRightQty());
            if (isLeft) {
                unitCombo.setValue(row.getLeftUnitName());
            } else {
                unitCombo.setValue(row.getRightUnitName());
            }

            qtyField.selectAll();
            container.getChildren().setAll(qtyField, unitCombo);
            setGraphic(container);
            qtyField.requestFocus();
        }

        @Override
        public void cancelEdit() {
            // Redraws the compact label from the row by calling updateItem; the null item is
            // harmless because updateItem reads the row.
            super.cancelEdit();
            updateItem(null, false);
        }
    }
}
