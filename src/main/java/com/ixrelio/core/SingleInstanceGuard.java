/*
 * Keeps one running copy of the desktop app per lock file and lets a newer copy ask, or force, the
 * older one to exit. acquire takes an exclusive OS lock on the file, writes the current PID into
 * it and opens a loopback control port. A process that gets ALREADY_RUNNING can then call
 * tryShutdownOther, which sends a SHUTDOWN line to that port, or forceKillOther, which kills the
 * PID read from the file; both then poll until the lock is free. The lock, its file and the server
 * socket live in static fields shared by acquire and release, which are synchronized. The handler
 * registered through setShutdownHandler runs on the listener thread when the command arrives.
 */
package com.ixrelio.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Single-instance guard for the desktop app. Uses an exclusive OS file lock plus a loopback TCP
 * socket for inter-instance shutdown commands.
 */
public final class SingleInstanceGuard {

    private static final Logger log = LoggerFactory.getLogger(SingleInstanceGuard.class);

    /**
     * Connect timeout for sendShutdownCommand, passed to Socket.connect as 2000 ms.
     */
    private static final Duration HANDSHAKE_TIMEOUT = Duration.ofSeconds(2);
    /**
     * How long tryShutdownOther and forceKillOther keep polling for the lock. At POLL_INTERVAL_MS
     * of 200, the 10 s wait gives roughly 50 probes and the 5 s wait roughly 25.
     */
    private static final Duration SHUTDOWN_WAIT = Duration.ofSeconds(10);
    private static final Duration FORCE_KILL_WAIT = Duration.ofSeconds(5);
    private static final long POLL_INTERVAL_MS = 200L;

    /**
     * Stays open for as long as fileLock is held, because closing the file's channel releases the
     * lock. Both fields are set by acquire and cleared by release.
     */
    private static RandomAccessFile lockRaf;
    private static FileLock fileLock;
    private static ServerSocket controlSocket;
    /**
     * Volatile because the caller of setShutdownHandler writes it and the listener thread reads
     * it.
     */
    private static volatile Runnable onShutdownRequested;

    private SingleInstanceGuard() {}

    public enum AcquireResult {
        ACQUIRED,
        ALREADY_RUNNING,
        ERROR
    }

    /**
     * tryLock returns null when another process holds the lock; the file is then closed and
     * ALREADY_RUNNING is returned. Any IOException closes whatever was opened, clears the state
     * and yields ERROR. A failure to open the control socket is only logged, so ACQUIRED can come
     * back with no listener running.
     */
    public static synchronized AcquireResult acquire(Path lockFile) {
        try {
            Files.createDirectories(lockFile.getParent());
            lockRaf = new RandomAccessFile(lockFile.toFile(), "rw");
            fileLock = lockRaf.getChannel().tryLock();
            if (fileLock == null) {
                try {
                    lockRaf.close();
                } catch (IOException ignored) {
                }
                lockRaf = null;
                return AcquireResult.ALREADY_RUNNING;
            }
            // Truncating first means a longer PID left by an earlier run cannot leave trailing
            // digits. force(true) then pushes the text and file metadata to disk, so another
            // process calling readPidFromLockFile sees it.
            lockRaf.setLength(0);
            lockRaf.seek(0);
            lockRaf.write(
                    (ProcessHandle.current().pid() + "\n")
                            .getBytes(StandardCharsets.UTF_8));
            lockRaf.getChannel().force(true);
            startControlSocket();
            return AcquireResult.ACQUIRED;
        } catch (IOException e) {
            log.error("Single-instance lock failed: {}", e.getMessage(), e);
            try {
                if (lockRaf != null) lockRaf.close();
            } catch (IOException ignored) {
            }
            lockRaf = null;
            fileLock = null;
            return AcquireResult.ERROR;
        }
    }

    public static boolean tryShutdownOther(Path lockFile) {
        // false here means nothing accepted the connection. true only means the command was sent,
        // so the final result depends on the lock actually being freed.
        if (!sendShutdownCommand()) return false;
        return waitForLockRelease(lockFile, SHUTDOWN_WAIT);
    }

    public static boolean forceKillOther(Path lockFile) {
        // readPidFromLockFile returns -1 for a missing, empty or non-numeric file, and that case
        // means there is nothing to kill.
        long pid = readPidFromLockFile(lockFile);
        if (pid <= 0) return false;
        try {
            // If no process has that PID, nothing is killed, but the lock is still polled. That
            // poll returns true at once when the lock is already free.
            ProcessHandle.of(pid)
                    .ifPresent(
                            ph -> {
                                log.warn("Force-killing previous instance, PID {}", pid);
                                ph.destroyForcibly();
                            });
            return waitForLockRelease(lockFile, FORCE_KILL_WAIT);
        } catch (Exception e) {
            log.error("Force-kill failed: {}", e.getMessage(), e);
            return false;
        }
    }

