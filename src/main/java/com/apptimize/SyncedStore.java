package com.apptimize;

/**
 * A store whose state the app's processes keep in step (looked up by name through the
 * {@link Dispatcher}). Holders synchronize on it while they read or write its state.
 */
public interface SyncedStore {
    /** Re-reads the state from storage. */
    void refresh();

    /** A checksum of the state; processes holding the same state hold the same checksum. */
    long computeChecksum();

    /** The state changed in another process: catch up with it. */
    default void trigger() {
        refresh();
    }

    /** Called after this process wrote the state to storage; a store no other process reads needs no notice. */
    default void onSaved() {
    }

    /** Lifecycle notices; a store needing none keeps these. */
    default void onPause() {
    }

    default void onStop() {
    }

    default void onResume() {
    }
}
