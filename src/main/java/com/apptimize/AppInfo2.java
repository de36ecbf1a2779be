package com.apptimize;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored configuration record: the app key it was fetched with, the hash of the candidate keys it was
 * fetched with ({@code eventName}), its etag ({@code sdkEventName}), when it was stored, the configuration,
 * and the ids of the variants picked by hand.
 */
public class AppInfo2 {
    private static final String APP_KEY = "appKey";
    private static final String KEYS_HASH = "keysHash";
    private static final String ETAG = "etag";
    private static final String TIME = "time";
    private static final String TARGET = "target";
    private static final String SELECTED = "selected";

    private final String appKey;
    private final String eventName;
    private final String sdkEventName;
    private final long time;
    private final Configuration target;
    private final Set<Long> selectedIds;

    public AppInfo2(String appKey, String eventName, String sdkEventName, long time, Configuration target, Set<Long> selectedIds) {
        this.appKey = appKey;
        this.eventName = eventName;
        this.sdkEventName = sdkEventName;
        this.time = time;
        this.target = target;
        this.selectedIds = new HashSet<Long>(selectedIds);
    }

    public static AppInfo2 fromJson(JSONObject json, SdkContext context) {
        Set<Long> selected = new HashSet<Long>();
        JSONArray array = json.getJSONArray(SELECTED);
        for (int i = 0; i < array.length(); i++) {
            selected.add(array.getLong(i));
        }
        return new AppInfo2(json.getString(APP_KEY), json.optString(KEYS_HASH, null), json.optString(ETAG, null),
                json.getLong(TIME), Configuration.parse(json.getJSONObject(TARGET), context), selected);
    }

    public JSONObject toJson() {
        return new JSONObject().put(APP_KEY, appKey).put(KEYS_HASH, eventName).put(ETAG, sdkEventName).put(TIME, time)
                .put(TARGET, target.toJson()).put(SELECTED, new JSONArray(selectedIds));
    }

    public String getAppKey() {
        return appKey;
    }

    /** The hash of the candidate keys the configuration was fetched with. */
    public String getEventName() {
        return eventName;
    }

    /** The configuration's etag. */
    public String getEtag() {
        return sdkEventName;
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

    public AppInfo2 withSelectedIds(Set<Long> ids) {
        return new AppInfo2(appKey, eventName, sdkEventName, time, target, ids);
    }

    public AppInfo2 withTimestamp(long timestamp) {
        return new AppInfo2(appKey, eventName, sdkEventName, timestamp, target, selectedIds);
    }
}
