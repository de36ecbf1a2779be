package com.apptimize;

/**
 * Thrown when the configurable properties an app passes hold a key or a value the library does not know.
 */
public class InvalidPropertyException extends RuntimeException {
    public InvalidPropertyException(String message) {
        super(message);
    }
}
