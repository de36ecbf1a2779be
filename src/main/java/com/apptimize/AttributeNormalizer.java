package com.apptimize;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Widens the numbers of an attribute map in place, also inside its lists and maps, so that equal
 * values have one type: Integer, Short and Byte become Long, Float becomes Double.
 */
final class AttributeNormalizer {
    private AttributeNormalizer() {
    }

    static void normalize(Map<String, Object> attributes) {
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            entry.setValue(normalizeValue(entry.getValue()));
        }
    }

    @SuppressWarnings("unchecked")
    private static Object normalizeValue(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Float) {
            return ((Number) value).doubleValue();
        } else if (value instanceof List) {
            for (ListIterator<Object> it = ((List<Object>) value).listIterator(); it.hasNext(); ) {
                it.set(normalizeValue(it.next()));
            }
        } else if (value instanceof Map) {
            normalize((Map<String, Object>) value);
        }
        return value;
    }
}
