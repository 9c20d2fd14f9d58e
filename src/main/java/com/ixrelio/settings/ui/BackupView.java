/*
 * Builds an administration screen around BackupService and SystemSettingsService, reading the
 * backup list from the service each time it needs it instead of keeping its own copy. The
 * constructor lays out four stacked sections inside a scroll pane, then calls refresh,
 * loadSchedule and updateStatus to fill the table, the schedule controls and the status card.
 * After each backup or delete, the table and the status labels are reloaded from the service.
 * Long-running backup and restore calls run on a plain background thread, and every result is
 * posted back to the JavaFX thread with Platform.runLater. While such a call runs, the whole view
 * is disabled so no second action can start.
 */
package com.ixrelio.settings.ui;

import com.ixrelio.core.FileOpener;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.core.UiTheme;
import com.ixrelio.settings.BackupFrequency;
import com.ixrelio.settings.BackupService;
import com.ixrelio.settings.SystemSettings;
import com.ixrelio.settings.SystemSettingsService;

import java.io.File;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.util.Duration;
import javafx.util.StringConverter;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Admin view that provides:
 * <ul>
 *   <li>Backup status card — last backup time, count of files, total size</li>
 *   <li>Manual backup — runs on a background thread to avoid blocking the UI</li>
 *   <li>Automatic scheduled backups — a chosen frequency and time of day</li>
 *   <li>Restore from a file, with a safety backup taken of the current
 *       database first</li>
 *   <li>Backup history table with per-row Restore and Delete actions</li>
 * </ul>
 */
public class BackupView extends BorderPane {

    /**
     * Renders as day, abbreviated month name, four-digit year and 24-hour time; the history table
     * and the status card both use it, so the two always show the same format.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm");

    /**
     * Both services are looked up in the Spring context at construction time, so the context must
     * be ready before this view is created.
     */
    private final BackupService backupService = SpringContextHolder.getBean(BackupService.class);
    private final SystemSettingsService systemSettingsService = SpringContextHolder.getBean(SystemSettingsService.class);

    private final Label lastBackupLabel = new Label();
    private final Label backupCountLabel = new Label();
    private final Label totalSizeLabel = new Label();
    private final Label backupStatusBadge = new Label();
    private final ProgressIndicator backupProgress = new ProgressIndicator();
    private final VBox statusCard = new VBox();
    private final Label statusLabel = new Label();
    private final Label errorLabel = new Label();
    private final TableView<BackupService.BackupFile> tableView = new TableView<>();
    private final Label tableStatusLabel = new Label();

    /**
     * NONE is treated as "no schedule": it disables the hour and minute boxes and saves a null
     * time.
     */
    private final ComboBox<BackupFrequency> frequencyBox = new ComboBox<>();
    private final ComboBox<Integer> hourBox = new ComboBox<>();
    private final ComboBox<Integer> minuteBox = new ComboBox<>();
    private final Label scheduleStatusLabel = new Label();
    private final Label scheduleErrorLabel = new Label();

    public BackupView() {
        setPadding(new Insets(24));
        setStyle("-fx-background-color: #F4F6F9;");

        VBox mainContent = new VBox(20);
        mainContent.setPadding(new Insets(0));
        // The build methods run before refresh, loadSchedule and updateStatus because they
        // configure the shared label, table and combo box fields that those later calls write
        // into.
        mainContent.getChildren().addAll(buildHeader(), buildStatusCard(), buildScheduleCard(), buildTableSection());

        ScrollPane scrollPane = new ScrollPane(mainContent);
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background: #F4F6F9; -fx-background-color: #F4F6F9;");
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        setCenter(scrollPane);

        // Order matters: loadSchedule overwrites the 02:00 default that buildScheduleCard placed
        // in the time boxes, and updateStatus then fills the status card from the same list the
        // table shows.
        refresh();
        loadSchedule();
        updateStatus();
    }

    // ── Header ─────────────────────────────────────────────────────────

