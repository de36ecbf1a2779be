package com.apptimize;

/**
 * A view property could not be read, converted or set.
 */
public class PropertyException extends RuntimeException {
    public PropertyException() {
    }

    public PropertyException(String message) {
        super(message);
    }

    public PropertyException(Throwable cause) {
        super(cause);
    }
}
