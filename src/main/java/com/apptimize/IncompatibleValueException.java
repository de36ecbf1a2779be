package com.apptimize;

/**
 * A value does not fit the property or the view it is given to.
 */
public class IncompatibleValueException extends PropertyException {
    public IncompatibleValueException(String message) {
        super(message);
    }
}
