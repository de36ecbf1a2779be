package com.apptimize;

/**
 * After a refresh the app's attributes caused: a new enrollment session starts, sent as set by the app.
 */
class AttributesRefreshCallback implements Runnable {
    final ExperimentManager manager;

    AttributesRefreshCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.syncState(true, manager.clock.now());
    }
}
