package com.apptimize;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored configuration record: the app key it was fetched with, the hash of the candidate keys it was
 * fetched with, its etag, when it was stored, the configuration,
 * and the ids of the variants picked by hand.
 */
public class ConfigRecord {
    private static final String APP_KEY = "appKey";
    private static final String KEYS_HASH = "keysHash";
    private static final String ETAG = "etag";
    private static final String TIME = "time";
    private static final String TARGET = "target";
    private static final String SELECTED = "selected";

    private final String appKey;
    private final String keysHash;
    private final String etag;
    private final long time;
    private final Configuration target;
    private final Set<Long> selectedIds;

    public ConfigRecord(String appKey, String keysHash, String etag, long time, Configuration target, Set<Long> selectedIds) {
        this.appKey = appKey;
        this.keysHash = keysHash;
        this.etag = etag;
        this.time = time;
        this.target = target;
        this.selectedIds = new HashSet<Long>(selectedIds);
    }

    public static ConfigRecord fromJson(JSONObject json, SdkContext context) {
        Set<Long> selected = new HashSet<Long>();
        JSONArray array = json.getJSONArray(SELECTED);
        for (int i = 0; i < array.length(); i++) {
            selected.add(array.getLong(i));
        }
        return new ConfigRecord(json.getString(APP_KEY), json.optString(KEYS_HASH, null), json.optString(ETAG, null),
                json.getLong(TIME), Configuration.parse(json.getJSONObject(TARGET), context), selected);
    }

    public JSONObject toJson() {
        return new JSONObject().put(APP_KEY, appKey).put(KEYS_HASH, keysHash).put(ETAG, etag).put(TIME, time)
                .put(TARGET, target.toJson()).put(SELECTED, new JSONArray(selectedIds));
    }

    public String getAppKey() {
        return appKey;
    }

    /** The hash of the candidate keys the configuration was fetched with. */
    public String getKeysHash() {
        return keysHash;
    }

    /** The configuration's etag. */
    public String getEtag() {
        return etag;
    }

    /** When the record was stored, in milliseconds. */
    public long getTimestamp() {
        return time;
    }

    public Configuration getTarget() {
        return target;
    }

    /** A copy of the ids of the variants picked by hand. */
    public Set<Long> getSelectedIds() {
        return new HashSet<Long>(selectedIds);
    }

    public ConfigRecord withSelectedIds(Set<Long> ids) {
        return new ConfigRecord(appKey, keysHash, etag, time, target, ids);
    }

    public ConfigRecord withTimestamp(long timestamp) {
        return new ConfigRecord(appKey, keysHash, etag, timestamp, target, selectedIds);
    }
}
