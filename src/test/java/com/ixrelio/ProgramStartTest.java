/*
 * Drives the desktop program end to end from a background launch thread, with all screen work done
 * on the FX thread through onFx. Each step uses waitFor to poll the open stages until one shows a
 * root of the wanted view class, then uses press to fire a button found by its exact text. The
 * home directory and the service URL properties are replaced before the launch, so the program
 * starts against an empty home. Each step depends on the screen before it, so the steps must run
 * in this order.
 */
package com.ixrelio;

import com.ixrelio.license.LicenseActivationView;
import com.ixrelio.license.TenantRegistrationView;
import com.ixrelio.mode.ModeSelectionView;
import com.ixrelio.security.ui.LoginView;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Runs the program's own start path on a fresh home (needs a display: CI runs it under xvfb-run):
 * the mode picker, the licence screen's trial, the owner registration, then the login screen.
 */
class ProgramStartTest {

    @Test
    void aFreshHomeWalksFromTheModePickerThroughTheTrialAndRegistrationToTheLoginScreen() throws Exception {
        // The new home is made inside the current user.home and then takes its place, so anything
        // the program writes under the home goes into this empty directory.
        Path home = Files.createTempDirectory(Path.of(System.getProperty("user.home")).toAbsolutePath(), "start-");
        System.setProperty("user.home", home.toString());
        // Both service URLs are set before the launch thread starts, so they are already in place
        // when the program begins.
        System.setProperty("ebos.license.url", "http://127.0.0.1:9");
        System.setProperty("ebos.dashboard.url", "http://127.0.0.1:9");
        // Application.launch blocks until the program exits, so it gets its own thread, and that
        // thread is a daemon so it does not keep the JVM alive once the test ends.
        Thread launcher = new Thread(() -> Application.launch(EbosApplication.Desktop.class));
        launcher.setDaemon(true);
        launcher.start();

        press(waitFor(ModeSelectionView.class), "Continue");
        press(waitFor(LicenseActivationView.class), "Start 30-Day Free Trial");
        Parent registration = waitFor(TenantRegistrationView.class);
        // Answers go to the text fields by position, in the order lookupAll returns them; each
        // password is given twice in a row.
        List<String> answers = List.of("Start Test Shop", "Test Owner", "owner@start.test", "0700000000",
                "desktop-pass-1", "desktop-pass-1", "dashboard-pass-2", "dashboard-pass-2");
        onFx(() -> {
            // If the view has fewer than eight text fields, fields.get throws and the failure
            // comes back through onFx.
            List<Node> fields = registration.lookupAll(".text-field").stream().toList();
            for (int i = 0; i < answers.size(); i++) {
                ((TextField) fields.get(i)).setText(answers.get(i));
            }
            return null;
        });
        press(registration, "Create Accounts & Continue");

        // waitFor only returns an instance of the requested class, so the real check is that
        // LoginView appears within the time limit.
        assertThat(waitFor(LoginView.class)).isInstanceOf(LoginView.class);
    }

    private static Parent waitFor(Class<? extends Parent> view) throws Exception {
        // A 180-second deadline, checked every 250 ms, allows about 720 polls.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(180);
        while (System.nanoTime() < end) {
            // Before the FX toolkit is up, onFx returns null, and the loop treats that as the view
            // not being shown yet.
            Parent root = onFx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && w.getScene() != null)
                    .map(w -> w.getScene().getRoot())
                    .filter(view::isInstance)
                    .findFirst().orElse(null));
            if (root != null) {
                return root;
            }
            Thread.sleep(250);
        }
        throw new AssertionError("The program never showed " + view.getSimpleName());
    }

    private static void press(Parent view, String text) throws Exception {
        onFx(() -> {
            // The instanceof filter is needed because the ".button" selector can match nodes that
            // are not Buttons; the first Button whose text matches exactly is fired.
            Button button = (Button) view.lookupAll(".button").stream()
                    .filter(b -> b instanceof Button && text.equals(((Button) b).getText()))
                    .findFirst().orElseThrow(() -> new AssertionError("No button " + text));
            button.fire();
            return null;
        });
    }

    /**
     * Returns null without running the work while the toolkit is down; press is only called on
     * views that waitFor has already found, so by then the toolkit is up.
     */
    private static <T> T onFx(java.util.concurrent.Callable<T> work) throws Exception {
        if (!isToolkitUp()) {
            return null;
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // Waits up to 30 s; anything the work throws comes back wrapped in an ExecutionException.
        return result.get(30, TimeUnit.SECONDS);
    }

    private static boolean isToolkitUp() {
        try {
            // Platform.runLater throws IllegalStateException until the FX toolkit has started, so
            // posting an empty task serves as the check.
            Platform.runLater(() -> { });
            return true;
        } catch (IllegalStateException notYet) {
            return false;
        }
    }
}
