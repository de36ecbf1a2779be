/*
 * Runnable that, when run, passes a ScheduledCallbackRunner wrapping itself to Config.run under
 * ExperimentManager's log tag.
 */
package com.apptimize;

class ScheduledCallbackTask implements Runnable {
    final ExperimentManager experimentManager;

    ScheduledCallbackTask(ExperimentManager experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run() {
        Config.run(ExperimentManager.logTag, new ScheduledCallbackRunner(this));
    }
}
