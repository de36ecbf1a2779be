package com.apptimize;

import java.util.Map;

/**
 * Supplies attributes from outside the library (e.g. the app) for targeting. Implementations
 * give {@link #getAttributes()}; lookups go through it, so they may throw what it throws.
 */
public abstract class AttributeProvider {
    /** The attributes by name; may throw. */
    public abstract Map<String, Object> getAttributes();

    /** Whether the provider has an attribute of that name (possibly null-valued). */
    public boolean contains(String key) {
        Map<String, Object> attributes = getAttributes();
        return attributes != null && attributes.containsKey(key);
    }

    /** The attribute's value, or null. */
    public Object lookup(String key) {
        Map<String, Object> attributes = getAttributes();
        return attributes == null ? null : attributes.get(key);
    }
}
