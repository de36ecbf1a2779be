package com.apptimize;

/**
 * A wrapper for the given ApptimizeVar and an abstraction over fetching its value.
 */
final class ApptimizeVarProvider implements ValueProvider {

    final Object val$defaultValue;

    final ApptimizeOptions val$options;

    final ApptimizeVar val$apptimizeVar;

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
        val$defaultValue = defaultValue;
        val$apptimizeVar = var;
        val$options = options;
    }

    @Override
    public Object getValue() {
        synchronized (Apptimize.lock) {
            if (Apptimize.logger != null && Apptimize.logger.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, strings[1])) {
                return val$defaultValue;
            }
            if (Apptimize.useOverrides) {
                if (Apptimize.overrideValues.get(val$apptimizeVar) == null) {
                    Log2.logInfo(Apptimize.logTag, strings[2] + val$apptimizeVar.name);
                    return val$defaultValue;
                }
                return Apptimize.overrideValues.get(val$apptimizeVar);
            }
            if (Apptimize.variableStore == null) {
                Log2.forceWarning(Apptimize.logTag, strings[0]);
                return val$defaultValue;
            }
            RefreshReason reason = RefreshReason.VARIABLE_ACCESS;
            Apptimize.waitForMetaData(val$options, reason);
            return Apptimize.variableStore.getVariable(val$apptimizeVar);
        }
    }
}
