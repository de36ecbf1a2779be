package com.apptimize;

/**
 * Runnable that tells its ExperimentManager to notify its observers.
 */
class RefreshTask implements Runnable {
    final ExperimentManager manager;

    RefreshTask(ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.notifyObservers();
    }
}
