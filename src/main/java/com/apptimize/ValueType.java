package com.apptimize;

/**
 * The shape of a {@link Condition}'s value, decided by its operator.
 */
public enum ValueType {
    VALUE, LIST, MAP, SET, CONDITIONS, ATTRIBUTE, UNKNOWN
}
