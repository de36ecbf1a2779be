package com.apptimize;

/**
 * A value the app reads by name: a dynamic variable's value, a feature flag, or a code-block variant
 * ({@link ExperimentVariant}).
 */
public abstract class NamedValue extends Flags {
    private final String name;
    private final Object value;
    private final boolean useDefault;

    protected NamedValue(String name, Object value, boolean useDefault, RuleSet rules, DeviceInfo deviceInfo) {
        super(rules, deviceInfo);
        this.name = name;
        this.value = value;
        this.useDefault = useDefault;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    /** True when the app's own default is to be used instead of this value. */
    public boolean useDefault() {
        return useDefault;
    }

    /** The type of the value, which a variable's type must equal to read it. */
    public Class<?> getType() {
        return value.getClass();
    }
}
