package com.apptimize;

public class ThreadDispatcher implements Lifecycle {
    public static int activeCount;
    RetentionPolicy scheduler;

    public ThreadDispatcher(RetentionPolicy scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void dispatch(Configuration experimentTarget, Runnable action) {
        if (experimentTarget instanceof ExperimentState) {
            ResultCollector futureTask = ResultCollector.create();
            ((ExperimentState) experimentTarget).accept(new CallbackWrapper(new DispatchCallback(futureTask)));
            this.scheduler.record(futureTask.getResults());
        }
        action.run();
    }

    @Override
    public void runInline(Configuration experimentTarget, Runnable action) {
        action.run();
    }
}
