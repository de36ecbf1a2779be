/*
 * Collects error reports keyed by ErrorType and forwards them to an ExperimentManager through
 * trackAttributes. Every report, record and log method builds a parameter map and funnels it into
 * storeEvent, which keeps only the first event of each type. Events stored before a listener
 * exists are replayed to it when setListener runs. The pending map and listener field are guarded
 * by the instance lock, while listener calls run outside it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class EventRecorder {
    private ExperimentManager listener;
    /**
     * Holds the first event per ErrorType; nothing in this class removes entries, so it doubles as
     * the duplicate check.
     */
    private Map<ErrorType, Map<String, Object>> pendingEvents = new HashMap<ErrorType, Map<String, Object>>();

    public static boolean enabled;

    public void setListener(ExperimentManager listener) {
        boolean flag = enabled;
        Map<ErrorType, Map<String, Object>> pending;
        synchronized (this) {
            // Don't replace the listener if one has already been set.
            if (this.listener == null) {
                this.listener = listener;
                // Snapshot taken under the lock so the replay below cannot race with storeEvent
                // adding entries.
                pending = new HashMap<>(pendingEvents);
                if (flag) return;
            } else {
                return;
            }
        }
        // Replay runs unlocked so a slow trackAttributes does not block reporters; events stored
        // after the snapshot see the new listener in storeEvent instead.
        for (Map.Entry<ErrorType, Map<String, Object>> e : pending.entrySet()) {
            listener.trackAttributes(e.getKey().getName(), e.getValue());
            if (flag) break;
        }
    }

    public void report(ErrorType name) {
        recordEvent(name);
    }

    public void report(ErrorType name, Map<String, ?> params) {
        storeEvent(name, params);
    }

    public void report(ErrorType name, Exception exc) {
        recordException(name, exc);
    }

    public void recordEvent(ErrorType name) {
        storeEvent(name, new HashMap<String, Object>());
    }

    public void recordException(ErrorType name, Exception exc) {
        storeEvent(name, new ExceptionDetails(this, exc));
    }

    /**
     * Stores the event if none with this name is pending yet and passes it
     * to the listener, if one is set.
     */
    public void storeEvent(ErrorType name, Map<String, ?> params) {
        // Copies params so later caller changes do not alter the stored event; this one copy is
        // both stored and forwarded.
        Map<String, Object> event = new HashMap<>(params);
        ExperimentManager target;
        synchronized (this) {
            // For a repeated type the earlier event wins, and this one is neither stored nor
            // forwarded.
            if (!pendingEvents.containsKey(name)) {
                pendingEvents.put(name, event);
                // Read under the lock; when null, the event just waits in pendingEvents for
                // setListener to replay it.
                target = listener;
                if (enabled) return;
            } else {
                return;
            }
        }
        if (target != null) {
            target.trackAttributes(name.getName(), event);
        }
    }

    public void recordMessage(String message) {
        storeEvent(ErrorType.MESSAGE, new MessageDetails(this, message));
    }

    private static final String[] logStrings = { decode(""), decode("") };
    public void logEvent(String tag, String message, String object) {
        logEventWithFlag(tag, true, message, object);
    }

    public void logQuietEvent(String tag, String message, String object) {
        logEventWithFlag(tag, false, message, object);
    }

    public void logEventWithFlag(String tag, boolean warn, String message, String object) {
        // warn only controls this warning line; the event is stored either way.
        if (warn) Log2.forceWarning(tag, logStrings[0] + message);
        if (DebugFlags.verbose) {
            Log2.forceWarning(tag, logStrings[1] + object);
        }
        // An empty object stays empty instead of going through Checks.sanitize.
        String param = "".equals(object) ? "" : Checks.sanitize(object);
        storeEvent(ErrorType.LOG_EVENT, new LogDetails(this, message, param));
    }

    public String describeSession() {
        // The descriptor is built and recorded, but the returned text comes from ReflectionUtils
        // describing the SessionDescriptor class.
        new SessionDescriptor(this, null).record(null, "");
        return ReflectionUtils.describe(SessionDescriptor.class);
    }

    public static String getTag() {
        return ReflectionUtils.tagFor(SessionDescriptor.class);
    }
    
    public Object newSession() {
        return new SessionDescriptor(this, null);
    }

    // Reverses the XOR applied to the string constants of this class.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            // The key cycles with the index mod 5, so index 5 reuses the key of index 0.
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
