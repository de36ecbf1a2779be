package com.apptimize;

/**
 * One poll of the configuration, run by ConfigManager's {@link PollTimer}: fetches it with the first candidate
 * key that answers, and once it is known, releases the metadata latch. Only the process that owns the
 * library's state polls.
 */
class PollTask implements Runnable {
    final ConfigManager manager;
    final SdkContext context;

    PollTask(ConfigManager manager, SdkContext context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void run() {
        if (!context.getDispatcher().isServiceProcess()) {
            return;
        }
        if (manager.hasValidKey()) {
            manager.onFinished();
        }
    }
}
