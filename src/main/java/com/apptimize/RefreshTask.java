package com.apptimize;

class RefreshTask implements Runnable {
    final ExperimentManager host;

    RefreshTask(ExperimentManager experimentHost) {
        this.host = experimentHost;
    }

    @Override
    public void run() {
        this.host.notifyObservers();
    }
}
