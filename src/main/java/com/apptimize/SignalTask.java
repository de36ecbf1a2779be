package com.apptimize;

/**
 * Run on the event log's executor after the work given to it before: tells the log it is ready.
 */
class SignalTask implements Runnable {
    private final SyncManager manager;

    SignalTask(SyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.signalReady();
    }
}
