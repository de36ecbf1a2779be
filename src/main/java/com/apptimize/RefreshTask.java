package com.apptimize;

class RefreshTask implements Runnable {
    final ExperimentHost host;

    RefreshTask(ExperimentHost experimentHost) {
        this.host = experimentHost;
    }

    @Override
    public void run() {
        this.host.refresh();
    }
}
