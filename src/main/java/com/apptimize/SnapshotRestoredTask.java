package com.apptimize;

/**
 * After a stored state was read back, tells the store's observers and runs the completion.
 */
class SnapshotRestoredTask implements Runnable {
    private final ConfigStore store;
    private final Runnable complete;

    SnapshotRestoredTask(ConfigStore store, Runnable complete) {
        this.store = store;
        this.complete = complete;
    }

    @Override
    public void run() {
        try {
            new WorkerTask(store).run();
        } finally {
            complete.run();
        }
    }
}
