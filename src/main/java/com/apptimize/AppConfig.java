package com.apptimize;

/**
 * How the library keeps its state on this device.
 */
public class AppConfig {
    private final boolean persistenceEnabled;

    public AppConfig(boolean persistenceEnabled) {
        this.persistenceEnabled = persistenceEnabled;
    }

    /** False when nothing is to be written to the device's storage. */
    public boolean isPersistenceEnabled() {
        return persistenceEnabled;
    }
}
