package com.apptimize;

import java.util.TimerTask;

/**
 * Runs its callback once after a delay; requests made while one is pending join it.
 */
public class MessageSender {
    private final Clock clock;
    private final Runnable callback;
    private TimerTask pending;

    MessageSender(Clock clock, Runnable callback) {
        this.clock = clock;
        this.callback = callback;
    }

    public synchronized void sendDelayed(long delayMs) {
        if (pending != null) {
            return;
        }
        pending = new TimerTask() {
            @Override
            public void run() {
                synchronized (MessageSender.this) {
                    pending = null;
                }
                callback.run();
            }
        };
        clock.sharedTimer().schedule(pending, Math.max(0, delayMs));
    }
}
