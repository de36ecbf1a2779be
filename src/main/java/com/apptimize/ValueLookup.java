package com.apptimize;

/**
 * Looks up an Object by string key. Results for unknown keys are up to each implementation.
 */
public interface ValueLookup {
    Object get(String key);
}
