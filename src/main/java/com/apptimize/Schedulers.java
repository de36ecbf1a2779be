package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The library's shared worker threads. They are daemon threads, so they never keep the app's process alive.
 */
final class Schedulers {
    /** Runs the callbacks to the app (run listeners, processed listeners) one after the other. */
    static final ExecutorService callbacks = Executors.newSingleThreadExecutor(daemon("callbacks"));
    /** Runs the library's own background work: uploads and refreshes. */
    static final ExecutorService background = Executors.newSingleThreadExecutor(daemon("background"));
    /** Runs delayed work. */
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(daemon("scheduler"));
    /** Runs blocking work a caller waits for, such as a network check. */
    static final ExecutorService executor = Executors.newCachedThreadPool(daemon("executor"));

    private Schedulers() {
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, Schedulers.class.getSimpleName() + "-" + name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }
}
