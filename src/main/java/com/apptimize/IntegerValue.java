package com.apptimize;

/**
 * A named value that is a whole number.
 */
public class IntegerValue extends NamedValue {
    public IntegerValue(String name, Integer value, boolean useDefault, RuleSet rules, DeviceInfo deviceInfo) {
        super(name, value, useDefault, rules, deviceInfo);
    }
}
