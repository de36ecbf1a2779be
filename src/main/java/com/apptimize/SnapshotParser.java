package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the processed state of a stored record whose values are already resolved ({@link ExperimentTarget}).
 */
final class SnapshotParser {
    private SnapshotParser() {
    }

    /** The state of the record, or null when there is none. */
    static ExperimentsState parse(JSONObject json, SdkContext context) {
        if (json == null) {
            return null;
        }
        ConfigRecord appInfo = ConfigRecord.fromJson(json, context);
        Map<String, NamedValue> values = new HashMap<String, NamedValue>();
        Map<String, Long> ids = new HashMap<String, Long>();
        if (appInfo.getTarget() instanceof ExperimentTarget) {
            for (SourceRequest entry : ((ExperimentTarget) appInfo.getTarget()).getEntries()) {
                RecordFactory.collectByKey(entry, values, ids);
            }
        }
        return new ExperimentsState(appInfo, values, new HashMap<String, NamedValue>(), ids, new HashSet<Long>(ids.values()),
                new HashSet<String>(), appInfo.getTarget().getRules());
    }
}
