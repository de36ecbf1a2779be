/*
 * Keeps two maps from long ids to long values: a base map that is always held read-only, and an
 * extra map that grows through addIfAbsent. fromJson parses both from keyed JSON objects, toJson
 * writes them back with string keys, and refreshValues prunes both to a given id set. Every
 * instance method is synchronized on the store, so reads and replacements of the pair never
 * interleave.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds two maps of long ids to long values and their JSON form.
 */
public class LongValueStore {
    private static final String[] strings = {""/** 0 */, ""/** 1 */, ""/** 2 */, ""/** 3 */, ""/** 4 */};
    private Map<Long, Long> baseValues = Collections.emptyMap();
    private Map<Long, Long> extraValues = new HashMap<Long, Long>();

    LongValueStore() {
    }

    private LongValueStore(Map<Long, Long> baseValues, Map<Long, Long> extraValues) {
        // Both inputs are copied, so later edits to the caller's maps do not reach the store; only
        // the base copy is wrapped read-only.
        this.baseValues = Collections.unmodifiableMap(new HashMap<Long, Long>(baseValues));
        this.extraValues = new HashMap<Long, Long>(extraValues);
    }

    static LongValueStore fromJson(JSONObject root) throws JSONException {
        Map<Long, Long> baseValues = parseLongMap(strings[4], root);
        Map<Long, Long> extraValues = parseLongMap(strings[3], root);
        return new LongValueStore(baseValues, extraValues);
    }

    /**
     * Converts each string key to a long, e.g. {"42": 7.9} becomes 42 -> 7 because longValue
     * truncates. One key such as "abc" fails the whole map with a JSONException naming that key.
     * With BuildFlags.flag set, only the first entry is converted.
     */
    private static Map<Long, Long> parseLongMap(String key, JSONObject owner) throws JSONException {
        boolean flag = BuildFlags.flag;
        Map<String, Number> stringLongMap =
                JsonUtils.optTypedMap(key, owner, Number.class);

        Map<Long, Long> result = new HashMap<Long, Long>();
        for (Map.Entry<String, Number> entry : stringLongMap.entrySet()) {
            String valueKey = entry.getKey();
            try {
                Long longKey = Long.parseLong(valueKey);
                result.put(longKey, entry.getValue().longValue());
            } catch (NumberFormatException e) {
                throw new JSONException(strings[2] + valueKey);
            }
            if (flag) {
                break;
            }
        }
        return result;
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put(strings[1], toJsonObject(baseValues));
        result.put(strings[0], toJsonObject(extraValues));
        return result;
    }

    /**
     * JSON object keys must be strings, so each Long key is written in decimal, e.g. 42 -> "42".
     */
    private synchronized JSONObject toJsonObject(Map<Long, Long> longValues) {
        boolean flag = BuildFlags.flag;
        Map<String, Long> serializableMap = new HashMap<String, Long>();
        for (Map.Entry<Long, Long> e : longValues.entrySet()) {
            serializableMap.put(String.valueOf(e.getKey()), e.getValue());
            if (flag) {
                break;
            }
        }
        return new JSONObject(serializableMap);
    }

    /**
     * Keeps only ids in currentVariableIds. A missing base value gets uninitializedValue, and a
     * missing extra value stays missing. Example: base {1:5}, extra {1:9, 2:3}, ids {1,3}, default
     * -1 gives base {1:5, 3:-1} and extra {1:9}. A null set empties both maps. Returns true only
     * if either map's contents changed.
     */
    synchronized boolean refreshValues(Set<Long> currentVariableIds, long uninitializedValue) {
        boolean flag = BuildFlags.flag;
        Map<Long, Long> newBaseValues = new HashMap<Long, Long>();
        Map<Long, Long> newExtraValues = new HashMap<Long, Long>();
        if (currentVariableIds != null) {
            for (Long idAsLong : currentVariableIds) {
                if (baseValues.containsKey(idAsLong) && !flag) {
                    newBaseValues.put(idAsLong, baseValues.get(idAsLong));
                } else {
                    newBaseValues.put(idAsLong, uninitializedValue);
                }
                if (extraValues.containsKey(idAsLong)) {
                    newExtraValues.put(idAsLong, extraValues.get(idAsLong));
                }
                if (flag) {
                    break;
                }
            }
        }

        boolean anyUpdated = false;
        if (baseValues.equals(newBaseValues) == false) {
            baseValues = Collections.unmodifiableMap(newBaseValues);
            anyUpdated = true;
        }

        if (extraValues.equals(newExtraValues) == false) {
            extraValues = newExtraValues;
            anyUpdated = true;
        }

        return anyUpdated;
    }

    synchronized boolean addIfAbsent(long variableId, long value) {
        if (!extraValues.containsKey(variableId)) {
            extraValues.put(variableId, value);
            return true;
        }

        return false;
    }

    synchronized boolean hasValue(long variableId) {
        return extraValues.containsKey(variableId);
    }

    synchronized Map<Long, Long> getBaseValues() {
        return baseValues;
    }

    /**
     * The view is rebuilt on each call because extraValues itself stays mutable.
     */
    synchronized Map<Long, Long> getExtraValues() {
        return Collections.unmodifiableMap(extraValues);
    }
}
