package com.apptimize;

/**
 * Hands a stored configuration to each lifecycle step in turn ({@link Lifecycle#runInline}), then runs the task.
 */
class LifecycleNotifyTask implements Runnable {
    private final ListCopy<Lifecycle> callbacks;
    private final Runnable runnable;
    private final Configuration experiment;

    LifecycleNotifyTask(ListCopy<Lifecycle> callbacks, Runnable runnable, Configuration experiment) {
        this.callbacks = callbacks;
        this.runnable = runnable;
        this.experiment = experiment;
    }

    @Override
    public void run() {
        if (callbacks.isEmpty()) {
            runnable.run();
        } else {
            callbacks.first().runInline(experiment, ConfigStore.createTask(experiment, callbacks.rest(), runnable));
        }
    }
}
