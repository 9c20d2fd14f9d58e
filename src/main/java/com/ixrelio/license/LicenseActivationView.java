/*
 * Builds the JavaFX screen shown when the app has no usable license, and reports back only through
 * the onSuccess callback. The constructor wraps one fixed-width card in a scroll pane, and
 * buildCard stacks the brand header, title, machine ID, product code and activation sections in
 * that order. The status record passed in decides the message text, the red message color, whether
 * the action buttons are disabled (CLOCK_ROLLBACK) and whether a trial button appears
 * (NOT_LICENSED). Online activation, offline serial entry and the trial each run onSuccess when
 * they succeed. Their failures only change error label text inside the view and are never
 * rethrown.
 */
package com.ixrelio.license;

import com.ixrelio.core.UiTheme;
import com.ixrelio.license.online.LicenseManager;
import com.ixrelio.license.online.OnlineConfig;
import com.ixrelio.license.online.PlanSelectionDialog;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 * Activation UI for an unlicensed or expired app.
 *
 * <p>Shows the license status message, the machine ID and product code, online
 * activation, an offline serial entry field and, for unlicensed machines, a free
 * trial button. Calls {@code onSuccess} once activation or the trial succeeds.
 */
public class LicenseActivationView extends VBox {
  /**
   * Compile-time switch checked together with the NOT_LICENSED test, so when false the trial
   * button is never added whatever the status.
   */
  private static final boolean SHOW_TRIAL = true;

  /**
   * Used as both max and preferred width, so the card stays 380 wide and centered even though the
   * scroll pane stretches to fit.
   */
  private static final double CARD_WIDTH = 380;

  /**
   * Read only while the view is being built and in the click handlers; nothing here rebuilds the
   * UI if the real license state changes later.
   */
  private final LicenseService.LicenseStatusResult status;
  /**
   * Run from the online, offline and trial click handlers, on the JavaFX application thread, right
   * after their call returns without failure.
   */
  private final Runnable onSuccess;

  public LicenseActivationView(LicenseService.LicenseStatusResult status, Runnable onSuccess) {
    this.status = status;
    this.onSuccess = onSuccess;

    setAlignment(Pos.CENTER);
    setPadding(new Insets(16));
    setStyle("-fx-background-color: #F4F6F9;");

    // Wrap the card in a scroll pane.
    ScrollPane scrollPane = new ScrollPane(buildCard());
    // Fit to width and height lets the scroll pane size its content to the viewport, so the
    // centered card has room around it and scrolls only when the window is smaller than the card.
    scrollPane.setFitToWidth(true);
    scrollPane.setFitToHeight(true);
    // The viewport takes the view's own light fill behind the card instead of the scroll pane's
    // default; a transparent -fx-background would turn the labels' text white.
    scrollPane.setStyle("-fx-background: #F4F6F9; -fx-background-color: transparent;");

    getChildren().add(scrollPane);
  }

  private VBox buildCard() {
    VBox card = new VBox();
    card.setAlignment(Pos.CENTER);
    card.setPadding(new Insets(20));
    card.setMaxWidth(CARD_WIDTH);
    card.setPrefWidth(CARD_WIDTH);
    card.setStyle(UiTheme.cardStyle());

    VBox brandHeader = buildBrandHeader();
    VBox titleBlock = buildTitleBlock();
    VBox machineIdSection = buildMachineIdSection();
    VBox productCodeSection = buildProductCodeSection();
    VBox activationSection = buildActivationSection();

    // Margins go through the static VBox.setMargin on each child; the brand header gets none, so
    // it sits directly under the card's 20px padding.
    VBox.setMargin(titleBlock, new Insets(12, 0, 0, 0));
    VBox.setMargin(machineIdSection, new Insets(16, 0, 0, 0));
    VBox.setMargin(productCodeSection, new Insets(12, 0, 0, 0));
    VBox.setMargin(activationSection, new Insets(16, 0, 0, 0));

    card.getChildren().addAll(brandHeader, titleBlock, machineIdSection, productCodeSection, activationSection);
    return card;
  }

