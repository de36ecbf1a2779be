package com.apptimize;

/**
 * An integer property value with the kind it stands for (null for a plain number).
 */
public class TypedValue {
    final Object type;
    private final Integer value;

    public TypedValue(Object type, Integer value) {
        this.type = type;
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
