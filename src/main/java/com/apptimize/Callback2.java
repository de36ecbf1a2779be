package com.apptimize;

/**
 * Tells the store's observers that its state changed.
 */
class Callback2 implements Runnable {
    private final WorkerTask task;

    Callback2(WorkerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (ConfigObserver observer : task.configStore.observers) {
            observer.onStateChanged();
        }
    }
}
