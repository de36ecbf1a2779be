package com.apptimize;

import org.json.JSONObject;

/**
 * Picks the left operand of a {@link Condition} out of the {@link TargetingContext} it is evaluated
 * against. Each kind of selector is written under its own JSON key, holding the selected name.
 */
abstract class Selector {
    private final String key;
    final String name;

    Selector(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /** The selected value, or null when there is none. */
    abstract Object select(TargetingContext options);

    /** True when the selected strings are versions, compared number by number rather than as text. */
    boolean selectsVersions(TargetingContext options) {
        return false;
    }

    /** Called when nothing was selected; selectors keep no state between selects, so nothing is left to drop. */
    void reset() {
    }

    void writeTo(JSONObject json) {
        json.put(key, name);
    }
}
