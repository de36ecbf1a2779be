package com.apptimize;

/**
 * Reads a dynamic variable's declaration: its name, type, default value and key.
 */
final class VariableUtils {
    private VariableUtils() {
    }

    static String getName(ApptimizeVar<?> variable) {
        return variable.getName();
    }

    /** The name of the class of the variable's values. */
    static String getType(ApptimizeVar<?> variable) {
        return variable.getType().getSimpleName();
    }

    /** The value declared as the default. */
    static Object getValue(ApptimizeVar<?> variable) {
        return variable.getDefaultValue();
    }

    /** The key of a keyed variable; declared variables carry none. */
    static String getDetails(ApptimizeVar<?> variable) {
        return null;
    }
}
