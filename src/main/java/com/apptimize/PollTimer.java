package com.apptimize;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task again and again on its own timer thread: each run is due one interval after the last one
 * (right away when there was none). Made by {@link Clock#schedule}; nothing runs before {@link #start}.
 */
public class PollTimer {
    private static final String TAG = PollTimer.class.getSimpleName();

    private final Clock clock;
    private final Runnable task;
    private final Timer timer;
    private Long lastRun;
    private long interval;
    private boolean started;
    private TimerTask pending;

    /**
     * @param lastRun when the task last ran (ms since the epoch), or null when it never did
     */
    PollTimer(Clock clock, Runnable task, Long lastRun) {
        this.clock = clock;
        this.task = task;
        this.lastRun = lastRun;
        this.timer = clock.newTimer();
    }

    /** Starts the runs; the first is due an interval after the last run. Does nothing once started. */
    public synchronized void start() {
        if (!started) {
            started = true;
            arm();
        }
    }

    /** Starts the runs, or when started, plans the next one anew from the last run (an overdue run goes now). */
    public synchronized void resume() {
        started = true;
        arm();
    }

    /** Sets the interval; a started timer plans its next run with it. */
    public synchronized void setInterval(long interval) {
        this.interval = interval;
        if (started) {
            arm();
        }
    }

    /** Stops the runs for good: no run is planned again, and the timer's thread ends. */
    public synchronized void stop() {
        started = false;
        timer.cancel();
    }

    /** Makes the next run due now (at the start, when not started yet). */
    public synchronized void fireNow() {
        lastRun = null;
        if (started) {
            arm();
        }
    }

    private void arm() {
        if (pending != null) {
            pending.cancel();
        }
        long delay = lastRun == null ? 0 : Math.max(0, lastRun + interval - clock.now());
        pending = new TimerTask() {
            @Override
            public void run() {
                fire(this);
            }
        };
        timer.schedule(pending, delay);
    }

    private void fire(TimerTask run) {
        synchronized (this) {
            if (pending != run) {
                return;
            }
            pending = null;
            lastRun = clock.now();
        }
        Config.run(TAG, task);
        synchronized (this) {
            // A run asked for while this one ran is already planned.
            if (pending == null && started) {
                arm();
            }
        }
    }
}
