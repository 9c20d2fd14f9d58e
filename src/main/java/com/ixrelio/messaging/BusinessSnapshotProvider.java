/*
 * Single-method contract for building the current business snapshot.
 */
package com.ixrelio.messaging;

/**
 * Provides a snapshot of current business state for use in message rendering.
 * Implemented by {@link BusinessSnapshotProviderImpl}.
 */
public interface BusinessSnapshotProvider {
    BusinessSnapshot getTodaySnapshot();
}
