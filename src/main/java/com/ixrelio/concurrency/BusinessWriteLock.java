/*
 * Funnels mutating business operations through one fair lock, so only one of them runs at a time
 * across threads. run waits up to the configured timeout, runs the supplied work while holding the
 * lock, and releases the lock afterwards whether the work returns or throws. Because the lock is
 * reentrant, work that calls another locked operation on the same thread proceeds instead of
 * deadlocking.
 */
package com.ixrelio.concurrency;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serializes mutating business transactions through a fair reentrant lock.
 *
 * <p>Sales, purchases, returns, inventory updates, and other mutating service work run
 * under one EBOS-specific lock boundary, so business code queues or fails politely
 * before it enters another write.</p>
 */
public final class BusinessWriteLock {

    /**
     * Fair mode hands the lock to the longest-waiting thread, so a steady stream of writes cannot
     * starve an earlier caller; each nested acquire on the same thread adds a hold that its own
     * unlock removes.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    /**
     * A zero or negative value makes tryLock fail at once when another thread holds the lock.
     */
    private final long timeoutMillis;

    public BusinessWriteLock(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Runs one mutating business operation while holding the write lock.
     *
     * <p>The timeout bounds how long a caller waits for the lock. If the lock does not
     * become available in time, an {@link IllegalStateException} asks the user to try
     * again in a moment.</p>
     */
    public <T> T run(Work<T> work) throws Throwable {
        boolean acquired;
        try {
            acquired = lock.tryLock(timeoutMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // tryLock clears the interrupt flag when it throws, so it is set again here to let
            // callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for another transaction to finish.");
        }
        if (!acquired) {
            throw new IllegalStateException(
                    "EBOS is busy finishing another transaction. Please try again in a moment.");
        }
        // The unlock is reached only after a successful acquire and sits in finally, so an
        // exception from the work still releases the lock.
        try {
            return work.run();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Package-private; it is true for nested holds too.
     */
    boolean isHeldByCurrentThread() {
        return lock.isHeldByCurrentThread();
    }

    @FunctionalInterface
    public interface Work<T> {
        /**
         * Throwable is allowed so an AOP invocation's proceed fits directly, and run rethrows
         * whatever the work throws unchanged.
         */
        T run() throws Throwable;
    }
}
