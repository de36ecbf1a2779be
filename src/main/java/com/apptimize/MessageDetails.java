package com.apptimize;

import java.util.HashMap;

/**
 * The details of a message the library reports. The report's key is among the hidden strings
 * and stays blank.
 */
class MessageDetails extends HashMap<String, Object> {
    private static final String[] KEYS = {""};

    /**
     * @param recorder the recorder the report goes to
     * @param message the message reported
     */
    MessageDetails(EventRecorder recorder, String message) {
        put(KEYS[0], message);
    }
}
