package com.apptimize;

import java.util.concurrent.Callable;

/**
 * Runs library work so that an exception in it is logged and never reaches the app.
 */
public class Config {
    public static int controlFlag;

    /** Runs the task, logging what it throws. */
    public static void run(String tag, Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            Log2.forceError(tag, "", t);
        }
    }

    /** Returns the task's result, or the fallback when it throws. */
    public static <T> T call(String tag, T fallback, Callable<T> task) {
        try {
            return task.call();
        } catch (Throwable t) {
            Log2.forceError(tag, "", t);
            return fallback;
        }
    }
}
