package com.apptimize;

/**
 * Tells the store's observers that its state changed.
 */
class StateChangeNotifier implements Runnable {
    private final WorkerTask task;

    StateChangeNotifier(WorkerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (ConfigObserver observer : task.configStore.observers) {
            observer.onStateChanged();
        }
    }
}
