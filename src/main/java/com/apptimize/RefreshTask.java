package com.apptimize;

class RefreshTask implements Runnable {
    final ExperimentManager2 host;

    RefreshTask(ExperimentManager2 experimentHost) {
        this.host = experimentHost;
    }

    @Override
    public void run() {
        this.host.notifyObservers();
    }
}
