/*
 * Builds a modal form that creates a new asset or edits one, saves it through AssetService when OK
 * is pressed, and returns the saved asset as the dialog result. The chosen mode fixes the asset's
 * origin. The origin, valuation method and funding source decide which grid rows rebuildRows
 * shows. readForm turns the current field values into an Asset, and both the save path and the
 * live worth preview use it. Field listeners keep the preview, the account-balance hint and the
 * row layout current. A picture is stored as soon as it is picked, and uploadedPath tracks it
 * until a save takes it over or a cancel deletes it.
 */
package com.ixrelio.asset.ui;

import com.ixrelio.asset.Asset;
import com.ixrelio.asset.AssetService;
import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.util.StringConverter;

/**
 * The add/edit asset form:
 *
 * <ul>
 *   <li>{@link Mode#BUY}      - an asset being PURCHASED now. The cost leaves
 *       Bank / Cash / Mobile Money or comes from a donation or another source.</li>
 *   <li>{@link Mode#EXISTING} - an asset the business already owned. It never
 *       touches a money account.</li>
 *   <li>{@link Mode#EDIT}     - correct details or update a fixed value.</li>
 * </ul>
 */
public class AssetFormDialog extends Dialog<Asset> {

    public enum Mode { BUY, EXISTING, EDIT }

    /**
     * These are suggestions only: the category box is editable, and readForm takes whatever text
     * is in its editor.
     */
    private static final List<String> CATEGORIES = List.of(
            "Vehicle", "Equipment", "Furniture", "Computers & Electronics",
            "Building", "Land", "Other");

    /**
     * Both services are fetched from the Spring context once, when the dialog is constructed.
     */
    private final AssetService assetService = SpringContextHolder.getBean(AssetService.class);
    private final ImageStorageService imageStorageService = SpringContextHolder.getBean(ImageStorageService.class);

    /**
     * Null for BUY and EXISTING. When it is set, trySave calls update instead of create, populate
     * fills the fields from it, and updateBalance adds its cost back to the balance.
     */
    private final Asset existing;
    private final Mode mode;
    /**
     * Fixed for the life of the dialog. Only a PURCHASED origin shows the funding rows and writes
     * funding source, payment account and note into the request.
     */
    private final Asset.Origin origin;

    // --- Fields -------------------------------------------------------------
    private final TextField nameField = new TextField();
    private final ComboBox<String> categoryBox = new ComboBox<>();
    private final ComboBox<Asset.ValueMethod> methodBox = new ComboBox<>();
    private final TextField costField = new TextField();          // cost OR value when received
    private final TextField rateField = new TextField();          // % per year
    private final DatePicker dateField = new DatePicker();        // purchase / received date
    private final TextField currentValueField = new TextField();  // fixed method
    private final ComboBox<Asset.FundingSource> sourceBox = new ComboBox<>();
    private final TextField sourceNoteField = new TextField();    // who gave it / who paid it
    private final Label balanceLabel = new Label();

    /**
     * Balances looked up so far in this dialog, so the balance helper text does
     * not query them again on every keystroke. A null value means the lookup was
     * attempted and failed, so it is asked only once.
     */
    private final Map<CashBankTransaction.AccountType, BigDecimal> balanceCache = new EnumMap<>(CashBankTransaction.AccountType.class);
    private final TextArea notesArea = new TextArea();
    private final Label hintLabel = new Label();
    private final Label previewLabel = new Label();
    private final Label errorLabel = new Label();

    private final GridPane grid = new GridPane();
    private final ImageView imagePreview = new ImageView();
    private final Label imageHint = new Label();
    private final Button removeImageButton = new Button("Remove");
    /**
     * Built once on first use and reused, because rebuildRows clears the grid and re-adds this
     * same node every time.
     */
    private VBox imagePicker;

    // Picture state. The file is stored the moment it is chosen, not when the
    // record is saved; discardUploadedImage() deletes it again if the form is
    // not saved.
    private String imagePath;      // what the record will be saved with (null = default picture)
    private String uploadedPath;   // image stored by THIS form and not yet saved

    /**
     * Set by the OK button's event filter before the result converter runs, so the converter only
     * hands it back.
     */
    private Asset savedResult;

    public AssetFormDialog(Mode newAssetMode) {
        this(newAssetMode, null);
    }

