package com.apptimize;

import java.util.Timer;

/**
 * The library's source of time and timers.
 */
public class Clock {
    public long now() {
        return System.currentTimeMillis();
    }

    /** A new timer whose thread does not keep the app alive. */
    public Timer newTimer() {
        return new Timer(true);
    }

    /** A sender that runs the callback once, a given delay after it is asked to. */
    public DelayedRunner createSender(Runnable callback) {
        return new DelayedRunner(callback);
    }

    /** A poll timer that runs the task periodically, the first run one interval after lastRunMs. */
    public PollTimer schedule(Runnable task, Long lastRunMs) {
        return new PollTimer(this, task, lastRunMs);
    }
}
