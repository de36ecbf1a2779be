package com.apptimize;

/**
 * A reflective call a property value relies on failed.
 */
public class ReflectionException extends PropertyException {
    public ReflectionException(Throwable cause) {
        super(cause);
    }
}
