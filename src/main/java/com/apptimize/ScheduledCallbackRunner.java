package com.apptimize;

/**
 * The scheduled upload itself: ExperimentManager uploads its pending events.
 */
class ScheduledCallbackRunner implements Runnable {
    final ScheduledCallbackTask task;

    ScheduledCallbackRunner(ScheduledCallbackTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.experimentManager.uploadData();
    }
}
