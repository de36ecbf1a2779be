/*
 * Turns the library's trace points into debug log lines under one tag; every helper appends its
 * argument's string form to the event text and goes through log.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONObject;

/**
 * The library's trace of what it does (editor link, messages, experiments, views), as local debug log lines.
 */
final class Events {
    private static final String TAG = Events.class.getSimpleName();

    private Events() {
    }

    static void log(String event) {
        Log2.logDebugLocal(TAG, event);
    }

    /**
     * The id is appended with no separator, so "experiment " with 42 gives "experiment 42".
     */
    static void logWithId(String event, long id) {
        log(event + id);
    }

    static void record(String event) {
        log(event);
    }

    /**
     * String concatenation appends "null" when data is null, and the object's JSON text otherwise.
     */
    static void record(String event, JSONObject data) {
        log(event + data);
    }

    static void logMessage(String event, JSONObject message) {
        log(event + message);
    }

    static void trace(String event, View view) {
        log(event + view);
    }

    static void traceValue(String event, Object value) {
        log(event + value);
    }

    static void connectionOpened() {
        log("editor link opened");
    }

    static void connectionClosed() {
        log("editor link closed");
    }
}
