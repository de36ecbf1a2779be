package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Selects the attributes of every tracked event of one name from the event history, for
 * MATCHES_ANY. A history entry maps an event name to that event's attributes.
 */
class EventSelector extends Selector {
    EventSelector(String name) {
        super("", name);
    }

    @Override
    @SuppressWarnings("unchecked")
    Object select(TargetingContext options) {
        if (options.getHistory() == null) {
            return null;
        }
        List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> entry : options.getHistory()) {
            Object attributes = entry.get(name);
            if (attributes instanceof Map) {
                events.add((Map<String, Object>) attributes);
            }
        }
        return events;
    }
}
