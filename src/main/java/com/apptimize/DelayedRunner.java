/*
 * Coalesces run requests: runAfter schedules the callback once on the shared scheduler, and any
 * call made while that run is still pending returns at once, so a burst of requests gives one run.
 */
package com.apptimize;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs its callback once after a delay; requests made while one is pending join it.
 */
public class DelayedRunner {
    private final Runnable callback;
    private ScheduledFuture<?> pending;

    DelayedRunner(Runnable callback) {
        this.callback = callback;
    }

    public synchronized void runAfter(long delayMs) {
        if (pending != null) {
            return;
        }
        // A negative delay is clamped to zero, so the callback then runs as soon as the scheduler
        // gets to it.
        pending = Schedulers.scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // Clearing pending before running the callback lets a request made during the
                // callback schedule a fresh run.
                synchronized (DelayedRunner.this) {
                    pending = null;
                }
                callback.run();
            }
        }, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }
}
