/*
 * Resolves one variable's value at read time, keeping a caller-supplied default for every case
 * where no live value can be produced. getValue holds Apptimize.lock and checks in order: the kill
 * switch, then the override map, then whether a runtime exists, and only then waits for metadata
 * and asks the runtime. Log text comes from a small string table built once in the static
 * initializer.
 */
package com.apptimize;

/**
 * A wrapper for the given ApptimizeVar and an abstraction over fetching its value.
 */
final class ApptimizeVarProvider implements ValueProvider {

    /**
     * Returned by getValue on each fallback path: kill switch, missing override or no runtime.
     */
    final Object defaultValue;

    /**
     * Passed only to waitForMetaData.
     */
    final ApptimizeOptions options;

    final ApptimizeVar variable;

    /**
     * Indexes 0 to 2 are the log messages used by getValue.
     */
    private static final String[] strings;

    static {
        // Decodes the XOR-encoded string table
        final String[] values = new String[3];
        final String[] encoded = { "", "", "" };
        for (int stringIndex = 0; stringIndex < encoded.length; stringIndex++) {
            char[] chars = encoded[stringIndex].toCharArray();
            final int length = chars.length;
            int n = 0;
            while (n < length) {
                final char c = chars[n];
                int key;
                // The key depends on the character's position modulo 5, so the pattern repeats
                // every five characters.
                switch (n % 5) {
                    default: {
                        key = 126;
                        break;
                    }
                    case 3: {
                        key = 5;
                        break;
                    }
                    case 2: {
                        key = 70;
                        break;
                    }
                    case 1: {
                        key = 41;
                        break;
                    }
                    case 0: {
                        key = 75;
                        break;
                    }
                }
                chars[n] = (char) (c ^ key);
                ++n;
            }
            values[stringIndex] = new String(chars).intern();
        }
        strings = values;
    }

    ApptimizeVarProvider(Object defaultValue, ApptimizeVar var, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.variable = var;
        this.options = options;
    }

    @Override
    public Object getValue() {
        // Holding the lock across the whole decision keeps the shared state read consistently.
        synchronized (Apptimize.lock) {
            // A null kill switch skips the check; otherwise a true result from log forces the
            // default.
            if (Apptimize.killSwitch != null && Apptimize.killSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, strings[1])) {
                return defaultValue;
            }
            // Overrides take precedence even when no runtime exists.
            if (Apptimize.useOverrides) {
                if (Apptimize.overrideValues.get(variable) == null) {
                    Log2.logInfo(Apptimize.logTag, strings[2] + variable.name);
                    return defaultValue;
                }
                return Apptimize.overrideValues.get(variable);
            }
            if (Apptimize.runtime == null) {
                Log2.forceWarning(Apptimize.logTag, strings[0]);
                return defaultValue;
            }
            // Waiting first means getVariable sees loaded metadata.
            Apptimize.waitForMetaData(options, RefreshReason.VARIABLE_ACCESS);
            return Apptimize.runtime.getVariable(variable);
        }
    }
}
