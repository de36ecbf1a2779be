package com.apptimize;

/**
 * Tells the app's run listener, on the callback executor, that an experiment ran.
 */
class ExperimentRunTask implements Runnable {
    final ExperimentManager manager;
    final Experiment experiment;
    final boolean firstParticipation;

    ExperimentRunTask(ExperimentManager manager, Experiment experiment, boolean firstParticipation) {
        this.manager = manager;
        this.experiment = experiment;
        this.firstParticipation = firstParticipation;
    }

    @Override
    public void run() {
        manager.notifyExperimentRun(experiment, firstParticipation);
    }
}
