/*
 * Lifecycle implementation that runs actions on the calling thread. For an ExperimentState target,
 * dispatch first walks the state with a callback that fills a ResultCollector, and hands those
 * results to the RetentionPolicy.
 */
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
            ResultCollector results = ResultCollector.create();
            ((ExperimentState) experimentTarget).accept(new CallbackWrapper(new DispatchCallback(results)));
            // Results are recorded before action.run, so the policy receives them even if the
            // action throws.
            this.scheduler.record(results.getResults());
        }
        action.run();
    }

    @Override
    public void runInline(Configuration experimentTarget, Runnable action) {
        action.run();
    }
}
