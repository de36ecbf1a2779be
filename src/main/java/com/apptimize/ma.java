package com.apptimize;

/**
 * Thrown when the configurable properties an app passes hold a key or a value the library does not know.
 */
public class ma extends RuntimeException {
    public ma(String message) {
        super(message);
    }
}
