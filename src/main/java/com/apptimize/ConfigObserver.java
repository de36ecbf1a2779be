package com.apptimize;

/**
 * Told by {@link ConfigStore} when a configuration has been processed or its state has changed.
 */
public interface ConfigObserver {
    /** A configuration was processed; the snapshot holds this user's variant assignments. */
    void onSnapshot(ConfigSnapshot snapshot);

    /** The processed state changed without a new snapshot. */
    void onStateChanged();
}
