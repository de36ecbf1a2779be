package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A configuration processed for this user: the record it came from, the values of the variants assigned to
 * the user, the default values, which variant id set each value, the ids of the variants the user is
 * enrolled in, the names of the feature flags that are on, and the groups of visual changes that apply.
 */
public class ExperimentsState {
    private final ConfigRecord appInfo;
    private final Map<String, NamedValue> flagValues;
    private final Map<String, NamedValue> variableValues;
    private final Map<String, Long> ids;
    private final Set<Long> experimentIds;
    private final Set<String> featureFlagNames;
    private final List<ExperimentDetails> details;

    ExperimentsState(ConfigRecord appInfo, Map<String, NamedValue> flagValues, Map<String, NamedValue> variableValues,
                     Map<String, Long> ids, Set<Long> experimentIds, Set<String> featureFlagNames, List<ExperimentDetails> details) {
        this.appInfo = appInfo;
        this.flagValues = Collections.unmodifiableMap(new HashMap<String, NamedValue>(flagValues));
        this.variableValues = Collections.unmodifiableMap(new HashMap<String, NamedValue>(variableValues));
        this.ids = Collections.unmodifiableMap(new HashMap<String, Long>(ids));
        this.experimentIds = Collections.unmodifiableSet(new HashSet<Long>(experimentIds));
        this.featureFlagNames = Collections.unmodifiableSet(new HashSet<String>(featureFlagNames));
        this.details = Collections.unmodifiableList(new ArrayList<ExperimentDetails>(details));
    }

    public ConfigRecord getAppInfo() {
        return appInfo;
    }

    /** The values of the variants assigned to this user, by name. */
    public Map<String, NamedValue> getFlagValues() {
        return flagValues;
    }

    /** The default values of the feature flags that are on, by name. */
    public Map<String, NamedValue> getVariableValues() {
        return variableValues;
    }

    /** The id of the variant that set each value, by the value's name. */
    public Map<String, Long> getIds() {
        return ids;
    }

    /** The ids of the variants this user is enrolled in. */
    public Set<Long> getExperimentIds() {
        return experimentIds;
    }

    public Set<String> getFeatureFlagNames() {
        return featureFlagNames;
    }

    public List<ExperimentDetails> getDetails() {
        return details;
    }
}
