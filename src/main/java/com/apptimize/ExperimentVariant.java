package com.apptimize;

/**
 * A code-block test's variant: the name of the method of the app's {@link ApptimizeTest} that runs it.
 */
public class ExperimentVariant extends NamedValue {
    public ExperimentVariant(String name, String methodName, boolean useDefault, RuleSet rules, DeviceInfo deviceInfo) {
        super(name, methodName, useDefault, rules, deviceInfo);
    }

    public String getMethodName() {
        return (String) getValue();
    }
}
