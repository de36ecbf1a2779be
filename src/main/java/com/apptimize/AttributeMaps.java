package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the snapshots that describe a view to selectors.
 */
final class AttributeMaps {
    private static final String[] keys = {""/** class */};

    private AttributeMaps() {
    }

    /** A snapshot holding the view's class name and {@code value} under {@code key}. */
    static AttributeMap create(Class<?> viewClass, String key, Integer value) {
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(keys[0], viewClass.getName());
        attributes.put(key, value);
        return new AttributeMap(attributes);
    }
}
