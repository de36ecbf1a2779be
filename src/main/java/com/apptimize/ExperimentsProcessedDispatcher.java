package com.apptimize;

/**
 * Follows ConfigStore for ExperimentManager: keeps each new variant state, refreshes the observers and tells the
 * app's processed listeners, on the callback executor, that the experiments were processed.
 */
class ExperimentsProcessedDispatcher implements ConfigObserver {
    final ExperimentManager outer;

    ExperimentsProcessedDispatcher(ExperimentManager outer) {
        this.outer = outer;
    }

    @Override
    public void onSnapshot(ConfigSnapshot snapshot) {
        outer.metricsStore.setState(snapshot);
        onStateChanged();
    }

    @Override
    public void onStateChanged() {
        if (outer.shutdown) {
            return;
        }
        outer.scheduleRefresh();
        outer.executor.execute(new ExperimentsProcessedNotifier(this));
    }
}
