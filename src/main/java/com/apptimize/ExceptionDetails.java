package com.apptimize;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * The details of an exception the library reports: its class, message and stack trace. The
 * report's keys are among the hidden strings and stay blank, so the entries share one key.
 */
class ExceptionDetails extends HashMap<String, Object> {
    private static final String[] KEYS = {"", "", ""};

    /**
     * @param recorder the recorder the report goes to
     * @param exception the exception reported
     */
    ExceptionDetails(EventRecorder recorder, Exception exception) {
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        put(KEYS[0], exception.getClass().getName());
        put(KEYS[1], exception.getMessage());
        put(KEYS[2], trace.toString());
    }
}
