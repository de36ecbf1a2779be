package com.apptimize;

public class ThreadDispatcher implements Lifecycle {
    public static int activeCount;
    RetentionPolicy scheduler;

    public ThreadDispatcher(RetentionPolicy scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void dispatch(ExperimentTarget2 experimentTarget, Runnable action) {
        if (experimentTarget instanceof ExperimentState) {
            PendingResult futureTask = PendingResult.create();
            ((ExperimentState) experimentTarget).addCallback(new CallbackWrapper(new DispatchCallback(this, futureTask)));
            this.scheduler.schedule(futureTask.getResult());
        }
        action.run();
    }

    @Override
    public void runInline(ExperimentTarget2 experimentTarget, Runnable action) {
        action.run();
    }
}
