package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * The attributes targeting and the uploads see, kept apart by who set them (the user, the
 * library, an attribute provider), and the clock conversion of the event log's timestamps.
 */
class AttributeFilter {
    private final Map<Object, Map<String, Object>> attributes = new HashMap<>();

    /**
     * Merges attributes into those of a type; a null value removes the attribute.
     * @return true when any attribute of the type changed
     */
    synchronized boolean apply(AttributeType type, Map<String, Object> values) {
        Map<String, Object> current = attributes.get(type);
        if (current == null) {
            current = new HashMap<>();
            attributes.put(type, current);
        }
        boolean changed = false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object old = entry.getValue() == null ? current.remove(entry.getKey())
                    : current.put(entry.getKey(), entry.getValue());
            changed |= !Objects.equals(old, entry.getValue());
        }
        return changed;
    }

    /** Drops all attributes of a type. */
    synchronized void reset(AttributeType type) {
        attributes.remove(type);
    }

    synchronized Map<String, Object> getAttributesOfType(AttributeType type) {
        return getAttributesFor(type);
    }

    /** The attributes kept under a key (an {@link AttributeType} is one). */
    synchronized Map<String, Object> getAttributesFor(Object key) {
        Map<String, Object> values = attributes.get(key);
        return values == null ? new HashMap<String, Object>() : new HashMap<>(values);
    }

    /** The attributes the library set about itself. */
    synchronized Map<String, Object> getSdkAttributes() {
        return getAttributesFor(AttributeType.SDK);
    }

    /** The app's attributes: a provider's, overridden by those the app set. */
    synchronized Map<String, Object> getAttributes() {
        Map<String, Object> merged = getAttributesFor(AttributeType.PROVIDER);
        merged.putAll(getAttributesFor(AttributeType.USER));
        return merged;
    }

    /** All attributes that go with uploaded events: the library's, then the app's over them. */
    synchronized Map<String, Object> getEventAttributes() {
        Map<String, Object> merged = getSdkAttributes();
        merged.putAll(getAttributes());
        return merged;
    }

    /** The event log's timestamp of a clock reading: whole seconds since the epoch. */
    long timestamp(long millis) {
        return TimeUnit.MILLISECONDS.toSeconds(millis);
    }
}
