package com.apptimize;

/**
 * Records a message in the event log, on the log's executor.
 */
class EnqueueTask implements Runnable {
    private final SyncManager manager;
    private final MessageBuilder<?, ?> request;
    private final DispatchMode mode;

    EnqueueTask(SyncManager manager, MessageBuilder<?, ?> request, DispatchMode mode) {
        this.manager = manager;
        this.request = request;
        this.mode = mode;
    }

    @Override
    public void run() {
        manager.record(request, mode);
    }
}