    public static void setShutdownHandler(Runnable handler) {
        onShutdownRequested = handler;
    }

    /**
     * The control socket is closed first, so the listener's blocked accept fails, sees isClosed
     * and exits. The lock is then released before its file is closed. Each step ignores its own
     * IOException so the later steps still run. controlSocket itself is not set to null.
     */
    public static synchronized void release() {
        try {
            if (controlSocket != null && !controlSocket.isClosed()) controlSocket.close();
        } catch (IOException ignored) {
        }
        try {
            if (fileLock != null) fileLock.release();
        } catch (IOException ignored) {
        }
        try {
            if (lockRaf != null) lockRaf.close();
        } catch (IOException ignored) {
        }
        fileLock = null;
        lockRaf = null;
    }

    private static void startControlSocket() {
        try {
            ServerSocket s = new ServerSocket();
            // Set before bind so a port still in TIME_WAIT from an earlier run can be bound again.
            // The bind requests a backlog of 1 pending connection.
            s.setReuseAddress(true);
            s.bind(
                    new InetSocketAddress(
                            InetAddress.getByName("127.0.0.1"), controlPort()),
                    1);
            controlSocket = s;
        } catch (IOException e) {
            log.warn("Could not start the single-instance control socket: {}", e.getMessage());
            return;
        }

        // Each connection is read for one line, and only the exact text SHUTDOWN acts. With a
        // handler registered, the thread runs it and ends, and the finally block closes the socket
        // so no further commands are accepted. Without a handler, the request is logged and the
        // loop keeps listening. A read error while the socket is open is logged and the loop
        // continues; one caused by release closing the socket ends the thread.
        Thread listener =
                new Thread(
                        () -> {
                            try {
                                while (!controlSocket.isClosed()) {
                                    try (Socket client = controlSocket.accept();
                                            BufferedReader in =
                                                    new BufferedReader(
                                                            new InputStreamReader(
                                                                    client.getInputStream(),
                                                                    StandardCharsets.UTF_8))) {
                                        String line = in.readLine();
                                        if ("SHUTDOWN".equals(line)) {
                                            Runnable handler = onShutdownRequested;
                                            if (handler != null) {
                                                handler.run();
                                                return;
                                            }
                                            log.warn(
                                                    "Shutdown requested before handler was"
                                                            + " registered; ignoring.");
                                        }
                                    } catch (IOException e) {
                                        if (controlSocket.isClosed()) return;
                                        log.debug("Control socket read error: {}", e.getMessage());
                                    }
                                }
                            } finally {
                                try {
                                    controlSocket.close();
                                } catch (IOException ignored) {
                                }
                            }
                        },
                        "single-instance-listener");
        // Daemon, so the listener never keeps the JVM alive on its own.
        listener.setDaemon(true);
        listener.start();
    }

    private static boolean sendShutdownCommand() {
        // Writes the command and returns without waiting for any reply. The socket is closed by
        // try-with-resources right after the flush.
        try (Socket s = new Socket()) {
            s.connect(
                    new InetSocketAddress(
                            InetAddress.getByName("127.0.0.1"), controlPort()),
                    (int) HANDSHAKE_TIMEOUT.toMillis());
            s.getOutputStream().write("SHUTDOWN\n".getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
            return true;
        } catch (IOException e) {
            log.info("Could not contact the running instance: {}", e.getMessage());
            return false;
        }
    }

    private static boolean waitForLockRelease(Path lockFile, Duration timeout) {
        Instant deadline = Instant.now().plus(timeout);
        while (Instant.now().isBefore(deadline)) {
            // Opening with "rw" creates the file if it was deleted, and a new file then locks
            // successfully. The probe lock is released at once, so the caller must still call
            // acquire to own it. An IOException is treated like a held lock and retried after the
            // sleep.
            try (RandomAccessFile probe = new RandomAccessFile(lockFile.toFile(), "rw")) {
                FileLock lock = probe.getChannel().tryLock();
                if (lock != null) {
                    try {
                        lock.release();
                    } catch (IOException ignored) {
                    }
                    return true;
                }
            } catch (IOException ignored) {
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up, reporting the lock as not released.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private static long readPidFromLockFile(Path lockFile) {
        try {
            // trim drops the newline written by acquire. Any failure, including a missing file or
            // non-numeric text, returns -1.
            String content = Files.readString(lockFile, StandardCharsets.UTF_8).trim();
            return Long.parseLong(content);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Gives each OS user name its own port by adding the absolute hashCode mod 1000 to 47891. For
     * example, a hashCode of -1234567 gives 1234567 % 1000 = 567, so the port is 48458. The sender
     * and the listener compute the same value.
     */
    private static int controlPort() {
        String user = System.getProperty("user.name", "default");
        int offset = Math.abs(user.hashCode()) % 1000;
        return 47891 + offset;
    }
}
