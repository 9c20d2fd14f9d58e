/*
 * Builds a pick-request message from a cart, shows it read-only, and sends it as a Discord direct
 * message to a chosen employee through DiscordService. Only employees with a non-blank Discord
 * user ID are offered. The preview is rebuilt whenever the selection changes, and sendRequest
 * sends exactly the preview text. The send runs inside the result converter after the OK filter
 * has checked that someone is selected, so the dialog's Boolean result says whether sending
 * succeeded. A separate button deletes up to 100 recent bot messages in the chosen employee's DM.
 */
package com.ixrelio.sales.ui;

import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.employee.Employee;
import com.ixrelio.employee.EmployeeService;
import com.ixrelio.integration.DiscordService;
import com.ixrelio.product.ProductLocation;
import com.ixrelio.product.ProductLocationService;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.util.StringConverter;

/**
 * Dialog to send a pick request via Discord DM to a chosen staff member.
 * Shows a preview of the message before sending.
 */
public class SendPickRequestDialog extends Dialog<Boolean> {

    private final DiscordService discordService = SpringContextHolder.getBean(DiscordService.class);
    private final EmployeeService employeeService = SpringContextHolder.getBean(EmployeeService.class);
    private final ProductLocationService locationService = SpringContextHolder.getBean(ProductLocationService.class);

    /**
     * Lines to list in the message; it is read on every preview rebuild, so it must not be null.
     */
    private final List<CartLine> cart;
    private final String saleNumber;
    /**
     * A null name is shown as Walk-in; a null or blank phone is left out.
     */
    private final String customerName;
    private final String customerPhone;

    private final ComboBox<Employee> staffComboBox = new ComboBox<>();
    private final TextArea messagePreview = new TextArea();
    private final Label errorLabel = new Label();

