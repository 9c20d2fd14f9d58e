/*
 * Builds a JavaFX form that lets this installation ask for owner approval and later check whether
 * approval was granted. Both buttons pass their work to run, which disables both buttons, shows a
 * progress message and executes the action on a daemon worker thread. When the action finishes,
 * its returned string or a failure message becomes the status text and the buttons are re-enabled.
 * At construction, the ID of any pending request already saved by the workflow is shown.
 */
package com.ixrelio.license.online;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public final class EnrollmentView extends VBox {
    private final DesktopEnrollmentWorkflow workflow;
    private final TextField installationName = new TextField();
    private final Label requestId = new Label("No pending enrollment"), status = new Label("Cloud sync is not authorized until approval.");
    private final Button request = new Button("Request approval"), check = new Button("Check approval status");

    /**
     * The default constructor points the workflow at OnlineConfig.SERVER_URL.
     */
    public EnrollmentView() { this(new DesktopEnrollmentWorkflow(OnlineConfig.SERVER_URL)); }
    public EnrollmentView(DesktopEnrollmentWorkflow workflow) {
        this.workflow = workflow;
        setSpacing(12); setPadding(new Insets(20));
        installationName.setPromptText("Installation name (e.g. Front counter)");
        requestId.setWrapText(true); status.setWrapText(true);
        getChildren().addAll(new Label("Connect this installation to your business"), new Label("The business owner must approve this device in Dashboard."), installationName, request, check, new Label("Approval request ID:"), requestId, status);
        request.setOnAction(event -> {
            // Trimming first means a name made only of spaces is rejected here, without starting a
            // network call.
            String name = installationName.getText().trim();
            if (name.isBlank()) { status.setText("Enter an installation name (for example, Main Computer)."); return; }
            run("Submitting request...", () -> {
                PendingEnrollmentStorage.Saved saved = workflow.request(name);
                // This lambda runs on the worker thread, so the request ID label is updated
                // through Platform.runLater; the returned string reaches the status label through
                // the succeeded handler instead.
                Platform.runLater(() -> requestId.setText(saved.requestId().toString()));
                return "Request pending. Share the request ID with your business owner.";
            });
        });
        check.setOnAction(event -> run("Checking approval...", () -> {
            String result = workflow.checkAndActivate();
            // Only the exact results "APPROVED" and "PENDING" get their own wording; any other
            // value X is shown as "Enrollment status: X. Cloud sync remains unauthorized."
            return switch (result) {
                case "APPROVED" -> "Approved. Sync credential stored; cloud sync may now be authorized.";
                case "PENDING" -> "Still pending owner approval.";
                default -> "Enrollment status: " + result + ". Cloud sync remains unauthorized.";
            };
        }));
        // A failure to read the pending record is reported in the status label rather than thrown,
        // so the view is still built and the request ID keeps its default text.
        try { workflow.pending().ifPresent(saved -> requestId.setText(saved.requestId().toString())); } catch (Exception ex) { status.setText("Unable to read pending request. Check local storage permissions."); }
    }
    private void run(String message, CheckedAction action) {
        // Both buttons stay disabled until the succeeded or failed handler calls enable, so a
        // second request or check cannot start while one is in flight.
        request.setDisable(true); check.setDisable(true); status.setText(message);
        Task<String> task = new Task<>() { protected String call() throws Exception { return action.execute(); } };
        // Task invokes its succeeded and failed handlers on the JavaFX application thread, so they
        // can change the labels directly.
        task.setOnSucceeded(event -> { status.setText(task.getValue()); enable(); });
        task.setOnFailed(event -> { status.setText(EnrollmentFailureMessage.forException(task.getException())); enable(); });
        // The thread is a daemon, so a slow network call does not keep the JVM running after the
        // application exits.
        Thread thread = new Thread(task, "ebos-enrollment-request"); thread.setDaemon(true); thread.start();
    }
    private void enable() { request.setDisable(false); check.setDisable(false); }
    /**
     * Unlike Runnable or Supplier, this lets actions throw checked exceptions, which Task.call
     * passes on to the failed handler.
     */
    @FunctionalInterface private interface CheckedAction { String execute() throws Exception; }
}
