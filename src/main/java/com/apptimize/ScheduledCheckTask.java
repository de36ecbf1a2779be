package com.apptimize;

/**
 * Checks again, a while after another process saved a store, that this process's copy caught up with the
 * saved checksum; if it has not, the store is told to catch up.
 */
class ScheduledCheckTask implements Runnable {
    private final MessengerClient client;
    private final String storeName;
    private final long epoch;

    /** @param serverEpoch this process's checksum at the first check */
    ScheduledCheckTask(MessengerClient client, String storeName, long epoch, long serverEpoch) {
        this.client = client;
        this.storeName = storeName;
        this.epoch = epoch;
    }

    @Override
    public void run() {
        SyncedStore store = client.dispatcher.getStore(storeName).getHandler();
        synchronized (store) {
            store.refresh();
            if (store.computeChecksum() != epoch) {
                store.trigger();
            }
        }
    }
}
