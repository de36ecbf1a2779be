package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * The part of a versioned entry that depends on the SDK version: the version it is for, and its groups of
 * visual changes.
 */
public class EntryConfig {
    private static final String VERSION = "version";
    private static final String DETAILS = "details";

    final String version;
    final List<ExperimentDetails> details;

    private EntryConfig(String version, List<ExperimentDetails> details) {
        this.version = version;
        this.details = details;
    }

    static EntryConfig fromJson(JSONObject json) {
        return new EntryConfig(json.getString(VERSION), ExperimentDetails.fromJsonArray(json.getJSONArray(DETAILS)));
    }

    JSONObject toJson() {
        return new JSONObject().put(VERSION, version).put(DETAILS, ExperimentDetails.toJsonArray(details));
    }
}
