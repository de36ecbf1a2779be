package com.apptimize;

/**
 * Runs when ConfigStore has recomputed the experiments for a refresh: ExperimentManager takes the result, then the
 * refresh's own callback runs.
 */
class RefreshCompletion implements Runnable {
    final ExperimentManager manager;
    final boolean localMetricsAttrsOverriddenByApp;
    final long now;
    final Runnable callback;

    RefreshCompletion(ExperimentManager manager, boolean localMetricsAttrsOverriddenByApp, long now, Runnable callback) {
        this.manager = manager;
        this.localMetricsAttrsOverriddenByApp = localMetricsAttrsOverriddenByApp;
        this.now = now;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.handleRefreshed(localMetricsAttrsOverriddenByApp, now);
        callback.run();
    }
}
