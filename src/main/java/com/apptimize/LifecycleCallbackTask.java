package com.apptimize;

/**
 * Hands a configuration that has just arrived to each lifecycle step in turn ({@link Lifecycle#dispatch}),
 * then runs the task.
 */
class LifecycleCallbackTask implements Runnable {
    private final ListCopy<Lifecycle> callbacks;
    private final Runnable runnable;
    private final Configuration experiment;

    LifecycleCallbackTask(ListCopy<Lifecycle> callbacks, Runnable runnable, Configuration experiment) {
        this.callbacks = callbacks;
        this.runnable = runnable;
        this.experiment = experiment;
    }

    @Override
    public void run() {
        if (callbacks.isEmpty()) {
            runnable.run();
        } else {
            callbacks.first().dispatch(experiment, ConfigStore.createCallbackFor(experiment, callbacks.rest(), runnable));
        }
    }
}
