/*
 * Holds a node's setting conditions, read from and written back to the node's JSON under the
 * "device" key. A node without that array shares DEFAULT, whose empty list writeTo leaves out, so
 * reading and then writing such a node adds no key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The setting conditions of a configuration node: when any of them matches (a device picked out for
 * testing, say), the node applies whatever its other targeting says.
 */
public class DeviceInfo {
    private static final String CONDITIONS = "device";

    public static final DeviceInfo DEFAULT = new DeviceInfo(Collections.<Condition>emptyList());

    private final List<Condition> conditions;

    private DeviceInfo(List<Condition> conditions) {
        this.conditions = Collections.unmodifiableList(conditions);
    }

    public static DeviceInfo fromJson(JSONObject json, SdkContext context) {
        JSONArray array = json.optJSONArray(CONDITIONS);
        // A missing or non-array "device" value gives the shared empty instance rather than a new
        // one.
        if (array == null) {
            return DEFAULT;
        }
        List<Condition> conditions = new ArrayList<Condition>();
        for (int i = 0; i < array.length(); i++) {
            conditions.add(Condition.fromJson(array.getJSONObject(i), context));
        }
        return new DeviceInfo(conditions);
    }

    public void writeTo(JSONObject json) {
        // An empty list writes nothing, which matches how fromJson reads an absent key.
        if (!conditions.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Condition condition : conditions) {
                array.put(condition.toJson());
            }
            json.put(CONDITIONS, array);
        }
    }

    public List<Condition> getConditions() {
        return conditions;
    }
}
