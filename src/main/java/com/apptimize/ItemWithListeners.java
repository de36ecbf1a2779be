package com.apptimize;

/**
 * A configuration value whose visual changes carry value listeners.
 */
public interface ItemWithListeners {
    /** The group of changes that holds the listeners. */
    ExperimentDetails getListenerGroup();
}
