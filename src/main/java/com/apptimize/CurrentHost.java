package com.apptimize;

/**
 * The experiment host of the running library, as the editor link reaches it when the editor says it is ready.
 */
final class CurrentHost {
    private CurrentHost() {
    }

    /** Shows the current changes again on the activity in front. */
    static void refresh() {
        ExperimentHost host = Apptimize.experimentHost;
        if (host != null) {
            host.refresh();
        }
    }
}
