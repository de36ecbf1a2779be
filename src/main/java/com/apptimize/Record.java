package com.apptimize;

import org.json.JSONObject;

/**
 * A variant record: the variant ({@link Experiment}) assigned to this user, or a value built from a typed
 * source, with the extra data that came with it. {@link ConfigSnapshot} keeps them across restarts.
 */
public class Record {
    private static final String EXTRA = "extra";

    public final Experiment experiment;
    public final JSONObject extra;

    public Record(Experiment experiment, JSONObject extra) {
        this.experiment = experiment;
        this.extra = extra;
    }

    static Record fromJson(JSONObject json, SdkContext context) {
        return new Record(Experiment.fromJson(json, context), json.optJSONObject(EXTRA));
    }

    JSONObject toJson() {
        JSONObject json = experiment.toJson();
        if (extra != null) {
            json.put(EXTRA, extra);
        }
        return json;
    }
}
