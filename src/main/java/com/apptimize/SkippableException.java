package com.apptimize;

/**
 * A property that has no value to export for this view; the export leaves it out quietly.
 */
public class SkippableException extends PropertyException {
    public SkippableException(String message) {
        super(message);
    }
}
