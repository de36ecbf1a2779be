package com.apptimize;

/**
 * After a refresh the app's attributes caused: a new enrollment session starts, sent as set by the app.
 */
class AttributesRefreshCallback implements Runnable {
    final ExperimentManager2 manager;

    AttributesRefreshCallback(ExperimentManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.syncState(true, manager.clock.now());
    }
}
