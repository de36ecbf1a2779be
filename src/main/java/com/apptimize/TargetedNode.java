package com.apptimize;

import java.util.List;

import org.json.JSONArray;

/**
 * A configuration node with targeting: it applies when all its target conditions match, or when any of
 * its setting (override) conditions does.
 */
public interface TargetedNode {
    List<Condition> getTargetConditions();

    List<Condition> getSettingConditions();

    /** The target conditions that match, for the editor's preview. */
    default JSONArray toJsonPrimary(TargetingContext options) {
        return Condition.toJsonArrayFor(Condition.filterMatching(getTargetConditions(), options), options);
    }

    /** The target conditions that do not match, for the editor's preview. */
    default JSONArray toJsonSecondary(TargetingContext options) {
        return Condition.toJsonArrayFor(Condition.filterNotMatching(getTargetConditions(), options), options);
    }
}
