/*
 * Runs update checks and downloads on one daemon worker thread and combines them into a single
 * check-then-prepare flow. checkForUpdates returns a future that yields a manifest only when a
 * newer release exists, and reuses a check that is still in flight. checkAndPrepareUpdate chains
 * on that future and, depending on the stored update mode, either reports availability or calls
 * downloadUpdate. Two atomic flags show whether a check or a download is running; each is cleared
 * when its task ends or when the executor refuses it. shutdown stops the worker when the container
 * destroys the bean.
 */
package com.ixrelio.update;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.stereotype.Service;

/**
 * Update orchestration entry point.
 */
@Service
public class UpdateService {
    private final UpdateChecker checker;
    private final UpdateDownloader downloader;
    private final UpdatePreferences preferences;
    /**
     * With a single thread, a download submitted while a check is running waits behind it. The
     * daemon flag keeps the worker from holding the JVM open at exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ebos-update-worker");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean checking = new AtomicBoolean(false);
    private final AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Holds the latest check future so concurrent callers can share it; it is written only inside
     * the synchronized checkForUpdates.
     */
    private volatile CompletableFuture<UpdateManifest> activeCheck;

    public UpdateService(UpdateDownloader downloader, UpdatePreferences preferences) {
        this.checker = new UpdateChecker();
        this.downloader = downloader;
        this.preferences = preferences;
    }

    /**
     * Synchronized so that two callers arriving together cannot each start a task: the second one
     * sees the first one's unfinished future and gets it back. Non-release builds complete with
     * null at once, which checkAndPrepareUpdate treats as no update.
     */
    public synchronized CompletableFuture<UpdateManifest> checkForUpdates() {
        if (!AppVersion.isReleaseBuild()) {
            return CompletableFuture.completedFuture(null);
        }
        if (activeCheck != null && !activeCheck.isDone()) {
            return activeCheck;
        }
        checking.set(true);
        try {
            // A null result means the fetched manifest is not newer. IO and interrupt failures are
            // wrapped, so the returned future completes exceptionally with the original cause
            // attached.
            activeCheck = CompletableFuture.supplyAsync(() -> {
                try {
                    UpdateManifest manifest = checker.fetchLatest();
                    return checker.isUpdateAvailable(manifest) ? manifest : null;
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new CompletionException("Update check interrupted", ex);
                } catch (IOException ex) {
                    throw new CompletionException("Unable to check for EBOS updates", ex);
                } finally {
                    checking.set(false);
                }
            }, executor);
            return activeCheck;
        } catch (RejectedExecutionException ex) {
            checking.set(false);
            return CompletableFuture.failedFuture(ex);
        }
    }

    public CompletableFuture<UpdateResult> checkAndPrepareUpdate() {
        // A failed check skips this lambda and fails the returned future. Any mode other than the
        // two reporting modes falls through to a download.
        return checkForUpdates().thenCompose(manifest -> {
            if (manifest == null) {
                return CompletableFuture.completedFuture(UpdateResult.noUpdate());
            }
            UpdateMode mode = preferences.getUpdateMode();
            if (mode == UpdateMode.NOTIFY_ONLY) {
                return CompletableFuture.completedFuture(UpdateResult.available(manifest));
            }
            if (mode == UpdateMode.AUTO_INSTALL_WHEN_SAFE) {
                // Only reports availability here; nothing is downloaded or launched.
                return CompletableFuture.completedFuture(UpdateResult.available(manifest));
            }
            return downloadUpdate(manifest).thenApply(path -> UpdateResult.downloaded(manifest, path));
        });
    }

    public CompletableFuture<Path> downloadUpdate(UpdateManifest manifest) {
        // Allows only one download at a time: a second call while the flag is set fails
        // immediately instead of queueing a duplicate.
        if (!downloading.compareAndSet(false, true)) {
            return CompletableFuture.failedFuture(new IllegalStateException("An update download is already running"));
        }
        try {
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return downloader.download(manifest);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new CompletionException("Update download interrupted", ex);
                } catch (IOException ex) {
                    throw new CompletionException("Unable to download EBOS update", ex);
                } finally {
                    downloading.set(false);
                }
            }, executor);
        } catch (RejectedExecutionException ex) {
            downloading.set(false);
            return CompletableFuture.failedFuture(ex);
        }
    }

    public String getCurrentVersion() { return AppVersion.current(); }
    public boolean isChecking() { return checking.get(); }
    public boolean isDownloading() { return downloading.get(); }
    public UpdateMode getUpdateMode() { return preferences.getUpdateMode(); }

    @PreDestroy
    public void shutdown() { executor.shutdownNow(); }
}
