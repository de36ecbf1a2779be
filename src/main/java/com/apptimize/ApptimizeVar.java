package com.apptimize;

/**
 * A dynamic variable: the app declares it with a name and a default, and reads the value its experiments assign
 * (or a test override, or the default) with {@link #value()}.
 */
public class ApptimizeVar<T> {
    final String name;
    private final Class<T> type;
    private final T defaultValue;
    private ValueProvider provider;

    private ApptimizeVar(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        VariableRegistry.register(this);
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return new ApptimizeVar<>(name, String.class, defaultValue);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<>(name, Integer.class, defaultValue);
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return new ApptimizeVar<>(name, Double.class, defaultValue);
    }

    /** A boolean variable; a feature flag reads as one. */
    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return new ApptimizeVar<>(name, Boolean.class, defaultValue);
    }

    public T value() {
        ValueProvider current;
        synchronized (this) {
            if (provider == null) {
                provider = new ApptimizeVarProvider(defaultValue, this, Apptimize.options);
            }
            current = provider;
        }
        T value = type.cast(current.getValue());
        Apptimize.logVariable(name, value);
        return value;
    }

    String getName() {
        return name;
    }

    /** The class of the variable's values; an assigned value of another class is not taken. */
    Class<T> getType() {
        return type;
    }

    T getDefaultValue() {
        return defaultValue;
    }
}
