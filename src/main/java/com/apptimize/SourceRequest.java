package com.apptimize;

import org.json.JSONObject;

/**
 * A named value to build from a typed source, with the extra data to keep beside it.
 */
public class SourceRequest {
    private static final String KEY = "key";
    private static final String SOURCE = "source";
    private static final String EXTRA = "extra";

    public final String key;
    public final DataSource source;
    public final JSONObject extra;

    private SourceRequest(String key, DataSource source, JSONObject extra) {
        this.key = key;
        this.source = source;
        this.extra = extra;
    }

    static SourceRequest fromJson(JSONObject json) {
        return new SourceRequest(json.getString(KEY), DataSource.fromJson(json.getJSONObject(SOURCE)), json.optJSONObject(EXTRA));
    }

    JSONObject toJson() {
        return new JSONObject().put(KEY, key).put(SOURCE, source.toJson()).putOpt(EXTRA, extra);
    }
}
