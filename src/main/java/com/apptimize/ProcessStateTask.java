/*
 * Saves a newly arrived configuration record and processes it, but only while no record of a
 * higher version is already stored. The version check, the save and the processing run in one
 * block under the store's lock.
 */
package com.apptimize;

import java.util.Set;

/**
 * Stores a configuration that has just arrived and processes it for this user, unless a configuration of a
 * higher version was stored in the meantime.
 */
class ProcessStateTask implements Runnable {
    private final ConfigStore store;
    private final int version;
    private final ConfigRecord record;
    private final ExperimentState experiment;
    private final ConfigSnapshot sdkState;
    private final Set<Long> selectedIds;
    private final TargetingContext targetingContext;

    ProcessStateTask(ConfigStore store, int version, ConfigRecord record, ExperimentState experiment, ConfigSnapshot sdkState,
                     Set<Long> selectedIds, TargetingContext targetingContext) {
        this.store = store;
        this.version = version;
        this.record = record;
        this.experiment = experiment;
        this.sdkState = sdkState;
        this.selectedIds = selectedIds;
        this.targetingContext = targetingContext;
    }

    @Override
    public void run() {
        // Another task locking the same store cannot save between the version check and the save
        // below.
        synchronized (store) {
            ConfigRecord current = store.getCurrentRecord();
            // With version 5 stored, a task of version 4 returns without saving. An equal version,
            // or an empty store, goes ahead.
            if (current != null && current.getTarget().getVersion() > version) {
                return;
            }
            // The record is saved first, so processResponseFor sees it as the current one.
            store.activeStore.save(record);
            ConfigStore.processResponseFor(store, experiment, sdkState, record, selectedIds, targetingContext);
        }
    }
}
