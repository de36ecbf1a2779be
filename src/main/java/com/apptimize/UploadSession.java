package com.apptimize;

/**
 * The registered manager's uploads of the event log: {@link #flush} runs one on the background thread.
 */
class UploadSession implements Runnable {
    private static final String TAG = UploadSession.class.getSimpleName();

    private final ExperimentManager manager;
    private final Dispatcher dispatcher;

    UploadSession(ExperimentManager manager, Dispatcher dispatcher) {
        this.manager = manager;
        this.dispatcher = dispatcher;
    }

    /** Uploads the pending events now, on the background thread. */
    void flush() {
        dispatcher.post(ThreadType.BACKGROUND, this);
    }

    @Override
    public void run() {
        try {
            manager.uploadData();
        } catch (RuntimeException e) {
            Log2.logError(TAG, "", e);
        }
    }
}
