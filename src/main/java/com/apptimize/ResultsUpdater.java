/*
 * Runnable that passes a ResultsApplier, built around this updater and so its store and snapshot,
 * to Config.run under the store's tag.
 */
package com.apptimize;

class ResultsUpdater implements Runnable {
    final ConfigStore store;
    final ConfigSnapshot newResultsV3;

    ResultsUpdater(ConfigStore store, ConfigSnapshot newResultsV3) {
        this.store = store;
        this.newResultsV3 = newResultsV3;
    }

    @Override
    public void run() {
        Config.run(ConfigStore.TAG, new ResultsApplier(this));
    }
}
