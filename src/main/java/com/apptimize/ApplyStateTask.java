/*
 * Wraps one call to ConfigStore.applyStateFor as a Runnable, using arguments captured in the
 * constructor, and then runs the completion callback. The fields are set once and passed through
 * unchanged.
 */
package com.apptimize;

import java.util.Set;

/**
 * Applies the stored configuration of experiments, then runs the completion.
 */
class ApplyStateTask implements Runnable {
    private final ConfigStore store;
    private final Configuration basisContext;
    private final ConfigSnapshot sdkState;
    private final ConfigRecord config;
    private final Set<Long> selectedIds;
    private final TargetingContext targetingContext;
    private final Runnable complete;

    ApplyStateTask(ConfigStore store, Configuration basisContext, ConfigSnapshot sdkState, ConfigRecord config,
                   Set<Long> selectedIds, TargetingContext targetingContext, Runnable complete) {
        this.store = store;
        this.basisContext = basisContext;
        this.sdkState = sdkState;
        this.config = config;
        this.selectedIds = selectedIds;
        this.targetingContext = targetingContext;
        this.complete = complete;
    }

    @Override
    public void run() {
        try {
            ConfigStore.applyStateFor(store, basisContext, sdkState, config, selectedIds, targetingContext);
        } finally {
            complete.run();
        }
    }
}
