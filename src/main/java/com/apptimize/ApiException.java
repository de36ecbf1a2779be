package com.apptimize;

/**
 * Thrown when the library is called with arguments it cannot use.
 */
public class ApiException extends RuntimeException {
    public ApiException(String message) {
        super(message);
    }
}
