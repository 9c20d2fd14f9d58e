/*
 * The program's start. A JavaFX Application that takes the single-instance lock, shows the splash,
 * settles the run mode (asking on a fresh install), starts Spring Boot under that mode's profile
 * off the FX thread, then walks the licence gate, the first registration and the login to the main
 * window. On exit it closes the Spring context and frees the lock.
 */
package com.ixrelio;

import com.ixrelio.core.AppPaths;
import com.ixrelio.core.BrandingHelper;
import com.ixrelio.core.HostServicesHolder;
import com.ixrelio.core.MainShell;
import com.ixrelio.core.SingleInstanceGuard;
import com.ixrelio.core.SplashView;
import com.ixrelio.license.LicenseActivationView;
import com.ixrelio.license.LicenseService;
import com.ixrelio.license.TenantRegistrationView;
import com.ixrelio.license.online.TenantRegistrationStorage;
import com.ixrelio.migration.DataMigration;
import com.ixrelio.migration.MigrationState;
import com.ixrelio.mode.ClientSetupView;
import com.ixrelio.mode.EbosMode;
import com.ixrelio.mode.ModeConfig;
import com.ixrelio.mode.ModeSelectionView;
import com.ixrelio.mode.ServerSettings;
import com.ixrelio.mode.ServerSetupView;
import com.ixrelio.remote.client.ClientSession;
import com.ixrelio.remote.client.ClientSettings;
import com.ixrelio.remote.client.RemoteConnection;
import com.ixrelio.security.CryptoUtil;
import com.ixrelio.security.UserService;
import com.ixrelio.security.ui.LoginView;
import com.ixrelio.tls.TlsMaterial;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.EnableScheduling;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * SpringBootApplication makes this class the configuration root, so component scanning covers
 * com.ixrelio and its subpackages; boot passes this class to SpringApplicationBuilder.
 * EnableScheduling switches on scheduled methods in the context.
 */
@SpringBootApplication
@EnableScheduling
public class EbosApplication {

    private static final Logger log = LoggerFactory.getLogger(EbosApplication.class);

    /** The launcher's main class must not be a JavaFX Application itself, so the window lives in {@link Desktop}. */
    public static void main(String[] args) {
        // The JavaFX launcher constructs Desktop and calls its start on the FX application thread;
        // stop runs when the FX platform exits.
        Application.launch(Desktop.class, args);
    }

    public static class Desktop extends Application {

        /**
         * The one path passed to acquire, tryShutdownOther and forceKillOther, so every copy of
         * the program finds the running copy through the same file.
         */
        private final Path lockFile = AppPaths.perProduct().resolve("ebos.lock");
        /**
         * Null until boot returns on the "ebos-start" thread; stop closes it only when set, and
         * licenceGate reads it only because it is queued after the assignment.
         */
        private ConfigurableApplicationContext context;
        private Stage stage;
        /**
         * Built once in start and shown again by startMode, so boot and migration status messages
         * land in the same view.
         */
        private SplashView splash;

        @Override
        public void start(Stage primaryStage) {
            stage = primaryStage;
            HostServicesHolder.set(getHostServices());
            // When the lock cannot be taken, exit is requested before any window appears, and the
            // return keeps the rest of start from running.
            if (!acquireInstanceLock()) {
                Platform.exit();
                return;
            }
            // The handler runs the exit through runLater, so it works whichever thread calls it.
            SingleInstanceGuard.setShutdownHandler(() -> Platform.runLater(Platform::exit));
            splash = new SplashView(BrandingHelper.getBusinessName(), BrandingHelper.getTagline());
            stage.setTitle(BrandingHelper.getBusinessName());
            // The scene is created once with the splash as root; show only swaps that root, so
            // later views keep this 1280x800 window.
            stage.setScene(new Scene(splash, 1280, 800));
            stage.show();
            // A stored mode starts at once; with none stored, the selection view runs and its
            // choice ends in saveMode and then startMode.
            ModeConfig.resolve().ifPresentOrElse(this::startMode, this::chooseMode);
        }

        /** A second start asks the running copy to exit, or stops it, and then takes the lock. */
        private boolean acquireInstanceLock() {
            SingleInstanceGuard.AcquireResult result = SingleInstanceGuard.acquire(lockFile);
            // The short-circuit tries forceKillOther only when the polite shutdown request fails,
            // and the lock is retried only after one of them reports success.
            if (result == SingleInstanceGuard.AcquireResult.ALREADY_RUNNING
                    && (SingleInstanceGuard.tryShutdownOther(lockFile) || SingleInstanceGuard.forceKillOther(lockFile))) {
                result = SingleInstanceGuard.acquire(lockFile);
            }
            // Any result other than ALREADY_RUNNING counts as holding the lock.
            return result != SingleInstanceGuard.AcquireResult.ALREADY_RUNNING;
        }

        private void chooseMode() {
            // SERVER and CLIENT pass through their setup view first, whose back action returns
            // here and whose save action ignores the settings argument and calls saveMode; any
            // other mode is saved at once.
            show(new ModeSelectionView(mode -> {
                switch (mode) {
                    case SERVER -> show(new ServerSetupView(ServerSettings.load(), this::chooseMode, s -> saveMode(mode)));
                    case CLIENT -> show(new ClientSetupView(ClientSettings.load(), this::chooseMode, s -> saveMode(mode)));
                    default -> saveMode(mode);
                }
            }));
        }

        private void saveMode(EbosMode mode) {
            try {
                ModeConfig.save(mode);
            } catch (Exception e) {
                log.warn("Could not save the chosen mode: {}", e.getMessage());
            }
            startMode(mode);
        }