    public AssetFormDialog(Asset existing) {
        this(Mode.EDIT, existing);
    }

    /**
     * In EDIT mode existing must be non-null, because the origin is read from it.
     */
    private AssetFormDialog(Mode mode, Asset existing) {
        this.mode = mode;
        this.existing = existing;
        this.origin = mode == Mode.BUY ? Asset.Origin.PURCHASED
                : mode == Mode.EXISTING ? Asset.Origin.EXISTING
                : existing.getOrigin();

        setTitle(switch (mode) {
            case BUY -> "Buy Asset";
            case EXISTING -> "Add Existing Asset";
            case EDIT -> "Edit Asset";
        });
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // The form and its listeners exist before populate runs, so the values populate sets fire
        // the same listeners the user's edits do.
        getDialogPane().setContent(buildForm());
        getDialogPane().setPrefWidth(560);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        if (existing != null) {
            populate();
        }

        // These are called explicitly because a new asset keeps the default method and source, so
        // no listener has fired yet to lay out rows or fill the hints.
        rebuildRows();
        updatePreview();
        updateBalance();

        // Any button other than OK, including Cancel, ends here without a saved asset, so a
        // picture uploaded in this session is deleted.
        setResultConverter(button -> {
            if (button == ButtonType.OK) {
                return savedResult;
            }
            // Dismissed without saving: do not leave an orphaned image file.
            discardUploadedImage();
            return null;
        });

        // Saving happens here, so a failed save keeps the dialog open.
        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // The filter runs before the dialog handles OK. Consuming the event on a failed save keeps
        // the dialog open with errorLabel showing the reason.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            savedResult = trySave();
            if (savedResult == null) {
                event.consume();
            }
        });
    }

    /**
     * Configures every control and listener once. Row placement is left to rebuildRows, which can
     * run many times.
     */
    private ScrollPane buildForm() {
        nameField.setPromptText("e.g. Delivery truck, Deep freezer, Shop building");

        categoryBox.setEditable(true);
        categoryBox.setItems(FXCollections.observableArrayList(CATEGORIES));
        categoryBox.setPromptText("Pick or type your own");

        methodBox.setItems(FXCollections.observableArrayList(Asset.ValueMethod.values()));
        methodBox.setValue(Asset.ValueMethod.DEPRECIATING);
        // fromString is never relied on because the method box is not editable, so displayed text
        // is never parsed back.
        methodBox.setConverter(new StringConverter<>() {
            @Override public String toString(Asset.ValueMethod m) {
                if (m == null) return "";
                return switch (m) {
                    case DEPRECIATING -> "Loses value over time (depreciation)";
                    case APPRECIATING -> "Gains value over time (appreciation)";
                    case FIXED -> "Fixed value - I update it myself";
                };
            }
            @Override public Asset.ValueMethod fromString(String s) { return null; }
        });
        // Switching method adds or removes the rate and current-value rows and changes how the
        // preview is worked out.
        methodBox.valueProperty().addListener((o, a, b) -> {
            rebuildRows();
            updatePreview();
        });

        costField.setPromptText("UGX");
        rateField.setPromptText("% of the cost per year, e.g. 20");
        currentValueField.setPromptText("What it is worth today (UGX)");
        // Defaults to today. populate overwrites it when editing, possibly with null.
        dateField.setValue(LocalDate.now());

        sourceBox.setItems(FXCollections.observableArrayList(Asset.FundingSource.values()));
        sourceBox.setValue(Asset.FundingSource.CASH);
        sourceBox.setConverter(new StringConverter<>() {
            @Override public String toString(Asset.FundingSource s) {
                if (s == null) return "";
                return switch (s) {
                    case CASH -> "Cash";
                    case BANK -> "Bank";
                    case MOBILE_MONEY -> "Mobile Money";
                    case DONATION -> "Donation (no money paid)";
                    case OTHER -> "Other source (no money paid from Cash/Bank)";
                };
            }
            @Override public Asset.FundingSource fromString(String s) { return null; }
        });
        // The source decides whether the balance hint or the Details row is shown, and which
        // account the balance is read from.
        sourceBox.valueProperty().addListener((o, a, b) -> {
            rebuildRows();
            updateBalance();
            updatePreview();
        });
        sourceNoteField.setPromptText("e.g. Donated by Rotary Club, or paid by the owner personally");
        balanceLabel.setWrapText(true);
        // Cost also feeds the preview through the loop below; this listener keeps the "after this
        // purchase" figure current.
        costField.textProperty().addListener((o, a, b) -> updateBalance());

        notesArea.setPromptText("Notes (optional) - serial number, plate number, location...");
        notesArea.setPrefRowCount(2);

        hintLabel.setWrapText(true);
        hintLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");
        previewLabel.setWrapText(true);
        previewLabel.setStyle("-fx-text-fill: " + UiTheme.COLOR_ACCENT + "; -fx-font-size: 12px; -fx-font-weight: bold;");

        // Recompute the preview as the user types.
        for (TextField f : List.of(costField, rateField, currentValueField)) {
            f.textProperty().addListener((o, a, b) -> updatePreview());
        }
        dateField.valueProperty().addListener((o, a, b) -> updatePreview());

        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16, 8, 8, 8));
        ColumnConstraints labelCol = new ColumnConstraints();
        labelCol.setPercentWidth(32);
        ColumnConstraints inputCol = new ColumnConstraints();
        inputCol.setPercentWidth(68);
        inputCol.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(labelCol, inputCol);
        // Every Control is a Region, so the cast holds. A max width of Double.MAX_VALUE lets each
        // input fill the 68% column.
        for (Control f : List.of(nameField, categoryBox, methodBox, costField, rateField,
                dateField, currentValueField, sourceBox, sourceNoteField, notesArea)) {
            ((Region) f).setMaxWidth(Double.MAX_VALUE);
            GridPane.setHgrow(f, Priority.ALWAYS);
        }

        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        scroll.setPrefHeight(540);
        return scroll;
    }

    /**
     * Shows only the rows that apply to the chosen valuation method and context.
     * A fixed asset has no rate row.
     */
    private void rebuildRows() {
        // The same field nodes are re-added each time, so text typed into a row that gets hidden
        // survives if the row comes back.
        grid.getChildren().clear();
        Asset.ValueMethod method = methodBox.getValue();
        boolean purchased = origin == Asset.Origin.PURCHASED;
        boolean rateBased = method != Asset.ValueMethod.FIXED;
        // "Current value" only applies to a fixed-value asset that is not being
        // bought now.
        boolean showCurrentValue = !rateBased && mode != Mode.BUY;

        Asset.FundingSource source = sourceBox.getValue();
        // Only a purchase from a money-moving source takes money out of
        // Cash/Bank/Mobile Money, so only then is the balance shown.
        boolean moneyOut = purchased && source != null && source.movesMoney();

        // Example: a cash purchase reads "Cost*", a donation reads "Value when received*", and an
        // existing fixed-value asset reads "Original cost" without the asterisk, since its current
        // value row is the one that carries the worth.
        String costLabel = purchased
                ? (moneyOut ? "Cost*" : "Value when received*")
                : (rateBased ? "Original cost*" : "Original cost");
        String dateLabel = purchased
                ? (moneyOut ? "Purchase date*" : "Date received*")
                : (rateBased ? "Original purchase date*" : "Purchase date");

        hintLabel.setText(switch (method) {
            case DEPRECIATING -> "Every year the asset loses this % of its original cost, down to zero at most.";
            case APPRECIATING -> "Every year the asset gains this % of its original cost.";
            case FIXED -> purchased
                    ? "The asset stays worth its cost until you update its value."
                    : "Enter what it is worth today. You can update it whenever you like.";
        });

        int row = 0;
        grid.addRow(row++, label("Name*"), nameField);
        grid.addRow(row++, label("Category"), categoryBox);
        grid.addRow(row++, label("Value is tracked as*"), methodBox);
        // Spans both columns so the explanation sits under the method box at full width.
        grid.add(hintLabel, 0, row++, 2, 1);

        if (showCurrentValue) {
            grid.addRow(row++, label("Current value*"), currentValueField);
        }
        // Money-moving sources get the live balance hint. Donations and other sources get the
        // free-text Details row instead.
        if (purchased) {
            grid.addRow(row++, label("Funded by*"), sourceBox);
            if (moneyOut) {
                grid.add(balanceLabel, 0, row++, 2, 1);
            } else {
                grid.addRow(row++, label("Details"), sourceNoteField);
            }
        }
        grid.addRow(row++, label(costLabel), costField);
        if (rateBased) {
            grid.addRow(row++, label("Rate % per year*"), rateField);
        }
        grid.addRow(row++, label(dateLabel), dateField);
        grid.add(previewLabel, 0, row++, 2, 1);

        // The picker must already hold the current picture, because showImage may have run before
        // it was first placed.
        grid.add(imagePicker(), 0, row++, 2, 1);
        grid.addRow(row++, label("Notes"), notesArea);
        // The error row takes the last index without incrementing, since nothing follows it.
        grid.add(errorLabel, 0, row, 2, 1);
    }

    /** A right-aligned form label. */
    private Label label(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #1E2B3C; -fx-font-size: 13px;");
        l.setAlignment(Pos.CENTER_RIGHT);
        l.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(l, Priority.ALWAYS);
        return l;
    }

    /**
     * Called only when an existing asset is given. Setting methodBox and sourceBox here fires
     * their listeners, which rebuild the rows before the constructor does.
     */
    private void populate() {
        nameField.setText(existing.getName());
        // Written to the editor rather than the value because readForm reads the editor text.
        categoryBox.getEditor().setText(existing.getCategory() != null ? existing.getCategory() : "");
        methodBox.setValue(existing.getValueMethod());
        if (existing.getOriginalCost() != null) costField.setText(existing.getOriginalCost().toPlainString());
        if (existing.getAnnualRatePercent() != null) rateField.setText(existing.getAnnualRatePercent().toPlainString());
        if (existing.getFixedValue() != null) currentValueField.setText(existing.getFixedValue().toPlainString());
        dateField.setValue(existing.getAcquisitionDate());
        if (existing.getFundingSource() != null) sourceBox.setValue(existing.getFundingSource());
        sourceNoteField.setText(existing.getFundingNote());
        notesArea.setText(existing.getNotes());
        imagePath = existing.getImagePath(); // empty/null = keep using the default image
        showImage(imagePath);
    }

    /** Builds a request from the form. Throws IllegalArgumentException on bad input. */
    private Asset readForm() {
        Asset a = new Asset();
        a.setOrigin(origin);
        a.setName(nameField.getText());
        a.setCategory(categoryBox.getEditor().getText());
        a.setValueMethod(methodBox.getValue());
        a.setOriginalCost(parseMoney(costField.getText(), "cost"));
        a.setAcquisitionDate(dateField.getValue());
        a.setNotes(notesArea.getText());
        a.setImagePath(imagePath); // null = use the default picture

        if (a.getValueMethod() != Asset.ValueMethod.FIXED) {
            a.setAnnualRatePercent(parseMoney(rateField.getText(), "yearly rate"));
        } else if (mode != Mode.BUY) {
            // Blank text parses to null, so an empty current value is sent as null and, being
            // treated as changed, gets today's date.
            BigDecimal value = parseMoney(currentValueField.getText(), "current value");
            a.setFixedValue(value);
            // Only a CHANGED value is a new reading. Re-saving an asset with an
            // untouched value keeps its valuation date.
            boolean unchanged = existing != null && value != null
                    && existing.getFixedValue() != null
                    && value.compareTo(existing.getFixedValue()) == 0;
            a.setFixedValueDate(unchanged ? existing.getFixedValueDate() : LocalDate.now());
        }

        if (origin == Asset.Origin.PURCHASED) {
            Asset.FundingSource source = sourceBox.getValue();
            a.setFundingSource(source);
            // The payment account comes from the funding source; the note only
            // applies to sources that move no money.
            a.setPaymentAccount(source != null ? source.account() : null);
            // For Cash, Bank or Mobile Money the note is dropped even if text was typed earlier
            // under another source.
            a.setFundingNote(source != null && !source.movesMoney() ? sourceNoteField.getText() : null);
        }
        return a;
    }

    /** @return the saved asset, or null if the form is invalid (errorLabel set). */
    private Asset trySave() {
        errorLabel.setText("");
        try {
            Asset a = readForm();
            Asset saved = (existing != null)
                    ? assetService.update(existing.getId(), a)
                    : assetService.create(a);
            // Cleared so no later discard can delete a file the saved record now points to.
            uploadedPath = null; // ownership of the picture has passed to the saved asset
            AssetImages.forget(imagePath); // a replaced picture must be re-read on the next refresh
            return saved;
        } catch (Exception e) {
            errorLabel.setText(e.getMessage());
            return null;
        }
    }

    /** Live preview: what the asset is worth today on this form's assumptions. */
    private void updatePreview() {
        previewLabel.setText("");
        try {
            Asset a = readForm();
            if (a.getValueMethod() == Asset.ValueMethod.FIXED) {
                // A fixed asset has no schedule to describe - report the holding.
                BigDecimal v = a.getFixedValue() != null ? a.getFixedValue() : a.getOriginalCost();
                if (v != null) {
                    previewLabel.setText("Worth UGX " + String.format("%,.0f", v));
                }
                return;
            }
            if (a.getOriginalCost() == null || a.getAnnualRatePercent() == null
                    || a.getAcquisitionDate() == null) {
                return;
            }
            // For a rate-based asset, cost, rate and date must all be present. Example: if valueOn
            // gives 800,000 against a cost of 1,000,000, the change is -200,000 and the text reads
            // "down UGX 200,000".
            BigDecimal now = a.valueOn(LocalDate.now());
            BigDecimal change = now.subtract(a.getOriginalCost());
            // "%,.0f" rounds to whole shillings with grouping separators.
            previewLabel.setText("Worth about UGX " + String.format("%,.0f", now) + " today ("
                    + (change.signum() < 0 ? "down UGX " : "up UGX ")
                    + String.format("%,.0f", change.abs()) + " since it was bought)");
        } catch (Exception ignored) {
            // Preview is best-effort; the Save button reports real errors.
        }
    }

    /**
     * Shows the current balance of the account this purchase will draw from and
     * what would remain after it. Only a purchase funded from a real account gets
     * this - a donation, or an "other source", takes nothing out of
     * Cash/Bank/Mobile Money.
     */
    private void updateBalance() {
        balanceLabel.setText("");
        Asset.FundingSource source = sourceBox.getValue();
        if (origin != Asset.Origin.PURCHASED || source == null || !source.movesMoney()) {
            return;
        }
        CashBankTransaction.AccountType account = source.account();
        BigDecimal balance = balanceOf(account);
        if (balance == null) {
            return;
        }
        // When editing a purchase, that purchase's own money is already out of
        // the account, so its cost is added back before comparing.
        if (existing != null && existing.movesMoney()
                && existing.getFundingSource().account() == account
                && existing.getOriginalCost() != null) {
            balance = balance.add(existing.getOriginalCost());
        }
        // The switch covers all three account types, each of which a money-moving source can map
        // to.
        String name = switch (account) {
            case CASH -> "Cash";
            case BANK -> "Bank";
            case MOBILE_MONEY -> "Mobile Money";
        };
        String text = name + " balance: UGX " + String.format("%,.0f", balance);
        String color = "#6B7688";
        BigDecimal cost = null;
        try {
            // Parsing failure leaves cost null, so the hint shows the balance alone until the
            // number is valid.
            cost = parseMoney(costField.getText(), "cost");
        } catch (IllegalArgumentException ignored) {
            // The field is mid-typing; show the balance alone.
        }
        if (cost != null && cost.signum() > 0) {
            BigDecimal after = balance.subtract(cost);
            text += "   →   after this purchase: UGX " + String.format("%,.0f", after);
            if (after.signum() < 0) {
                text += "  (more than is in " + name + ")";
                color = "#EB5757";
            }
        }
        balanceLabel.setText(text);
        balanceLabel.setStyle("-fx-text-fill: " + color + "; -fx-font-size: 11px;");
    }

    /** The balance of {@code account}, looked up once per dialog; null if it cannot be read. */
    private BigDecimal balanceOf(CashBankTransaction.AccountType account) {
        if (balanceCache.containsKey(account)) {
            return balanceCache.get(account);
        }
        BigDecimal balance;
        try {
            // The service is looked up inside the try, so a failure to obtain it is also caught
            // and cached as null.
            CashBankService cashBank = SpringContextHolder.getBean(CashBankService.class);
            balance = switch (account) {
                case CASH -> cashBank.cashBalance();
                case BANK -> cashBank.bankBalance();
                case MOBILE_MONEY -> cashBank.mobileMoneyBalance();
            };
        } catch (Exception ignored) {
            // Leave the hint blank. Cached so the failing lookup is paid once,
            // not on every keystroke.
            balance = null;
        }
        balanceCache.put(account, balance);
        return balance;
    }

    // --- Picture ------------------------------------------------------------

    /**
     * The picture picker. A thumbnail of what is currently chosen (the asset's
     * own picture, or the default one when it has none) with buttons to replace
     * or remove it.
     */
    private VBox imagePicker() {
        if (imagePicker != null) {
            return imagePicker;
        }
        imagePreview.setFitWidth(90);
        imagePreview.setFitHeight(90);
        imagePreview.setPreserveRatio(true);
        StackPane previewBox = new StackPane(imagePreview);
        previewBox.setPrefSize(90, 90);
        previewBox.setMinSize(90, 90);
        previewBox.setStyle("-fx-background-color: #F4F6F9; -fx-background-radius: 8;");

        Button pickButton = new Button("Choose Picture (optional)...");
        pickButton.setStyle(UiTheme.secondaryButtonStyle());
        pickButton.setOnAction(e -> pickImage());

        removeImageButton.setStyle(UiTheme.secondaryButtonStyle());
        // discardUploadedImage may put the existing asset's picture back as the choice, so
        // imagePath is nulled afterwards to make removal always fall back to the default image.
        removeImageButton.setOnAction(e -> {
            discardUploadedImage();
            imagePath = null;
            showImage(null);
        });

        imageHint.setWrapText(true);
        imageHint.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 11px;");

        VBox buttons = new VBox(6, pickButton, removeImageButton, imageHint);
        HBox row = new HBox(12, previewBox, buttons);
        row.setAlignment(Pos.CENTER_LEFT);

        Label caption = new Label("Picture");
        caption.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");

        imagePicker = new VBox(6, caption, row);
        showImage(imagePath);
        return imagePicker;
    }

    private void pickImage() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Choose Asset Picture");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("Images", "*.png", "*.jpg", "*.jpeg", "*.gif"));
        // The owner window comes from the dialog's scene, so this works only while the dialog is
        // showing. A null file means the chooser was cancelled.
        File file = chooser.showOpenDialog(getDialogPane().getScene().getWindow());
        if (file == null) {
            return;
        }
        try {
            // Stored immediately; a picture chosen earlier in this same dialog is
            // deleted, as nothing would ever reference it.
            String stored = imageStorageService.storeAssetImage(file);
            discardUploadedImage();
            uploadedPath = stored;
            imagePath = stored;
            showImage(stored);
            // Clears an earlier picture error once a new picture succeeds.
            errorLabel.setText("");
        } catch (Exception ex) {
            errorLabel.setText("Could not use that picture: " + ex.getMessage());
        }
    }

    /** Renders {@code path} (blank = default), or says so if it cannot be loaded. */
    private void showImage(String path) {
        // A blank or null path means the default picture. The Remove button is disabled then,
        // because there is nothing to remove.
        boolean has = path != null && !path.isBlank();
        Image image = AssetImages.thumbnail(path);
        // A null from AssetImages.thumbnail is treated as a failed load: the default image is
        // shown and the hint says the picture could not be loaded.
        imagePreview.setImage(image != null ? image : AssetImages.defaultImage());
        removeImageButton.setDisable(!has);
        imageHint.setText(!has ? "No picture - the default asset image is shown"
                : image == null ? "Picture could not be loaded" : "");
    }

    /**
     * Deletes the picture this form stored, if it was not saved. Called when the
     * picture is replaced, removed, or the dialog is cancelled. If that picture
     * was the chosen one, the choice falls back to the existing asset's picture.
     */
    private void discardUploadedImage() {
        if (uploadedPath == null) {
            return;
        }
        try {
            imageStorageService.deleteImage(uploadedPath);
        } catch (Exception ignored) {
            // Best-effort. A file left behind costs disk space, not correctness.
        }
        // The choice is reset only when the discarded file is the current choice. If the user
        // already moved to another path, that choice stays.
        if (uploadedPath.equals(imagePath)) {
            imagePath = existing != null ? existing.getImagePath() : null;
        }
        uploadedPath = null;
    }

    /**
     * Blank input gives null, which callers treat as not entered. Commas are stripped, so
     * "1,200,000" parses to 1200000. Any other non-numeric text throws, with a message naming the
     * field.
     */
    private static BigDecimal parseMoney(String text, String what) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return new BigDecimal(text.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Enter a valid number for the " + what + ".");
        }
    }
}
