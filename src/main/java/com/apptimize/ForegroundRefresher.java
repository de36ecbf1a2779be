package com.apptimize;

/**
 * Callback that, when invoked, reports an experiments change to its host, passing false.
 */
class ForegroundRefresher implements Callback {
    final ExperimentHost host;

    private ForegroundRefresher(ExperimentHost experimentHost) {
        this.host = experimentHost;
    }

    @Override
    public void invoke() {
        ExperimentHost.onExperimentsChanged(this.host, false);
    }

    /**
     * The extra marker argument is ignored.
     */
    ForegroundRefresher(ExperimentHost experimentHost, ConstructorMarker marker) {
        this(experimentHost);
    }
}
