package com.apptimize;

/**
 * A named value that is a text.
 */
public class StringValue extends NamedValue {
    public StringValue(String name, String value, boolean useDefault, RuleSet rules, DeviceInfo deviceInfo) {
        super(name, value, useDefault, rules, deviceInfo);
    }
}
