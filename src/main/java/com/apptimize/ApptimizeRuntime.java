/*
 * Holds the objects one library start creates (experiment store, editor client, Android context,
 * app key, two event dispatchers, options, startup properties and SDK context) and routes the
 * app's calls to them, many passing straight to the ExperimentManager. Code-block tests go through
 * runNamedTest or runTest into invokeTest, which finds the variant's method by reflection, enrolls
 * the device and invokes it, falling back to baseline(). Variable reads check the stored record
 * against the variable before enrolling. Static helpers validate and read the startup Properties
 * using key tables and a message table that the static initializer builds through decodeChars and
 * decodeString.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeRuntime {

    private static final String TAG = ApptimizeRuntime.class.getSimpleName();

    public static String label;
    /**
     * The only property names validateProperties accepts; it is wrapped unmodifiable, so the set
     * can't change after class initialization.
     */
    static final Set<String> allowedKeys;
    /**
     * Translation table for getApiEndpoint: lookupMapped requires the preset name found in the
     * properties to be one of its keys and returns the value stored under it.
     */
    static final Map<String, String> presetValues;
    /**
     * The same kind of translation table, used by getEnvironmentName.
     */
    static final Map<String, String> presetKeys;
    /**
     * Log messages and property keys, read by index throughout the class; an entry's role is known
     * only from where it is read, and the array holds 71 entries, 0 to 70.
     */
    private static final String[] strings;

    /**
     * The experiment store that most instance methods forward to and that invokeTest enrolls
     * through.
     */
    private final ExperimentManager store;
    /**
     * May be null: the attribute setters check it before asking it to resend variable names.
     */
    private final EditorClient reporter;
    private final Context context;
    private final String appKey;
    private final EventDispatcher eventQueue;
    private final EventDispatcher sessionQueue;
    private final ApptimizeOptions options;
    private final Properties properties;
    private final SdkContext core;

    static {
        // Every table is filled here during class initialization, before any static helper or
        // instance method of the class can read it.
        strings = new String[71];
        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        strings[2] = decodeString(decodeChars(""));
        strings[3] = decodeString(decodeChars(""));
        strings[4] = decodeString(decodeChars(""));
        strings[5] = decodeString(decodeChars(""));
        strings[6] = decodeString(decodeChars(""));
        strings[7] = decodeString(decodeChars(""));
        strings[8] = decodeString(decodeChars(""));
        strings[9] = decodeString(decodeChars(""));
        strings[10] = decodeString(decodeChars(""));
        strings[11] = decodeString(decodeChars(""));
        strings[12] = decodeString(decodeChars(""));
        strings[13] = decodeString(decodeChars(""));
        strings[14] = decodeString(decodeChars(""));
        strings[15] = decodeString(decodeChars(""));
        strings[16] = decodeString(decodeChars(""));
        strings[17] = decodeString(decodeChars(""));
        strings[18] = decodeString(decodeChars(""));
        strings[19] = decodeString(decodeChars(""));
        strings[20] = decodeString(decodeChars(""));
        strings[21] = decodeString(decodeChars(""));
        strings[22] = decodeString(decodeChars(""));
        strings[23] = decodeString(decodeChars(""));
        strings[24] = decodeString(decodeChars(""));
        strings[25] = decodeString(decodeChars(""));
        strings[26] = decodeString(decodeChars(""));
        strings[27] = decodeString(decodeChars(""));
        strings[28] = decodeString(decodeChars(""));
        strings[29] = decodeString(decodeChars(""));
        strings[30] = decodeString(decodeChars(""));
        strings[31] = decodeString(decodeChars(""));
        strings[32] = decodeString(decodeChars(""));
        strings[33] = decodeString(decodeChars(""));
        strings[34] = decodeString(decodeChars(""));
        strings[35] = decodeString(decodeChars(""));
        strings[36] = decodeString(decodeChars(""));
        strings[37] = decodeString(decodeChars(""));
        strings[38] = decodeString(decodeChars(""));
        strings[39] = decodeString(decodeChars(""));
        strings[40] = decodeString(decodeChars(""));
        strings[41] = decodeString(decodeChars(""));
        strings[42] = decodeString(decodeChars(""));
        strings[43] = decodeString(decodeChars(""));
        strings[44] = decodeString(decodeChars(""));
        strings[45] = decodeString(decodeChars(""));
        strings[46] = decodeString(decodeChars(""));
        strings[47] = decodeString(decodeChars(""));
        strings[48] = decodeString(decodeChars(""));
        strings[49] = decodeString(decodeChars(""));
        strings[50] = decodeString(decodeChars(""));
        strings[51] = decodeString(decodeChars(""));
        strings[52] = decodeString(decodeChars(""));
        strings[53] = decodeString(decodeChars(""));
        strings[54] = decodeString(decodeChars(""));
        strings[55] = decodeString(decodeChars(""));
        strings[56] = decodeString(decodeChars(""));
        strings[57] = decodeString(decodeChars(""));
        strings[58] = decodeString(decodeChars(""));
        strings[59] = decodeString(decodeChars(""));
        strings[60] = decodeString(decodeChars(""));
        strings[61] = decodeString(decodeChars(""));
        strings[62] = decodeString(decodeChars(""));
        strings[63] = decodeString(decodeChars(""));
        strings[64] = decodeString(decodeChars(""));
        strings[65] = decodeString(decodeChars(""));
        strings[66] = decodeString(decodeChars(""));
        strings[67] = decodeString(decodeChars(""));
        strings[68] = decodeString(decodeChars(""));
        strings[69] = decodeString(decodeChars(""));
        strings[70] = decodeString(decodeChars(""));
        label = decodeString(decodeChars(""));

        Set<String> _allowedKeys = new HashSet<>();
        _allowedKeys.add(decodeString(decodeChars("")));
        _allowedKeys.add(decodeString(decodeChars("")));
        _allowedKeys.add(decodeString(decodeChars("")));
        _allowedKeys.add(decodeString(decodeChars("")));
        _allowedKeys.add(decodeString(decodeChars("")));
        _allowedKeys.add(decodeString(decodeChars("")));
        _allowedKeys.add(decodeString(decodeChars("")));
        _allowedKeys.add(decodeString(decodeChars("")));
        _allowedKeys.add(decodeString(decodeChars("")));
        _allowedKeys.add(decodeString(decodeChars("")));
        allowedKeys = Collections.unmodifiableSet(_allowedKeys);

        Map<String, String> _presetValues = new HashMap<>();
        _presetValues.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        _presetValues.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        _presetValues.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        _presetValues.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        presetValues = Collections.unmodifiableMap(_presetValues);

        Map<String, String> _presetKeys = new HashMap<>();
        _presetKeys.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        _presetKeys.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        _presetKeys.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        _presetKeys.put(decodeString(decodeChars("")), decodeString(decodeChars("")));
        presetKeys = Collections.unmodifiableMap(_presetKeys);
    }

    /**
     * Stores the collaborators as given, without null checks or copies; the Properties object
     * stays the caller's own, so later changes to it show through getProperties.
     */
    public ApptimizeRuntime(
        final ExperimentManager store, final EditorClient reporter,
        final SdkContext core, final Context context, final String appKey,
        final EventDispatcher eventQueue, final EventDispatcher sessionQueue,
        final ApptimizeOptions options, final Properties properties) {
        final boolean flag = SdkContext.b;
        this.store = store;
        this.reporter = reporter;
        this.core = core;
        this.context = context;
        this.appKey = appKey;
        this.eventQueue = eventQueue;
        this.sessionQueue = sessionQueue;
        this.options = options;
        this.properties = properties;
        if (flag) {
            Log2.sequence++;
        }
    }

    /**
     * Runs a test's method for a variant and returns the RuntimeException it threw, or null.
     * Without a variant the method named by strings[45] is used; with one, the name the variant
     * gives. Lookup uses Class.getMethod with no parameter types, so only public no-argument
     * methods, inherited ones included, match. A RuntimeException from the method, from baseline()
     * or from the steps around them is returned rather than thrown.
     */
    public static RuntimeException invokeTest(final ApptimizeTest testObj, final ExperimentVariant variant, final String name, final ExperimentManager store) {
        final boolean flag = SdkContext.b;
        String methodName = strings[45];
        try {
            // A null name from the variant makes getMethod throw NullPointerException, which the
            // outer handler logs and returns.
            if (variant != null) methodName = variant.getMethodName();

            Method testMethod;
            try {
                testMethod = testObj.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                testMethod = null;
                // try an alternative method name before falling back to the baseline
                String fixedMethod = null;
                String missingMethod = methodName;
                // Two alternative spellings are tried, each detected by one table entry and
                // rewritten by replacing another.
                if (methodName.contains(strings[38])) {
                    fixedMethod = methodName.replace(strings[29], strings[50]);
                } else if (methodName.contains(strings[32])) {
                    fixedMethod = methodName.replace(strings[28], strings[44]);
                    // Only in this branch does the later warning report the rewritten name instead
                    // of the one first requested.
                    missingMethod = fixedMethod;
                }
                if (fixedMethod != null) {
                    try {
                        testMethod = testObj.getClass().getMethod(fixedMethod);
                        methodName = fixedMethod;
                    } catch (NoSuchMethodException e3) {
                        // ignore
                    }
                }

                // Neither name resolved: baseline() runs and null is returned, so a missing
                // variant method is logged, not reported to the caller; a RuntimeException from
                // baseline() reaches the outer handler and is returned.
                if (testMethod == null) {
                    Log2.forceWarning(TAG, strings[27]+missingMethod+strings[54] +name + strings[42]);
                    methodName = strings[37];
                    testObj.baseline();
                    return null;
                }
            }

            if (variant != null) Log2.logDebug(TAG, strings[51] +name+ strings[34] +methodName+ strings[55]);

            // A method declaring any checked exception is not run and baseline() runs instead; for
            // example a method declaring IOException falls back, while one declaring only
            // IllegalStateException, or nothing, is invoked.
            for (final Class exceptionClass: testMethod.getExceptionTypes()) {
                if (!RuntimeException.class.isAssignableFrom(exceptionClass)) {
                    Log2.forceWarning(TAG, strings[35] +methodName+ strings[31] +name+strings[53]);
                    methodName = strings[47];
                    testObj.baseline();
                    return null;
                }
                if (flag) {
                    break;
                }
            }

            // Enrollment needs both a variant and a store and happens before the invocation, so it
            // stands even if the method then throws; the made-up variant from runTest is enrolled
            // too.
            if (variant != null && store != null) {
                final String feature = Flags.describe(strings[57], null, name);
                store.enrollByName(feature);
            }

            try {
                testMethod.invoke(testObj);
            } catch (IllegalAccessException e1) {
                Log2.logError(TAG, strings[30] +methodName+strings[36] +name+ strings[43], e1);
                methodName = strings[52];
                testObj.baseline();
            } catch (InvocationTargetException e2) {
                // The method's own RuntimeException is unwrapped and returned; any other cause,
                // such as an Error, is only logged, and in neither case does baseline() run.
                if (e2.getCause() instanceof RuntimeException) {
                    Log2.logError(TAG, strings[56] +methodName+strings[39] +name+strings[33], e2);
                    return (RuntimeException)e2.getCause();
                } else {
                    Log2.logError(TAG, strings[41] +methodName+ strings[58] +name+strings[40], e2);
                }
            }
        } catch (RuntimeException e2) {
            Log2.logError(TAG, strings[48] +methodName+ strings[49] +name+strings[46], e2);
            return e2;
        }
        return null;
    }

    /**
     * Looks up the record stored for the named test and hands it to invokeTest. With no record, or
     * one that isn't an ExperimentVariant, variant stays null and invokeTest uses its default
     * method name. If the lookup throws anything, checked exceptions included, baseline() runs
     * directly and invokeTest is skipped; a RuntimeException from baseline() is returned, not
     * thrown.
     */
    public RuntimeException runNamedTest(final String name, final ApptimizeTest refTest) {
        ExperimentVariant variant = null;
        try {
            final String feature = Flags.describe(strings[20], null, name);
            NamedValue record = this.store.getVariant(feature);

            if (record == null) {
                Log2.logInfo(TAG, strings[23] +name+ strings[24]);
            }
            // Only an ExperimentVariant carries a method name; a record of another kind is logged
            // and treated like none.
            if (record instanceof ExperimentVariant) {
                variant = (ExperimentVariant) record;
            } else if (record != null || SdkContext.b) {
                Log2.logDebug(TAG, strings[19] +name + strings[22]);
            }
        } catch (Exception e) {
            Log2.logWarning(TAG, strings[21], e);

            // invoke default implementation if error occurred fetching the test
            try {
                refTest.baseline();
            } catch (RuntimeException e2) {
                return e2;
            }
            return null;
        }
        return invokeTest(refTest, variant, name, this.store);
    }

    public ExperimentManager getStore() {
        return this.store;
    }

    public EditorClient getReporter() {
        return this.reporter;
    }

    public AppConfig getConfig() {
        return this.core.getConfig();
    }

    public void removeUserAttribute(final String name) {
        this.store.removeAttribute(name);
    }

    public void setMetric(final String name, final double value) {
        this.store.setMetric(name, value);
    }

    public void logMetric(final String name, final double value) {
        this.store.logMetric(name, value);
    }

    public void trackEvent(final String eventName, final EventType eventType, final Map<String, Object> properties) {
        // A shallow copy: the store gets a new, never null map it may change freely, while the
        // values are still the caller's objects; a null argument becomes an empty map.
        HashMap<String, Object> propertiesCopy = properties == null ? new HashMap<String, Object>() : new HashMap<String, Object>(properties);
        this.store.trackEvent(eventName, eventType, propertiesCopy);
    }

    /**
     * Returns the stored value when a matching record exists, otherwise the variable's default.
     * Checks run in order: no record, type mismatch, then, when the variable has a key, a record
     * that isn't a KeyedValue or holds another key. Each failed check returns the default without
     * enrolling, and all but the first report VARIABLE_MISMATCH. Example: an Integer variable
     * whose record has type String logs a warning and returns its default.
     */
    @SuppressWarnings("unchecked")
    public <T> T getVariable(final ApptimizeVar<T> var) {
        final boolean flag = SdkContext.b;
        final Object value = VariableUtils.getValue(var);
        // The name is also the key the store looks the record up by and enrolls under.
        final String name = VariableUtils.getName(var);

        final NamedValue record = this.store.getVariant(name);
        if (record == null) {
            Log2.logInfo(TAG, strings[10]+Flags.describe(name)+ strings[5]);
            return (T) value;
        } else if (!record.getType().equals(var.getType())) {
            Log2.forceWarning(TAG, strings[4] + Flags.describe(name)
                + strings[13] + record.getType() + strings[14]);
            this.core.getErrorReporter().report(ErrorType.VARIABLE_MISMATCH);
            return (T) value;
        }

        // Check for key/value
        final String key = VariableUtils.getDetails(var);
        if (key != null) {
            if (!(record instanceof KeyedValue)) {
                Log2.forceWarning(TAG, strings[8] + Flags.describe(name)
                    + strings[7]);
                this.core.getErrorReporter().report(ErrorType.VARIABLE_MISMATCH);
                return (T) value;
            }
            String mappedKey = ((KeyedValue)record).getKey();
            if (!key.equals(mappedKey)) {
                Log2.forceWarning(TAG, strings[11] + Flags.describe(name)
                    + strings[12] + mappedKey + strings[6]);
                this.core.getErrorReporter().report(ErrorType.VARIABLE_MISMATCH);
                return (T) value;
            }
        }

        // The only enrollment point, reached once every check has passed.
        this.store.enrollByName(name);

        final Object finalValue = record.useDefault() && !flag ? value : record.getValue();
        Log2.logDebug(TAG, strings[15]+ Flags.describe(name) + strings[9]+finalValue+ "");
        if (Log2.sequence != 0) {
            SdkContext.b = !flag;
        }
        return (T) finalValue;
    }

    /**
     * Like the other attribute setters below, it updates the store first and then, if an editor
     * client exists, has it resend the variable names.
     */
    public void setUserAttribute(final String name, final Object value) {
        this.store.setAttribute(name, value);
        EditorClient r = this.getReporter();
        if (r != null) r.sendVariableNames();
    }

    public void setAttributeOfType(final AttributeType type, final String name, final Object value) {
        this.store.setAttributeOfType(type, name, value);
        EditorClient r = this.getReporter();
        if (r != null) r.sendVariableNames();
    }

    public void setAttributes(AttributeType type, Map<String, Object> attributes) {
        this.store.applyAttributes(type, attributes);
        EditorClient r = this.getReporter();
        if (r != null) r.sendVariableNames();
    }

    public void clearAttributes(AttributeType type) {
        this.store.applyFilter(type);
        EditorClient r = this.getReporter();
        if (r != null) r.sendVariableNames();
    }

    public Map<String, Object> getAttributes(AttributeType type) {
        return this.store.getAttributesOfType(type);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return this.store.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getParticipationDetails() {
        return this.store.getParticipationDetails();
    }

    public String getDeviceId() {
        return this.store.getUserId();
    }

    public void addRunListener(Apptimize.OnExperimentRunListener listener) {
        this.store.setRunListener(listener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.store.addProcessedListener(listener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener listener) {
        this.store.removeProcessedListener(listener);
    }

    /**
     * Ensure all keys are recognized.
     */
    public static void validateProperties(Properties raw) {
        final boolean flag = SdkContext.b;
        // Properties.propertyNames includes keys from the defaults and throws ClassCastException
        // on a non-String key. Each value is trimmed and written back into raw itself, so later
        // getters read trimmed values. The first key outside allowedKeys, or whose value isn't a
        // String so getProperty returns null, throws InvalidPropertyException naming it; keys
        // handled before it stay trimmed.
        Enumeration<?> names = raw.propertyNames();
        while (names.hasMoreElements()) {
            final String key = (String) names.nextElement();
            final String value = raw.getProperty(key);
            if (value == null || !allowedKeys.contains(key)) throw new InvalidPropertyException(strings[26]+key);
            raw.setProperty(key, value.trim());
            if (flag) {
                break;
            }
        }
    }

    /**
     * If the key at strings[18] is present, the property under strings[17] is returned unmapped,
     * null if that one is absent; otherwise the name under strings[16] goes through presetValues
     * via lookupMapped, which gives null when that is absent too.
     */
    public static String getApiEndpoint(Properties raw) {
        if (raw.containsKey(strings[18])) {
            return raw.getProperty(strings[17]);
        } else {
            return lookupMapped(raw, strings[16], presetValues);
        }
    }

    /**
     * The same pattern with strings[1], strings[3] and strings[2], translated through presetKeys.
     */
    public static String getEnvironmentName(Properties raw) {
        if (raw.containsKey(strings[1])) {
            return raw.getProperty(strings[3]);
        } else {
            return lookupMapped(raw, strings[2], presetKeys);
        }
    }

    /**
     * Presence is tested under strings[66] and the value read under strings[65]; null when the
     * first is absent.
     */
    public static String getOptionalValue(Properties raw) {
        if (raw.containsKey(strings[66])) {
            return raw.getProperty(strings[65]);
        }
        return null;
    }

    /**
     * Returns null when key is absent; otherwise its value must be one of map's keys, matched
     * exactly and case-sensitively, or InvalidPropertyException names both. For example, with a
     * map from "a" to "b", a value "a" gives "b" and "A" throws. Values are trimmed only if
     * validateProperties ran first.
     */
    private static String lookupMapped(Properties raw, String key, Map<String, String> map)
    {
        if (raw.containsKey(key)) {
            final String name = raw.getProperty(key);
            if (!map.containsKey(name)) throw new InvalidPropertyException(strings[68] + key + strings[69] +name);
            return map.get(name);
        }
        return null;
    }

    /**
     * Read only when getEnvironmentName yields a value, so without it the interval is ignored, and
     * an unknown environment name throws before parsing. Values below 3000 ms are raised to 3000
     * with a warning: "500" and "-1" give 3000, "10000" gives 10000. Text that isn't a plain
     * decimal long, including an out-of-range number or one with surrounding spaces, throws
     * InvalidPropertyException.
     */
    public static Long getPollIntervalMs(Properties raw)
    {
        if (getEnvironmentName(raw) == null) return null;
        final String s = raw.getProperty(strings[59]);
        if (s == null) return null;
        try {
            final Long d = Long.parseLong(s);
            if (d == null) return null;
            if (d < 3000) {
                Log2.logWarning(TAG, strings[61]);
                return 3000L;
            }
            return d;
        } catch(NumberFormatException e) {
            throw new InvalidPropertyException(strings[60]);
        }
    }

    /**
     * The same rules as getPollIntervalMs under its own key and messages, including the 3000 ms
     * floor.
     */
    public static Long getSyncIntervalMs(Properties raw)
    {
        if (getEnvironmentName(raw) == null) return null;
        final String s = raw.getProperty(strings[64]);
        if (s == null) return null;
        try {
            final Long d = Long.parseLong(s);
            if (d == null) return null;
            if (d < 3000) {
                Log2.logWarning(TAG, strings[63]);
                return 3000L;
            }
            return d;
        } catch(NumberFormatException e) {
            throw new InvalidPropertyException(strings[62]);
        }
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case and false for any other text; an
     * absent key gives null, keeping unset apart from false.
     */
    public static Boolean getBooleanOption(Properties raw)
    {
        final String debugModeString = raw.getProperty(strings[25]);
        if (debugModeString != null) {
            return Boolean.valueOf(debugModeString);
        }
        return null;
    }

    public static String getAppToken(final Properties raw)
    {
        return raw.getProperty(strings[0]);
    }

    /**
     * Parsed like getBooleanOption, except that an absent key gives false.
     */
    public static boolean isDebugMode(final Properties raw)
    {
        final String debugModeString = raw.getProperty(strings[70]);
        if (debugModeString != null) {
            return Boolean.valueOf(debugModeString);
        }
        return false;
    }

    public static boolean isLoggingEnabled(final Properties raw)
    {
        final String loggingString = raw.getProperty(strings[67]);
        if (loggingString != null) {
            return Boolean.valueOf(loggingString);
        }
        return false;
    }

    /**
     * Flushes the event dispatcher's session, then the session dispatcher's; if the first throws,
     * the second isn't flushed.
     */
    public void flushQueues() {
        this.eventQueue.session.flush();
        this.sessionQueue.session.flush();
    }

    public Context getContext() {
        return this.context;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public ApptimizeOptions getOptions() {
        return this.options;
    }

    public Properties getProperties() {
        return this.properties;
    }

    /**
     * Wraps the event and action names in a new ExperimentVariant so invokeTest takes the variant
     * path: it looks up the method name that variant reports, logs under eventName and enrolls
     * when the store is set.
     */
    public RuntimeException runTest(final ApptimizeTest test, final String eventName, final String actionName) {
        ExperimentVariant fakeVariant = new ExperimentVariant(eventName, actionName, false, null, null);
        return invokeTest(test, fakeVariant,  eventName, this.store);
    }

    // One-character strings get their character flipped; empty and longer strings pass through unchanged.
    private static char[] decodeChars(String s) {
        char[] buf = s.toCharArray();
        int length;
        // The loop body runs once: a length other than 1 returns at once, and a length of 1 fails
        // the loop test and falls through to the flip.
        do {
            length = buf.length;
            if (length != 1) {
                return buf;
            }
        } while (length == 0);
        buf[0] ^= 0x44;
        return buf;
    }

    // XORs every character with a key that cycles over five values.
    private static String decodeString(char[] chars) {
        // Works in place on the array it is given; the result is interned, so equal strings from
        // separate calls are one instance.
        int index = 0;
        while (index < chars.length) {
            int key;
            // index % 5 picks the key, so positions 0, 5, 10 share one, 1, 6, 11 the next, and so
            // on.
            switch (index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 21;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[index] ^= key;
            index++;
        }
        return new String(chars).intern();
    }

}