    public SendPickRequestDialog(List<CartLine> cart, String saleNumber, String customerName, String customerPhone) {
        this.cart = cart;
        this.saleNumber = saleNumber;
        this.customerName = customerName;
        this.customerPhone = customerPhone;

        setTitle("Send Pick Request (Discord DM)");
        initModality(Modality.APPLICATION_MODAL);
        getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        getDialogPane().setContent(buildContent());
        getDialogPane().setPrefWidth(650);
        getDialogPane().setPrefHeight(550);

        errorLabel.setStyle("-fx-text-fill: #EB5757;");
        errorLabel.setWrapText(true);

        // Staff are loaded before the listener is attached, so the first selection does not fire
        // it; the explicit updatePreview call covers that initial state.
        loadStaff();
        staffComboBox.valueProperty().addListener((obs, old, selected) -> updatePreview());
        updatePreview();

        // Sending happens here rather than in the OK filter, so its success or failure becomes the
        // dialog result.
        setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                return sendRequest();
            }
            return false;
        });

        Button okButton = (Button) getDialogPane().lookupButton(ButtonType.OK);
        // Only a missing selection blocks closing; consuming the event keeps the dialog open with
        // the error shown.
        okButton.addEventFilter(ActionEvent.ACTION, event -> {
            if (staffComboBox.getValue() == null) {
                errorLabel.setText("Select a staff member.");
                event.consume();
            }
        });
    }

    private VBox buildContent() {
        // Staff selection
        Label staffLabel = new Label("Select staff member:");
        staffComboBox.setPromptText("Choose a staff member");
        staffComboBox.setMaxWidth(Double.MAX_VALUE);
        // Shows the name, plus the role in parentheses when the role is not null, and an empty
        // string when nothing is selected; fromString returns null.
        staffComboBox.setConverter(new StringConverter<Employee>() {
            @Override
            public String toString(Employee e) {
                return e == null ? "" : e.getName() + (e.getRole() != null ? " (" + e.getRole() + ")" : "");
            }
            @Override public Employee fromString(String s) { return null; }
        });

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(16));
        grid.addRow(0, staffLabel, staffComboBox);
        GridPane.setHgrow(staffComboBox, Priority.ALWAYS);

        // ── Maintenance button ──
        Button clearButton = new Button("🧹 Clear My Pick Requests");
        clearButton.setStyle(UiTheme.secondaryButtonStyle());
        clearButton.setOnAction(e -> clearHistory());

        // Preview section
        Label previewLabel = new Label("Preview message (will be sent to Discord):");
        previewLabel.setStyle("-fx-font-weight: bold; -fx-padding: 8 0 0 0;");
        messagePreview.setEditable(false);
        messagePreview.setPrefRowCount(10);
        messagePreview.setWrapText(true);

        errorLabel.setPadding(new Insets(8, 0, 0, 0));

        VBox box = new VBox(10, grid, clearButton, previewLabel, messagePreview, errorLabel);
        box.setFillWidth(true);
        return box;
    }

    private void loadStaff() {
        // Employees with a null or blank Discord ID are dropped, because a direct message needs
        // that ID.
        List<Employee> staff = employeeService.findAll().stream()
                .filter(e -> e.getDiscordUserId() != null && !e.getDiscordUserId().isBlank())
                .toList();
        staffComboBox.setItems(FXCollections.observableArrayList(staff));
        // The first eligible employee is preselected. With none, the box stays empty, the preview
        // shows its placeholder and the OK filter blocks closing.
        if (!staff.isEmpty()) {
            staffComboBox.getSelectionModel().selectFirst();
        } else {
            errorLabel.setText("No staff members have a Discord user ID configured.");
        }
    }

    /**
     * The text uses Discord markdown, with double asterisks for bold. The selected employee only
     * decides whether the text is built; its content depends only on the sale number, the customer
     * and the cart.
     */
    private void updatePreview() {
        if (staffComboBox.getValue() == null) {
            messagePreview.setText("Select a staff member to see the message preview.");
            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("📦 **PICK REQUEST**\n");
        sb.append("Sale/Draft #: ").append(saleNumber).append("\n");
        sb.append("Customer: ").append(customerName != null ? customerName : "Walk-in");
        if (customerPhone != null && !customerPhone.isBlank()) {
            sb.append(" (📞 ").append(customerPhone).append(")");
        }
        sb.append("\n\n");

        if (cart.isEmpty()) {
            sb.append("(No items)");
        } else {
            int idx = 1;
            for (CartLine line : cart) {
                // Find the primary location for this product
                ProductLocation loc = locationService.primaryLocationForProduct(line.getProduct().getId()).orElse(null);
                String location = loc != null ? loc.displayPath() : "No location set";
                String category = line.getProduct().getCategory() != null
                        ? line.getProduct().getCategory().getName() : "Uncategorized";

                sb.append(idx).append(". **").append(line.getProduct().getName()).append("**\n");
                sb.append("   SKU: ").append(line.getProduct().getCode()).append("\n");
                sb.append("   Category: ").append(category).append("\n");
                sb.append("   Location: ").append(location).append("\n");

                // Determine quantity display
                String qtyStr;
                // The display unit is used only when both its name and its quantity are set;
                // otherwise the base quantity is shown with the product's unit of measure, or
                // "unit" if that is blank.
                if (line.getDisplayUnitName() != null && line.getDisplayUnitQuantity() != null) {
                    // Trailing zeros are stripped and plain notation kept, so 12.500 prints as
                    // 12.5, and 100, which stripTrailingZeros turns into 1E+2, still prints as
                    // 100.
                    qtyStr = line.getDisplayUnitQuantity().stripTrailingZeros().toPlainString() + " " + line.getDisplayUnitName();
                } else {
                    String baseUnit = line.getProduct().getUnitOfMeasure();
                    if (baseUnit == null || baseUnit.isBlank()) {
                        baseUnit = "unit";
                    }
                    qtyStr = line.getQuantity().stripTrailingZeros().toPlainString() + " " + baseUnit;
                }
                sb.append("   Qty: ").append(qtyStr).append("\n");
                sb.append("\n");
                idx++;
            }
        }

        sb.append("──────────────────────────────\n");
        sb.append("⚠️ **Please collect these items and bring them to the counter.**");

        messagePreview.setText(sb.toString());
    }

    /**
     * Asks for confirmation and then deletes bot messages in the selected employee's DM; closing
     * the prompt without a choice counts as No.
     */
    private void clearHistory() {
        Employee selected = staffComboBox.getValue();
        if (selected == null) {
            errorLabel.setText("Select a staff member first.");
            return;
        }

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Clear Pick Request History");
        confirm.setHeaderText("Delete all bot messages in the DM with " + selected.getName() + "?");
        confirm.setContentText("This will delete up to 100 of the bot's most recent messages in this conversation.");
        confirm.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);

        if (confirm.showAndWait().orElse(ButtonType.NO) == ButtonType.YES) {
            try {
                discordService.clearBotMessages(selected.getDiscordUserId(), 100);
                // The shared error label turns green on success and back to red on failure.
                errorLabel.setText("✅ Cleared up to 100 pick request messages.");
                errorLabel.setStyle("-fx-text-fill: #27AE60;");
            } catch (Exception e) {
                errorLabel.setText("❌ Failed to clear messages: " + e.getMessage());
                errorLabel.setStyle("-fx-text-fill: #EB5757;");
            }
        }
    }

    /**
     * Sends the preview text unchanged, so the message is exactly what was shown; any exception is
     * printed, shown on the error label and turned into false.
     */
    private Boolean sendRequest() {
        try {
            Employee staff = staffComboBox.getValue();
            // Repeats the loadStaff check on the ID before contacting Discord.
            String userId = staff.getDiscordUserId();
            if (userId == null || userId.isBlank()) {
                errorLabel.setText("Selected staff member has no Discord user ID.");
                return false;
            }

            // The message is already built in the preview – just send it
            String content = messagePreview.getText();
            discordService.sendDirectMessage(userId, content);
            return true;
        } catch (Exception ex) {
            errorLabel.setText("Failed to send request: " + ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }
}
