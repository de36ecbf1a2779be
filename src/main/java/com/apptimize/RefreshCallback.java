package com.apptimize;

/**
 * After a full refresh (at start, when forced variants change, when an activity asks for one): a new enrollment
 * session starts, once there is a configuration.
 */
class RefreshCallback implements Runnable {
    final ExperimentManager manager;

    RefreshCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.getCurrentState() != null) {
            manager.syncState(false, manager.clock.now());
        }
    }
}
