/*
 * Captures an event's state, names and count flag at construction, so that whatever thread runs
 * this Runnable later makes the manager's submitEvent call with exactly those arguments.
 */
package com.apptimize;

/**
 * Hands a received configuration to ExperimentManager on its callback executor.
 */
class SubmitEventTask implements Runnable {
    final ExperimentManager manager;
    final ExperimentState state;
    final String eventName;
    final String pageName;
    final boolean isCount;

    SubmitEventTask(ExperimentManager manager, ExperimentState state, String eventName, String pageName, boolean isCount) {
        this.manager = manager;
        this.state = state;
        this.eventName = eventName;
        this.pageName = pageName;
        this.isCount = isCount;
    }

    @Override
    public void run() {
        manager.submitEvent(state, eventName, pageName, isCount);
    }
}
