package com.apptimize;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One reading pass over a {@link Store}: every read sees the values as they were when it opened.
 */
public class StorageReader {
    private Map<String, ?> values;

    StorageReader(SharedPreferences preferences) {
        values = new HashMap<String, Object>(preferences.getAll());
    }

    /** The string stored under the key, or null. */
    public String read(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    /** Marks the pass as read through; reads keep nothing to commit. */
    public void finish() {
    }

    /** Ends the pass. */
    public void close() {
        values = Collections.emptyMap();
    }
}
