package com.apptimize;

/**
 * The library's state shared across its parts; refreshed when the editor says it is ready.
 */
final class GlobalState {
    private GlobalState() {
    }

    /** Shows the current changes again on the activity in front. */
    static void refresh() {
        ExperimentHost host = Apptimize.experimentHost;
        if (host != null) {
            host.refresh();
        }
    }
}
