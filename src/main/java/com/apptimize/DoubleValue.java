package com.apptimize;

/**
 * A named value that is a decimal number.
 */
public class DoubleValue extends NamedValue {
    public DoubleValue(String name, Double value, boolean useDefault, RuleSet rules, DeviceInfo deviceInfo) {
        super(name, value, useDefault, rules, deviceInfo);
    }
}
