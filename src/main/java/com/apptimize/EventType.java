package com.apptimize;

import java.util.Locale;

/**
 * The kinds of events the app and the library track.
 */
public enum EventType {
    METRIC,
    TARGETED,
    TARGETED_SECONDARY,
    UNCOUNTED,
    UNCOUNTED_SECONDARY;

    /** The key the event type is sent under. */
    public String getKey() {
        return name().toLowerCase(Locale.US);
    }

    /** The prefix of the metric that counts events of this type. */
    public String getV3Prefix() {
        return getKey() + "_";
    }
}
