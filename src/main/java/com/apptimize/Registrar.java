package com.apptimize;

/**
 * Keeps the one event log writer of the process: registering a new one stops the one before,
 * so that two never write the same log.
 */
class Registrar {
    private SyncManager current;

    synchronized void register(SyncManager manager) {
        if (current != null && current != manager) {
            current.stop();
        }
        current = manager;
    }
}
