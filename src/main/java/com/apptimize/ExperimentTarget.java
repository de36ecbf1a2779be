/*
 * Parses a type-3 configuration whose entries array is required, turning each element into a
 * SourceRequest, and writes the entries back after the base header. getRules rebuilds values from
 * every entry's source and key and lets each value add its groups of visual changes to one shared
 * list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A configuration of values already resolved for this user (type 3): each entry names a value and the typed
 * source it is built from.
 */
public class ExperimentTarget extends Configuration {
    private static final String ENTRIES = "entries";

    private final List<SourceRequest> entries = new ArrayList<SourceRequest>();

    private ExperimentTarget(JSONObject json) {
        super(json);
        // getJSONArray throws when entries is missing or not an array, so unlike the lists of
        // ExperimentState this key is mandatory.
        JSONArray array = json.getJSONArray(ENTRIES);
        for (int i = 0; i < array.length(); i++) {
            entries.add(SourceRequest.fromJson(array.getJSONObject(i)));
        }
    }

    /**
     * The context is ignored; parsing needs only the JSON.
     */
    public static ExperimentTarget fromJson(JSONObject json, SdkContext context) {
        return new ExperimentTarget(json);
    }

    @Override
    protected JSONObject toJson() {
        JSONArray array = new JSONArray();
        for (SourceRequest entry : entries) {
            array.put(entry.toJson());
        }
        return headerJson().put(ENTRIES, array);
    }

    @Override
    public int getType() {
        return 3;
    }

    /** The groups of visual changes the entries' values hold. */
    @Override
    public List<ExperimentDetails> getRules() {
        List<ExperimentDetails> rules = new ArrayList<ExperimentDetails>();
        for (SourceRequest entry : entries) {
            List<Flags> values = RecordFactory.buildValues(entry.source, entry.key);
            // A null result from buildValues skips the entry; groups are appended in entry order,
            // then value order.
            for (int i = 0; values != null && i < values.size(); i++) {
                values.get(i).collectInto(rules);
            }
        }
        return rules;
    }

    public List<SourceRequest> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
