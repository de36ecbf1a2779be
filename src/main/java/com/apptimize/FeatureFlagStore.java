package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Which feature flags are on for this user: a flag is on when its definition's targeting matches.
 */
public class FeatureFlagStore {
    private Map<String, Boolean> flags = new HashMap<String, Boolean>();

    public synchronized void update(List<FlagDefinition> definitions, TargetingContext targeting) {
        Map<String, Boolean> updated = new HashMap<String, Boolean>();
        for (FlagDefinition definition : definitions) {
            updated.put(definition.getName(), TargetingFilter.isTargeted(definition, targeting));
        }
        flags = updated;
    }

    public synchronized Map<String, Boolean> getFlags() {
        return new HashMap<String, Boolean>(flags);
    }
}
