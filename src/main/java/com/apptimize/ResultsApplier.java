package com.apptimize;

/**
 * Hands the variant assignments of a processed configuration to the store's observers.
 */
class ResultsApplier implements Runnable {
    private final ResultsUpdater updater;

    ResultsApplier(ResultsUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        for (ConfigObserver observer : updater.store.observers) {
            observer.onSnapshot(updater.newResultsV3);
        }
    }
}