    private VBox buildHeader() {
        Label title = new Label("Backup & Restore");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22));
        title.setTextFill(Color.web("#1E2B3C"));

        Label subtitle = new Label("Protect your data with manual and automatic backups");
        subtitle.setFont(Font.font("Segoe UI", 13));
        subtitle.setTextFill(Color.web("#6B7688"));

        HBox buttonBar = new HBox(12);
        buttonBar.setAlignment(Pos.CENTER_LEFT);
        buttonBar.setPadding(new Insets(10, 0, 0, 0));

        Button backupNowButton = new Button("Backup Now", new FontIcon(Feather.DOWNLOAD));
        backupNowButton.setStyle(UiTheme.primaryButtonStyle());
        backupNowButton.setFont(Font.font("Segoe UI", FontWeight.BOLD, 13));
        backupNowButton.setOnAction(e -> doBackup());

        Button restoreFromFileButton = new Button("Restore from File...", new FontIcon(Feather.UPLOAD));
        restoreFromFileButton.setStyle(UiTheme.secondaryButtonStyle());
        restoreFromFileButton.setOnAction(e -> restoreFromFile());

        Button openFolderButton = new Button("Open Backups Folder", new FontIcon(Feather.FOLDER));
        openFolderButton.setStyle(UiTheme.secondaryButtonStyle());
        // The folder is resolved from the service on each click, so the button always opens the
        // current backups directory.
        openFolderButton.setOnAction(e -> FileOpener.open(backupService.getBackupsDir().toFile()));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Shows the absolute path once, when the header is built; it is not updated later.
        Label locationLabel = new Label("📁 " + backupService.getBackupsDir().toAbsolutePath());
        locationLabel.setFont(Font.font("Segoe UI", 11));
        locationLabel.setTextFill(Color.web("#6B7688"));

        buttonBar.getChildren().addAll(backupNowButton, restoreFromFileButton, openFolderButton, spacer, locationLabel);

        statusLabel.setStyle("-fx-text-fill: #27AE60; -fx-font-size: 13px;");
        statusLabel.setWrapText(true);

        errorLabel.setStyle("-fx-text-fill: #EB5757; -fx-font-size: 13px;");
        errorLabel.setWrapText(true);

        return new VBox(6, title, subtitle, buttonBar, statusLabel, errorLabel);
    }

    // ── Status Card ───────────────────────────────────────────────────

    private VBox buildStatusCard() {
        Label cardTitle = new Label("Backup Status");
        cardTitle.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));
        cardTitle.setTextFill(Color.web("#1E2B3C"));

        backupStatusBadge.setFont(Font.font("Segoe UI", FontWeight.BOLD, 12));
        backupStatusBadge.setPadding(new Insets(4, 12, 4, 12));
        // Neutral grey until updateStatus runs and picks an amber or green colour from the backup
        // list.
        backupStatusBadge.setStyle("-fx-background-radius: 12px; -fx-background-color: #95A5A6; -fx-text-fill: white;");

        GridPane statsGrid = new GridPane();
        statsGrid.setHgap(30);
        statsGrid.setVgap(8);
        statsGrid.setPadding(new Insets(10, 0, 0, 0));

        lastBackupLabel.setFont(Font.font("Segoe UI", 13));
        lastBackupLabel.setTextFill(Color.web("#1E2B3C"));
        backupCountLabel.setFont(Font.font("Segoe UI", 13));
        backupCountLabel.setTextFill(Color.web("#1E2B3C"));
        totalSizeLabel.setFont(Font.font("Segoe UI", 13));
        totalSizeLabel.setTextFill(Color.web("#1E2B3C"));

        statsGrid.addRow(0,
                newLabel("Last Backup:", "#6B7688"), lastBackupLabel,
                newLabel("Total Backups:", "#6B7688"), backupCountLabel,
                newLabel("Total Size:", "#6B7688"), totalSizeLabel);

        backupProgress.setPrefSize(24, 24);
        backupProgress.setVisible(false);
        // A progress value of -1 makes the indicator spin indefinitely, since the backup and
        // restore calls report no progress; doBackup and performRestore only toggle its
        // visibility.
        backupProgress.setProgress(-1);

        HBox statusRow = new HBox(12, backupStatusBadge, backupProgress);
        statusRow.setAlignment(Pos.CENTER_LEFT);

        // statusCard is a field, so the same node is returned and any later change to it shows on
        // screen.
        statusCard.getChildren().addAll(cardTitle, statusRow, statsGrid);
        statusCard.setPadding(new Insets(16));
        statusCard.setStyle(UiTheme.cardStyle());

        return statusCard;
    }

    private Label newLabel(String text, String color) {
        Label l = new Label(text);
        l.setFont(Font.font("Segoe UI", 12));
        l.setTextFill(Color.web(color));
        return l;
    }

    // ── Automatic Backup Schedule ──────────────────────────────────────

    private VBox buildScheduleCard() {
        Label title = new Label("⏰ Automatic Backups");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));
        title.setTextFill(Color.web("#1E2B3C"));

        Label subtitle = new Label("Runs a backup automatically at the chosen time while the application is running.");
        subtitle.setFont(Font.font("Segoe UI", 11));
        subtitle.setTextFill(Color.web("#6B7688"));
        subtitle.setWrapText(true);

        frequencyBox.setItems(FXCollections.observableArrayList(BackupFrequency.values()));
        frequencyBox.setValue(BackupFrequency.NONE);
        frequencyBox.setPrefWidth(200);
        // Any change of frequency enables or disables the time controls; loadSchedule also calls
        // the same method directly, because setting a value equal to the current one does not fire
        // this listener.
        frequencyBox.valueProperty().addListener((obs, old, val) -> updateTimeControlsEnabled());

        // Hours 0 to 23, matching the range LocalTime.of accepts in saveSchedule.
        hourBox.setItems(FXCollections.observableArrayList(IntStream.range(0, 24).boxed().toList()));
        hourBox.setConverter(new StringConverter<>() {
            @Override public String toString(Integer h) { return h == null ? "" : String.format("%02d", h); }
            // fromString is never needed because these combo boxes are not made editable; only
            // toString is used, to show values zero-padded, for example 7 as "07".
            @Override public Integer fromString(String s) { return null; }
        });
        // Default of 02:00 stays in place only when the stored settings have no backup time.
        hourBox.setValue(2);
        hourBox.setPrefWidth(80);

        // Only quarter hours can be picked, which is why loadSchedule snaps stored minutes with
        // nearestQuarterHour.
        minuteBox.setItems(FXCollections.observableArrayList(0, 15, 30, 45));
        minuteBox.setConverter(new StringConverter<>() {
            @Override public String toString(Integer m) { return m == null ? "" : String.format("%02d", m); }
            @Override public Integer fromString(String s) { return null; }
        });
        minuteBox.setValue(0);
        minuteBox.setPrefWidth(80);

        Label colon = new Label(":");
        colon.setFont(Font.font("Segoe UI", FontWeight.BOLD, 13));
        HBox timeRow = new HBox(4, hourBox, colon, minuteBox);
        timeRow.setAlignment(Pos.CENTER_LEFT);

        Button saveButton = new Button("Save Schedule", new FontIcon(Feather.CLOCK));
        saveButton.setStyle(UiTheme.primaryButtonStyle());
        saveButton.setOnAction(e -> saveSchedule());

        GridPane grid = new GridPane();
        grid.setHgap(16);
        grid.setVgap(10);
        grid.addRow(0, mutedLabel("Frequency"), frequencyBox);
        grid.addRow(1, mutedLabel("Time of day"), timeRow);

        scheduleStatusLabel.setStyle("-fx-text-fill: #27AE60; -fx-font-size: 12px;");
        scheduleStatusLabel.setWrapText(true);

        scheduleErrorLabel.setStyle("-fx-text-fill: #EB5757; -fx-font-size: 12px;");
        scheduleErrorLabel.setWrapText(true);

        VBox card = new VBox(10, title, subtitle, grid, saveButton, scheduleStatusLabel, scheduleErrorLabel);
        card.setPadding(new Insets(16));
        card.setStyle(UiTheme.cardStyle());

        return card;
    }

    private Label mutedLabel(String text) {
        Label l = new Label(text);
        l.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        return l;
    }

    private void updateTimeControlsEnabled() {
        // A null frequency is treated the same as NONE, so the time boxes are disabled in both
        // cases.
        boolean enabled = frequencyBox.getValue() != null && frequencyBox.getValue() != BackupFrequency.NONE;
        hourBox.setDisable(!enabled);
        minuteBox.setDisable(!enabled);
    }

    // ── Table ──────────────────────────────────────────────────────────

    private VBox buildTableSection() {
        Label title = new Label("📋 Backup History");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));
        title.setTextFill(Color.web("#1E2B3C"));

        tableStatusLabel.setFont(Font.font("Segoe UI", 12));
        tableStatusLabel.setTextFill(Color.web("#6B7688"));

        buildTable();

        VBox tableWrapper = new VBox(8, title, tableStatusLabel, tableView);
        VBox.setVgrow(tableView, Priority.ALWAYS);
        return tableWrapper;
    }

    private void buildTable() {
        TableColumn<BackupService.BackupFile, String> nameCol = new TableColumn<>("File Name");
        // Each cell value wraps a fresh, unbound property, so the cells change only when the
        // table's items are replaced by refresh.
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().file().getName()));
        nameCol.setPrefWidth(280);

        TableColumn<BackupService.BackupFile, String> dateCol = new TableColumn<>("Created");
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().createdAt().format(DATE_FORMAT)));
        dateCol.setComparator(Comparator.comparing(s -> LocalDateTime.parse(s, DATE_FORMAT)));
        dateCol.setPrefWidth(180);

        TableColumn<BackupService.BackupFile, String> ageCol = new TableColumn<>("Age");
        // Age is computed when the cell value is requested, so it reflects the clock at that
        // moment and does not tick on its own while the view stays open.
        ageCol.setCellValueFactory(c -> new SimpleStringProperty(formatTimeAgo(c.getValue().createdAt())));
        ageCol.setPrefWidth(100);

        TableColumn<BackupService.BackupFile, String> sizeCol = new TableColumn<>("Size");
        sizeCol.setCellValueFactory(c -> new SimpleStringProperty(formatSize(c.getValue().sizeBytes())));
        sizeCol.setPrefWidth(100);

        // The column type is Void because the cell holds only buttons; the backup it acts on comes
        // from the row, not from a cell value.
        TableColumn<BackupService.BackupFile, Void> actionsCol = new TableColumn<>("Actions");
        actionsCol.setCellFactory(column -> new TableCell<>() {
            private final Button restoreButton = new Button("Restore", new FontIcon(Feather.REFRESH_CW));
            private final Button deleteButton = new Button("", new FontIcon(Feather.TRASH_2));
            private final HBox box = new HBox(8, restoreButton, deleteButton);

            {
                restoreButton.setStyle(UiTheme.secondaryButtonStyle());
                restoreButton.setFont(Font.font("Segoe UI", 11));
                deleteButton.setStyle("-fx-background-color: transparent; -fx-cursor: hand;");
                deleteButton.setFont(Font.font("Segoe UI", 11));

                // The row's item is read when the button is clicked, not captured when the cell is
                // created, because JavaFX reuses cells across rows as the table scrolls and
                // reloads.
                restoreButton.setOnAction(e -> confirmRestore(getTableRow().getItem()));
                deleteButton.setOnAction(e -> confirmDelete(getTableRow().getItem()));
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty filler rows and rows without an item get no buttons, so no action can be
                // fired with a null backup.
                setGraphic(empty || getTableRow().getItem() == null ? null : box);
                setAlignment(Pos.CENTER_LEFT);
            }
        });
        actionsCol.setPrefWidth(150);

        tableView.getColumns().addAll(List.of(nameCol, dateCol, ageCol, sizeCol, actionsCol));
        // Constrained resizing spreads the table width across the columns, so the preferred widths
        // act as proportions and no horizontal scrollbar appears.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPlaceholder(new Label("No backups yet - click \"Backup Now\" to create one."));
        tableView.setPrefHeight(300);
        tableView.setRowFactory(tv -> new TableRow<>() {
            @Override
            protected void updateItem(BackupService.BackupFile item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setStyle("");
                } else {
                    // The most recent backup is listed first — highlight it
                    List<BackupService.BackupFile> backups = backupService.listBackups();
                    // Rows are matched to the newest backup by file name against a freshly fetched
                    // list, so the highlight follows the first entry of listBackups even after a
                    // delete or a new backup.
                    if (!backups.isEmpty() && item.file().getName().equals(backups.get(0).file().getName())) {
                        setStyle("-fx-background-color: #27AE6022;");
                    } else {
                        setStyle("");
                    }
                }
            }
        });
    }

    // ── Formatting helpers ────────────────────────────────────────────

    private String formatTimeAgo(LocalDateTime time) {
        // Whole minutes are counted, truncated toward zero: 90 minutes gives "1h ago", and 1500
        // minutes gives 25 hours and so "1d ago". A timestamp in the future gives a negative count
        // and shows "Just now".
        long minutes = ChronoUnit.MINUTES.between(time, LocalDateTime.now());
        if (minutes < 1) return "Just now";
        if (minutes < 60) return minutes + "m ago";
        long hours = minutes / 60;
        if (hours < 24) return hours + "h ago";
        return (hours / 24) + "d ago";
    }

    private String formatSize(long bytes) {
        // Uses binary units: 1536 bytes gives "1.5 KB" and 5242880 bytes gives "5.0 MB". Anything
        // from 1 MB upward stays in MB, and the decimal separator follows the default locale.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    // ── Status / schedule loading ─────────────────────────────────────

    private void updateStatus() {
        // The first entry of this list is treated as the newest backup both here and in the row
        // highlight.
        List<BackupService.BackupFile> backups = backupService.listBackups();
        backupCountLabel.setText(String.valueOf(backups.size()));

        // The total is the sum of the sizes the service reports for every listed file; an empty
        // list sums to 0 and shows "0 B".
        long totalBytes = backups.stream().mapToLong(BackupService.BackupFile::sizeBytes).sum();
        totalSizeLabel.setText(formatSize(totalBytes));

        if (backups.isEmpty()) {
            lastBackupLabel.setText("Never");
            backupStatusBadge.setText("⚠️ No Backups");
            backupStatusBadge.setStyle("-fx-background-radius: 12px; -fx-background-color: #E2A03F; -fx-text-fill: white;");
        } else {
            BackupService.BackupFile latest = backups.get(0);
            lastBackupLabel.setText(latest.createdAt().format(DATE_FORMAT) + " (" + formatTimeAgo(latest.createdAt()) + ")");

            // DAYS.between counts only whole days, so a backup exactly 7 days old, or up to a few
            // hours short of 8, still gets the green badge; the amber warning starts only once 8
            // full days have passed.
            long daysSince = ChronoUnit.DAYS.between(latest.createdAt(), LocalDateTime.now());
            if (daysSince > 7) {
                backupStatusBadge.setText("⚠️ Backup is " + daysSince + " days old");
                backupStatusBadge.setStyle("-fx-background-radius: 12px; -fx-background-color: #E2A03F; -fx-text-fill: white;");
            } else {
                // The plural "s" is added only for two or more backups; one backup reads "1 backup
                // available".
                backupStatusBadge.setText("✅ " + backups.size() + " backup" + (backups.size() > 1 ? "s" : "") + " available");
                backupStatusBadge.setStyle("-fx-background-radius: 12px; -fx-background-color: #27AE60; -fx-text-fill: white;");
            }
        }

        // Unlike the badge, this label also pluralises zero, as "0 backup files".
        tableStatusLabel.setText(backups.size() + " backup file" + (backups.size() != 1 ? "s" : ""));
    }

    private void loadSchedule() {
        SystemSettings settings = systemSettingsService.getSettings();
        // A missing frequency in the settings is shown as NONE, which then disables the time boxes
        // through updateTimeControlsEnabled.
        frequencyBox.setValue(settings.getBackupFrequency() != null ? settings.getBackupFrequency() : BackupFrequency.NONE);
        if (settings.getBackupTime() != null) {
            hourBox.setValue(settings.getBackupTime().getHour());
            // A stored minute that is not a quarter hour would not match any item in minuteBox, so
            // it is snapped first.
            minuteBox.setValue(nearestQuarterHour(settings.getBackupTime().getMinute()));
        }
        updateTimeControlsEnabled();
        describeCurrentSchedule(settings);
    }

    /** The time-of-day dropdown only offers 15-minute increments - snap any
     *  existing odd value to the nearest one. */
    private int nearestQuarterHour(int minute) {
        // Rounds half up on the quarter-hour scale: 7 gives 0, 8 gives 15, 23 gives 30. Anything
        // from 53 upward rounds to 60, which is not a valid item, so it becomes 45 and the hour is
        // never changed.
        int rounded = Math.round(minute / 15f) * 15;
        return rounded == 60 ? 45 : rounded;
    }

    private void describeCurrentSchedule(SystemSettings settings) {
        // When isBackupScheduled returns true, the settings must also hold a non-null backup time,
        // because the text below reads its hour and minute without checking.
        if (settings.isBackupScheduled()) {
            scheduleStatusLabel.setText("✅ Currently scheduled: " + settings.getBackupFrequency()
                    + " at " + String.format("%02d:%02d", settings.getBackupTime().getHour(), settings.getBackupTime().getMinute()));
            scheduleStatusLabel.setStyle("-fx-text-fill: #27AE60; -fx-font-size: 12px;");
        } else {
            scheduleStatusLabel.setText("No automatic backup is currently scheduled.");
            scheduleStatusLabel.setStyle("-fx-text-fill: #6B7688; -fx-font-size: 12px;");
        }
    }

    private void saveSchedule() {
        scheduleErrorLabel.setText("");

        BackupFrequency frequency = frequencyBox.getValue();
        // With no schedule, the time is sent as null instead of whatever the hidden, disabled
        // boxes still hold.
        LocalTime time = (frequency == null || frequency == BackupFrequency.NONE)
                ? null
                : LocalTime.of(hourBox.getValue(), minuteBox.getValue());

        try {
            // Saving happens before applying, and the returned settings are applied rather than
            // the UI values, so the running schedule matches what was stored.
            SystemSettings saved = systemSettingsService.saveBackupSchedule(frequency, time);
            backupService.applySchedule(saved.getBackupFrequency(), saved.getBackupTime());
            describeCurrentSchedule(saved);
            // This sets the green style after every successful save, overriding the grey that
            // describeCurrentSchedule chose for an unscheduled result.
            scheduleStatusLabel.setStyle("-fx-text-fill: #27AE60; -fx-font-size: 12px;");
        } catch (Exception e) {
            // The exception message from either the save or the apply call is shown as it is; the
            // earlier status text stays visible.
            scheduleErrorLabel.setText("❌ " + e.getMessage());
            scheduleErrorLabel.setStyle("-fx-text-fill: #EB5757; -fx-font-size: 12px;");
        }
    }

    // ── Backup / restore actions ──────────────────────────────────────

    private void doBackup() {
        errorLabel.setText("");
        statusLabel.setText("");
        backupProgress.setVisible(true);
        // Disabling the whole view blocks every button and table action until the background
        // thread reports back, so a second backup or restore cannot start in the meantime.
        setDisable(true);

        new Thread(() -> {
            try {
                File file = backupService.createBackup();
                // Labels and the table must only be touched on the JavaFX thread, so all results
                // are posted back with Platform.runLater.
                Platform.runLater(() -> {
                    statusLabel.setText("✅ Backup saved: " + file.getName());
                    statusLabel.setStyle("-fx-text-fill: #27AE60; -fx-font-size: 13px;");
                    // refresh and updateStatus both call listBackups again, so the new file
                    // appears in the table, the highlight and the counts.
                    refresh();
                    updateStatus();
                    backupProgress.setVisible(false);
                    setDisable(false);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    errorLabel.setText("❌ " + e.getMessage());
                    errorLabel.setStyle("-fx-text-fill: #EB5757; -fx-font-size: 13px;");
                    backupProgress.setVisible(false);
                    setDisable(false);
                });
            }
        }).start();

        // Clear the status message after a few seconds
        PauseTransition pause = new PauseTransition(Duration.seconds(5));
        // Clears both labels five seconds after the backup was started, counted from the click
        // rather than from completion.
        pause.setOnFinished(e -> { statusLabel.setText(""); errorLabel.setText(""); });
        pause.play();
    }

    private void confirmRestore(BackupService.BackupFile backup) {
        // Guards against a click reaching a row with no item.
        if (backup == null) return;
        String label = backup.file().getName() + " (created " + backup.createdAt().format(DATE_FORMAT) + ")";
        confirmAndRestore(backup.file(), label);
    }

    private void restoreFromFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Select Backup File to Restore");
        // Only files ending in .sql are offered in the chooser.
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("H2 SQL Backup", "*.sql"));

        // The dialog gets no owner window when the view is not yet attached to a scene.
        File file = chooser.showOpenDialog(getScene() != null ? getScene().getWindow() : null);
        // Null means the user cancelled the chooser, so nothing happens.
        if (file == null) return;

        confirmAndRestore(file, file.getName());
    }

    private void confirmAndRestore(File file, String label) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "This will overwrite all current data with the contents of \"" + label + "\".\n\n"
                        + "A safety backup of the current database will be taken automatically first.\n\n"
                        + "You must restart the application after the restore completes.\n\n"
                        + "Continue?", ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Confirm Restore");
        confirm.setHeaderText("⚠️ Restore Database");
        // showAndWait blocks until the dialog closes; only an explicit YES starts the restore.
        confirm.showAndWait().ifPresent(button -> {
            if (button == ButtonType.YES) {
                performRestore(file);
            }
        });
    }

    private void performRestore(File file) {
        errorLabel.setText("");
        statusLabel.setText("");
        backupProgress.setVisible(true);
        setDisable(true);

        new Thread(() -> {
            try {
                // Only the restore call runs off the JavaFX thread; the confirmation dialog has
                // already closed by this point.
                backupService.restoreBackup(file);
                Platform.runLater(() -> {
                    // The table and the status card are not reloaded after a restore; the message
                    // instead tells the user to restart the application.
                    statusLabel.setText("✅ Restore complete. Please restart the application now.");
                    statusLabel.setStyle("-fx-text-fill: #27AE60; -fx-font-size: 13px;");
                    backupProgress.setVisible(false);
                    setDisable(false);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    errorLabel.setText("❌ " + e.getMessage());
                    errorLabel.setStyle("-fx-text-fill: #EB5757; -fx-font-size: 13px;");
                    backupProgress.setVisible(false);
                    setDisable(false);
                });
            }
        }).start();
    }

    private void confirmDelete(BackupService.BackupFile backup) {
        if (backup == null) return;

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                "Delete backup \"" + backup.file().getName() + "\"? This cannot be undone.",
                ButtonType.YES, ButtonType.NO);
        confirm.setTitle("Confirm Delete");
        confirm.showAndWait().ifPresent(button -> {
            if (button == ButtonType.YES) {
                // Unlike backup and restore, deletion runs directly on the JavaFX thread, and the
                // table and status card are reloaded right after it returns.
                backupService.deleteBackup(backup.file());
                refresh();
                updateStatus();
            }
        });
    }

    private void refresh() {
        List<BackupService.BackupFile> backups = backupService.listBackups();
        // The table's items are replaced with a new observable list each time, so rows always
        // match the service's current list.
        tableView.setItems(FXCollections.observableArrayList(backups));
    }
}
