package com.apptimize;

/**
 * A named value that is a true or false.
 */
public class PrimitiveValue extends NamedValue {
    public PrimitiveValue(String name, Boolean value, boolean useDefault, RuleSet rules, DeviceInfo deviceInfo) {
        super(name, value, useDefault, rules, deviceInfo);
    }
}
