/*
 * Runs a Task on a daemon thread that starts once the dialog is shown, mirroring the task's
 * message and progress in a label and a bar. Each terminal state of the task calls finish(), which
 * stores the task's value as the dialog result and closes the dialog. Until then, user close
 * requests are swallowed.
 */
package com.ixrelio.messaging.ui;

import com.ixrelio.core.UiTheme;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;

/**
 * Modal "working..." popup that runs a JavaFX {@link Task} on a background
 * thread, showing the task's message and progress together with a Cancel
 * button. Cancelling lets the current item finish before the task stops.
 */
public class BulkSendProgressDialog<R> extends Dialog<R> {

    private final Task<R> task;
    /**
     * Written in finish(), which runs from the task's state handlers, and read by the
     * close-request handler.
     */
    private volatile boolean finished = false;

    public BulkSendProgressDialog(String title, Task<R> task) {
        this.task = task;
        setTitle(title);
        initModality(Modality.APPLICATION_MODAL);

        Label statusLabel = new Label("Preparing...");
        statusLabel.setWrapText(true);
        statusLabel.textProperty().bind(task.messageProperty());

        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(340);
        progressBar.progressProperty().bind(task.progressProperty());

        Button cancelButton = new Button("Cancel");
        cancelButton.setStyle(UiTheme.secondaryButtonStyle());
        cancelButton.setOnAction(e -> {
            cancelButton.setDisable(true);
            // The label is unbound first; otherwise the task's next updateMessage would replace
            // the cancelling notice. cancel() only flags the task, which stops at its next check.
            statusLabel.textProperty().unbind();
            statusLabel.setText("Cancelling - finishing the current message, then stopping...");
            task.cancel();
        });

        VBox content = new VBox(14, statusLabel, progressBar, cancelButton);
        content.setPadding(new Insets(20));
        content.setPrefWidth(380);
        getDialogPane().setContent(content);
        // No dialog buttons; the dialog closes itself once the task is done.
        getDialogPane().getButtonTypes().clear();

        setOnCloseRequest(event -> {
            if (!finished) {
                event.consume(); // keep open until the task is done
            }
        });

        task.setOnSucceeded(e -> finish());
        task.setOnCancelled(e -> finish());
        task.setOnFailed(e -> finish());

        // Starting the thread in setOnShown means the task cannot finish and call close() before
        // the dialog is showing. Daemon status keeps the thread from holding the JVM open.
        Thread thread = new Thread(task, "bulk-send");
        thread.setDaemon(true);
        setOnShown(e -> thread.start());
    }

    private void finish() {
        finished = true;
        // After a failure or a cancel getValue() is null, so the caller sees an empty result and
        // reads the cause through getTask(). A dialog with neither a result nor a cancel button
        // refuses close(), so the cancel button type is added for that close, and the result
        // converter keeps it from becoming the result.
        setResult(task.getValue());
        if (getResult() == null) {
            setResultConverter(button -> null);
            getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
        }
        close();
    }

    /** The task run by this dialog. */
    public Task<R> getTask() {
        return task;
    }
}