  private VBox buildBrandHeader() {
    VBox header = new VBox(6);
    header.setAlignment(Pos.CENTER);

    // try-with-resources closes the stream; a missing resource returns null, and then the header
    // simply has no logo.
    try (var logoStream = getClass().getResourceAsStream("/logo.png")) {
      if (logoStream != null) {
        ImageView logoView = new ImageView(new Image(logoStream));
        logoView.setPreserveRatio(true);
        // With preserveRatio on, only the width is fixed at 48 and the height scales to keep the
        // image's proportions.
        logoView.setFitWidth(48);
        header.getChildren().add(logoView);
      }
    } catch (Exception e) {
      // Logo is optional; ignore failures
    }

    Label appName = new Label("Sample Electrical ERP");
    appName.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 12));
    appName.setTextFill(Color.web("#6B7688"));
    header.getChildren().add(appName);

    return header;
  }

  private VBox buildTitleBlock() {
    Label title = new Label("License Activation");
    title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
    title.setTextFill(Color.web("#1E2B3C"));
    title.setWrapText(true);
    title.setAlignment(Pos.CENTER);

    Label info = new Label(statusMessage());
    info.setFont(Font.font("Segoe UI", 12));
    // Only a clock rollback shows the message in red; every other status uses the muted gray.
    info.setTextFill(status.status() == LicenseService.Status.CLOCK_ROLLBACK ? Color.web("#EB5757") : Color.web("#6B7688"));
    info.setWrapText(true);
    info.setAlignment(Pos.CENTER);

    VBox block = new VBox(4, title, info);
    block.setAlignment(Pos.CENTER);

    return block;
  }

  /**
   * Maps each status to the user-facing text; the default branch covers any other status constant.
   * For EXPIRED_SUBSCRIPTION the license type appears as its enum constant name in lower case,
   * followed by the expiry date in its toString form.
   */
  private String statusMessage() {
    switch (status.status()) {
      case NOT_LICENSED:
        return "This computer is not yet licensed. Start a free trial or enter a license key.";
      case EXPIRED_TRIAL:
        return "Your free trial ended on " + status.expiryDate() + ". Please activate online.";
      case EXPIRED_SUBSCRIPTION:
        return "Your " + status.type().name().toLowerCase() + " license expired on " + status.expiryDate() + ". Please renew.";
      case INVALID:
        return "The stored license could not be verified. Please activate online or enter a valid serial.";
      case CLOCK_ROLLBACK:
        return "Your system date appears to have moved backward. Please correct your system clock and restart the app.";
      default:
        return "This computer is not yet licensed.";
    }
  }

  private VBox buildMachineIdSection() {
    Label sectionLabel = new Label("MACHINE ID");
    sectionLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 10));
    sectionLabel.setTextFill(Color.web("#6B7688"));

    // Fetched once here and captured by the copy handler, so the copied text is always exactly the
    // text shown in the field.
    String machineId = LicenseService.getMachineId();

    TextField machineIdField = new TextField(machineId);
    // Read-only but still selectable, so the user can also copy the ID by hand.
    machineIdField.setEditable(false);
    machineIdField.setFont(Font.font("Consolas", 13));
    machineIdField.setPrefHeight(32);
    machineIdField.setStyle("-fx-background-color: #F4F6F9;"
            + "-fx-border-color: #E3E7ED;"
            + "-fx-border-radius: 4;"
            + "-fx-background-radius: 4;");
    machineIdField.setMaxWidth(Double.MAX_VALUE);

    Button copyButton = new Button("Copy Machine ID");
    copyButton.setStyle(UiTheme.secondaryButtonStyle());
    copyButton.setMaxWidth(Double.MAX_VALUE);
    copyButton.setPrefHeight(30);

    // Starts as a single space rather than empty, so the confirmation row already holds a line of
    // text before the first copy.
    Label copiedLabel = new Label(" ");
    copiedLabel.setFont(Font.font("Segoe UI", 10));
    copiedLabel.setTextFill(Color.web("#27AE60"));

    // Replaces the whole system clipboard content with the plain string; the confirmation text is
    // never cleared afterwards.
    copyButton.setOnAction(e -> {
      Clipboard clipboard = Clipboard.getSystemClipboard();
      ClipboardContent content = new ClipboardContent();
      content.putString(machineId);
      clipboard.setContent(content);
      copiedLabel.setText("Copied to clipboard.");
    });

    VBox section = new VBox(6);
    section.getChildren().addAll(sectionLabel, machineIdField, copyButton, copiedLabel);
    VBox.setMargin(machineIdField, new Insets(2, 0, 0, 0));
    VBox.setMargin(copyButton, new Insets(4, 0, 0, 0));
    section.setAlignment(Pos.CENTER_LEFT);
    section.setMaxWidth(Double.MAX_VALUE);

    return section;
  }

  private VBox buildProductCodeSection() {
    Label sectionLabel = new Label("PRODUCT CODE");
    sectionLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 10));
    sectionLabel.setTextFill(Color.web("#6B7688"));

    // The same literal is passed separately to PlanSelectionDialog in the activation section; both
    // places must change together.
    String productCode = "EBOS";

    TextField codeField = new TextField(productCode);
    codeField.setEditable(false);
    codeField.setFont(Font.font("Consolas", 13));
    codeField.setPrefHeight(32);
    codeField.setMaxWidth(Double.MAX_VALUE);
    codeField.setStyle("-fx-background-color: #F4F6F9;"
            + "-fx-border-color: #E3E7ED;"
            + "-fx-border-radius: 4;"
            + "-fx-background-radius: 4;");

    Button copyButton = new Button("Copy Product Code");
    copyButton.setStyle(UiTheme.secondaryButtonStyle());
    copyButton.setMaxWidth(Double.MAX_VALUE);
    copyButton.setPrefHeight(30);

    Label copiedLabel = new Label(" ");
    copiedLabel.setFont(Font.font("Segoe UI", 10));
    copiedLabel.setTextFill(Color.web("#27AE60"));

    copyButton.setOnAction(e -> {
      Clipboard clipboard = Clipboard.getSystemClipboard();
      ClipboardContent content = new ClipboardContent();
      content.putString(productCode);
      clipboard.setContent(content);
      copiedLabel.setText("Copied to clipboard.");
    });

    VBox section = new VBox(6);
    section.getChildren().addAll(sectionLabel, codeField, copyButton, copiedLabel);
    VBox.setMargin(codeField, new Insets(2, 0, 0, 0));
    VBox.setMargin(copyButton, new Insets(4, 0, 0, 0));
    section.setAlignment(Pos.CENTER_LEFT);
    section.setMaxWidth(Double.MAX_VALUE);

    return section;
  }

  private VBox buildActivationSection() {
    VBox section = new VBox(10);
    section.setAlignment(Pos.CENTER_LEFT);
    section.setMaxWidth(Double.MAX_VALUE);

    // ---- Online activation (primary) ----
    Label onlineTitle = new Label("Activate Online");
    onlineTitle.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));
    onlineTitle.setTextFill(Color.web("#1E2B3C"));

    Label onlinePrompt = new Label("Enter the license key provided by the administrator:");
    onlinePrompt.setFont(Font.font("Segoe UI", 12));
    onlinePrompt.setTextFill(Color.web("#6B7688"));
    onlinePrompt.setWrapText(true);

    TextField licenseKeyField = new TextField();
    licenseKeyField.setPromptText("Paste your license key here");
    licenseKeyField.setFont(Font.font("Segoe UI", 13));
    licenseKeyField.setPrefHeight(32);
    licenseKeyField.setMaxWidth(Double.MAX_VALUE);

    Label onlineError = new Label();
    onlineError.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 11));
    onlineError.setTextFill(Color.web("#EB5757"));
    onlineError.setWrapText(true);

    Button onlineActivateButton = new Button("Activate Online");
    onlineActivateButton.setFont(Font.font("Segoe UI", FontWeight.BOLD, 13));
    onlineActivateButton.setStyle(UiTheme.primaryButtonStyle());
    onlineActivateButton.setMaxWidth(Double.MAX_VALUE);
    onlineActivateButton.setPrefHeight(34);
    // Online activation, buy and offline activation are all disabled on CLOCK_ROLLBACK, leaving no
    // action on that screen except copying IDs, since the trial is offered only for NOT_LICENSED.
    onlineActivateButton.setDisable(status.status() == LicenseService.Status.CLOCK_ROLLBACK);
    onlineActivateButton.setOnAction(e -> {
      // Trimmed first, so a key of only spaces is treated as empty and never sent.
      String key = licenseKeyField.getText().trim();
      if (key.isEmpty()) {
        onlineError.setText("Please enter a license key.");
        return;
      }
      try {
        // A new manager is created on every click. The activate call runs inside the handler, so
        // the labels update only after it returns.
        LicenseManager manager = new LicenseManager(OnlineConfig.SERVER_URL, 7);
        // The second argument is a fixed application name, and the third is the machine ID
        // prefixed with "user@".
        boolean activated = manager.activate(key, "IxreLio", "user@" + LicenseService.getMachineId());
        if (activated) {
          // The error is cleared before onSuccess runs, so no old failure text stays visible if
          // the view remains shown.
          onlineError.setText("");
          onSuccess.run();
        } else {
          onlineError.setText("Activation failed. Check your key and internet connection.");
        }
      } catch (Exception ex) {
        // Any exception from creating the manager or activating is shown with its message; nothing
        // is rethrown.
        onlineError.setText("Error: " + ex.getMessage());
      }
    });

    Button buyNowButton = new Button("Buy a subscription");
    buyNowButton.setFont(Font.font("Segoe UI", FontWeight.BOLD, 13));
    buyNowButton.setStyle(UiTheme.primaryButtonStyle());
    buyNowButton.setMaxWidth(Double.MAX_VALUE);
    buyNowButton.setPrefHeight(34);
    buyNowButton.setDisable(status.status() == LicenseService.Status.CLOCK_ROLLBACK);
    // The machine ID is read again at click time, not reused from the section above.
    buyNowButton.setOnAction(e -> {
      String machineId = LicenseService.getMachineId();
      PlanSelectionDialog dialog = new PlanSelectionDialog(
        OnlineConfig.SERVER_URL,
        "EBOS",
        machineId,
        null
      );
      // Modal and blocking; its result is not inspected, so buying does not itself call onSuccess
      // and the user still has to activate with a key.
      dialog.showAndWait();
    });

    // ---- Offline serial (secondary, in a collapsed TitledPane) ----
    TitledPane offlinePane = new TitledPane();
    offlinePane.setText("Have an offline serial? Click here to enter it.");
    // Starts collapsed so online activation is the visible path; the serial field appears only
    // after the user expands the pane.
    offlinePane.setExpanded(false);
    offlinePane.setFont(Font.font("Segoe UI", 11));
    offlinePane.setStyle("-fx-text-fill: #6B7688;");

    VBox offlineContent = new VBox(6);
    offlineContent.setPadding(new Insets(6, 0, 0, 0));

    Label offlinePrompt = new Label("Enter the serial number provided by the seller:");
    offlinePrompt.setFont(Font.font("Segoe UI", 12));
    offlinePrompt.setTextFill(Color.web("#6B7688"));
    offlinePrompt.setWrapText(true);

    TextField serialField = new TextField();
    serialField.setPromptText("Paste your serial here");
    serialField.setFont(Font.font("Segoe UI", 13));
    serialField.setPrefHeight(32);
    serialField.setMaxWidth(Double.MAX_VALUE);

    Label offlineError = new Label();
    offlineError.setFont(Font.font("Segoe UI", FontWeight.SEMI_BOLD, 11));
    offlineError.setTextFill(Color.web("#EB5757"));
    offlineError.setWrapText(true);

    Button offlineActivateButton = new Button("Activate Offline");
    offlineActivateButton.setStyle(UiTheme.secondaryButtonStyle());
    offlineActivateButton.setMaxWidth(Double.MAX_VALUE);
    offlineActivateButton.setPrefHeight(32);
    offlineActivateButton.setDisable(status.status() == LicenseService.Status.CLOCK_ROLLBACK);
    offlineActivateButton.setOnAction(e -> {
      // Trimmed like the online key, so whitespace-only input gets the empty-serial message.
      String serial = serialField.getText().trim();
      if (serial.isEmpty()) {
        offlineError.setText("Please enter a serial number.");
        return;
      }
      try {
        // saveLicense is expected to throw on a bad or mismatched serial; every exception maps to
        // the same message, so its cause is not shown.
        LicenseService.saveLicense(serial);
        offlineError.setText("");
        onSuccess.run();
      } catch (Exception ex) {
        offlineError.setText("Invalid serial, or it doesn't match this machine.");
      }
    });

    offlineContent.getChildren().addAll(offlinePrompt, serialField, offlineActivateButton, offlineError);
    offlinePane.setContent(offlineContent);

    // Child order sets the visual order: online block, separator, buy button, separator, offline
    // pane, with the trial button appended last when present.
    section.getChildren().addAll(
            onlineTitle, onlinePrompt, licenseKeyField, onlineActivateButton, onlineError,
            new Separator(),
            buyNowButton,
            new Separator(),
            offlinePane
    );

    VBox.setMargin(licenseKeyField, new Insets(4, 0, 0, 0));
    VBox.setMargin(onlineActivateButton, new Insets(6, 0, 0, 0));
    VBox.setMargin(buyNowButton, new Insets(6, 0, 0, 0));
    VBox.setMargin(offlinePane, new Insets(6, 0, 0, 0));

    // ---- Free trial option (only for machines that are not licensed) ----
    if (SHOW_TRIAL && status.status() == LicenseService.Status.NOT_LICENSED) {
      Button trialButton = new Button("Start 30-Day Free Trial");
      trialButton.setStyle(UiTheme.secondaryButtonStyle());
      trialButton.setMaxWidth(Double.MAX_VALUE);
      trialButton.setPrefHeight(32);
      trialButton.setOnAction(e -> {
        try {
          LicenseService.startTrialIfNotStarted();
          onSuccess.run();
        } catch (Exception ex) {
          // The trial has no error label of its own, so failures reuse the online error label
          // above.
          onlineError.setText("Could not start trial: " + ex.getMessage());
        }
      });
      section.getChildren().add(trialButton);
    }

    return section;
  }
}
