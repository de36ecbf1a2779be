package com.apptimize;

import java.util.HashMap;

/**
 * The details of a log event the library reports: its message and the object it is about. The
 * report's keys are among the hidden strings and stay blank, so the entries share one key.
 */
class LogDetails extends HashMap<String, Object> {
    private static final String[] KEYS = {"", ""};

    /**
     * @param recorder the recorder the report goes to
     * @param message the message logged
     * @param object the (sanitized) description of the object logged
     */
    LogDetails(EventRecorder recorder, String message, String object) {
        put(KEYS[0], message);
        put(KEYS[1], object);
    }
}
