package com.apptimize;

/**
 * Hands the library's log lines to an app that asked for them.
 */
public class LogForwarder {

    /** Receives each forwarded log line. */
    public interface Listener {
        void onLog(String level, String tag, String message, Throwable throwable);
    }

    private static volatile Listener listener;

    public static void setListener(Listener l) {
        listener = l;
    }

    static void forward(String level, String tag, String message, Throwable throwable) {
        Listener l = listener;
        if (l != null) {
            l.onLog(level, tag, message, throwable);
        }
    }
}
