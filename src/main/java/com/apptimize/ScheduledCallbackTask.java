package com.apptimize;

class ScheduledCallbackTask implements Runnable {
    final ExperimentManager2 experimentManager;

    ScheduledCallbackTask(ExperimentManager2 experimentManager) {
        this.experimentManager = experimentManager;
    }

    @Override
    public void run() {
        Config.run(ExperimentManager2.logTag, new ScheduledCallbackRunner(this));
    }
}