        private void startMode(EbosMode mode) {
            // The mode is activated before boot, which reads it through mode.profileName() and the
            // per-mode branches.
            ModeConfig.activate(mode);
            show(splash);
            splash.setStatus("Starting " + mode.label() + "...");
            // Booting off the FX thread keeps the splash responsive; every UI change from this
            // thread therefore goes through runLater.
            Thread starter = new Thread(() -> {
                try {
                    context = boot(mode);
                    Platform.runLater(this::licenceGate);
                } catch (Exception e) {
                    log.error("Start failed", e);
                    Platform.runLater(() -> {
                        new Alert(Alert.AlertType.ERROR, "The program could not start: " + e.getMessage()).showAndWait();
                        if (mode == EbosMode.CLIENT) {
                            // A Client goes to its connection setup, where approving the Server starts it again.
                            show(new ClientSetupView(ClientSettings.load(), this::chooseMode, s -> startMode(mode)));
                        } else {
                            // Modes other than CLIENT have no recovery screen, so the program
                            // ends, which runs stop.
                            Platform.exit();
                        }
                    });
                }
            }, "ebos-start");
            // A daemon thread does not keep the JVM alive if the window closes while Spring is
            // still starting.
            starter.setDaemon(true);
            starter.start();
        }

        private ConfigurableApplicationContext boot(EbosMode mode) throws Exception {
            Map<String, Object> properties = new HashMap<>();
            if (mode == EbosMode.SERVER) {
                // A Server gets its own settings as Spring properties plus an HTTPS key store that
                // TlsMaterial.ensure keeps under the product's "tls" folder, with CryptoUtil
                // passed in to encrypt and decrypt its material.
                properties.putAll(ServerSettings.load().asSpringProperties());
                TlsMaterial.Loaded tls = TlsMaterial.ensure(AppPaths.perProduct().resolve("tls"),
                        CryptoUtil::encrypt, CryptoUtil::decrypt);
                properties.put("server.ssl.key-store", tls.keystore().toString());
                properties.put("server.ssl.key-store-password", tls.password());
            } else if (mode == EbosMode.CLIENT) {
                RemoteConnection.configure(ClientSettings.load());
                // An unreachable Server or one showing another certificate stops the start with its reason.
                RemoteConnection.get().ping();
                // Session expiry on a Client routes through signOut on the FX thread, back to the
                // login view.
                ClientSession.returnToLoginOnExpiry(() -> Platform.runLater(this::signOut));
            }
            // headless(false) keeps AWT usable for the desktop program; the profile comes from the
            // mode, and the raw command-line arguments are passed on to Spring.
            ConfigurableApplicationContext started = new SpringApplicationBuilder(EbosApplication.class)
                    .headless(false)
                    .profiles(mode.profileName())
                    .properties(properties)
                    .run(getParameters().getRaw().toArray(String[]::new));
            // Migration runs only for a Server, after the context is up; markDone is reached only
            // when runFromDefaultH2 returns without throwing, and its progress goes to the splash.
            if (mode == EbosMode.SERVER && MigrationState.isPending()) {
                DataMigration.Report report = DataMigration.runFromDefaultH2(ServerSettings.load(),
                        status -> Platform.runLater(() -> splash.setStatus(status)));
                MigrationState.markDone(report.summary());
            }
            return started;
        }

        /** Stand-alone and Server need a licence or a trial; a Client gets its status from the Server. */
        private void licenceGate() {
            if (ModeConfig.current() != EbosMode.CLIENT) {
                LicenseService.LicenseStatusResult status = LicenseService.checkStatus();
                // The activation view's done callback re-enters licenceGate, so the gate repeats
                // until isLicensed holds.
                if (!LicenseService.isLicensed()) {
                    show(new LicenseActivationView(status, this::licenceGate));
                    return;
                }
            }
            // Registration appears only on a Stand-alone or Server install whose local
            // registration is incomplete and which has no users yet; its callback continues to the
            // login.
            if (ModeConfig.current() != EbosMode.CLIENT && !TenantRegistrationStorage.isLocalRegistrationComplete()
                    && context.getBean(UserService.class).hasNoUsers()) {
                show(new TenantRegistrationView(this::showLogin));
            } else {
                showLogin();
            }
        }

        private void showLogin() {
            show(new LoginView(this::showMainShell));
        }

        private void showMainShell() {
            // The main shell gets signOut and a licence callback that opens the nag on the FX
            // thread.
            show(new MainShell(stage, this::signOut, status -> Platform.runLater(() -> showLicenceNag(status))));
        }

        private void signOut() {
            // A Client also ends its Server session; other modes just return to the login view.
            if (ModeConfig.current() == EbosMode.CLIENT) {
                ClientSession.signOut();
            }
            showLogin();
        }

        private void showLicenceNag(LicenseService.LicenseStatusResult status) {
            // The nag is window-modal over the main stage and closes through the activation view's
            // done callback instead of re-running the gate.
            Stage nag = new Stage();
            nag.initOwner(stage);
            nag.initModality(Modality.WINDOW_MODAL);
            nag.setTitle("License");
            nag.setScene(new Scene(new LicenseActivationView(status, nag::close)));
            nag.show();
        }

        private void show(Parent view) {
            stage.getScene().setRoot(view);
        }

        @Override
        public void stop() {
            if (context != null) {
                context.close();
            }
            SingleInstanceGuard.release();
            // System.exit ends any threads still running once the context is closed and the lock
            // released.
            System.exit(0);
        }
    }
}
