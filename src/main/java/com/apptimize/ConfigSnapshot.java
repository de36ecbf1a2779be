package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSnapshot {
    private final Map<Long, Record> variantsById;
    private final List<Record> variantList;
    private final long revision;
    private static final String[] keys;
    private static final String TAG;
    static {
        // Decodes the obfuscated key table.
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            for (int position = 0; position < charArray.length; position++) {
                char key;
                switch (position % 5) {
                    case 0:
                        key = 'R';
                        break;
                    case 1:
                        key = '\u0003';
                        break;
                    case 2:
                        key = '\u001e';
                        break;
                    case 3:
                        key = '\u0015';
                        break;
                    default:
                        key = 'V';
                        break;
                }
                charArray[position] = (char) (charArray[position] ^ key);
            }
            decoded[index] = new String(charArray).intern();
        }
        keys = decoded;
        TAG = ConfigSnapshot.class.getSimpleName();
    }

    ConfigSnapshot() {
        this.variantsById = Collections.unmodifiableMap(new HashMap());
        this.variantList = Collections.unmodifiableList(new ArrayList());
        this.revision = 1;
    }

    ConfigSnapshot(Map<Long, Record> map, List<Record> list, long revision) {
        this.variantsById = Collections.unmodifiableMap(new HashMap(map));
        this.variantList = Collections.unmodifiableList(new ArrayList(list));
        this.revision = revision;
        if (map == null || list == null) {
            throw new NullPointerException();
        }
    }

    public static ConfigSnapshot fromJson(JSONObject json, SdkContext environment) {
        Map<Long, Record> byId = parseVariantsById(json, environment);
        List<Record> list = parseVariantList(json, environment);
        long revision = json.getLong(keys[7]);
        applyOverrides(json, byId);
        return new ConfigSnapshot(byId, list, revision);
    }

    private static Map<Long, Record> parseVariantsById(JSONObject json, SdkContext environment) {
        boolean stop = BuildFlags.enabled;
        Map<Long, Record> result = new HashMap();
        try {
            if (json.has(keys[0])) {
                JSONObject json_vair = json.getJSONObject(keys[2]);
                Iterator it = json_vair.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    Long mappedKey;
                    try {
                        mappedKey = Long.valueOf(Long.parseLong(key));
                    } catch (NumberFormatException e) {
                        throw new JSONException(keys[1] + key);
                    }
                    Record record = Record.fromJson(json_vair.getJSONObject(key), environment);
                    try {
                        if (mappedKey.equals(record.experiment.getId())) {
                            result.put(Long.valueOf(Long.parseLong(key)), record);
                            if (stop) {
                                break;
                            }
                        } else {
                            throw new JSONException(keys[3]);
                        }
                    } catch (NumberFormatException e) {
                        throw e;
                    }
                }
            }
            return result;
        } catch (NumberFormatException e) {
            throw e;
        }
    }

    private static List<Record> parseVariantList(JSONObject json, SdkContext environment) {
        boolean stop = BuildFlags.enabled;
        List<Record> result = new ArrayList();
        JSONArray json_vasr = json.getJSONArray(keys[8]);
        int i = 0;
        while (i < json_vasr.length()) {
            Record targeted = null;
            try {
                targeted = Record.fromJson(json_vasr.getJSONObject(i), environment);
            } catch (JSONException e) {
                Log2.logDebug(TAG, keys[9]);
            }
            if (targeted == null) {
                targeted = RecordFactory.buildEntry(SourceRequest.fromJson(json_vasr.getJSONObject(i)));
            }
            if (targeted != null) {
                result.add(targeted);
            }
            i++;
            if (stop) {
                break;
            }
        }
        return result;
    }

    private static void applyOverrides(JSONObject json, Map<Long, Record> byId) {
        boolean stop = BuildFlags.enabled;
        JSONObject overrides = json.optJSONObject(keys[10]);
        try {
            if (overrides != null) {
                Iterator it = overrides.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    SourceRequest request = SourceRequest.fromJson(overrides.getJSONObject(key));
                    try {
                        if (key.equals(request.key)) {
                            RecordFactory.collectById(request, byId);
                            if (stop) {
                                break;
                            }
                        } else {
                            throw new JSONException(keys[11]);
                        }
                    } catch (NullPointerException e) {
                        throw e;
                    }
                }
            }
        } catch (NullPointerException e) {
            throw e;
        }
    }

    public synchronized JSONObject toJson() {
        JSONObject json;
        json = new JSONObject();
        json.put(keys[5], variantsToJson());
        json.put(keys[6], variantListToJson());
        json.put(keys[4], this.revision);
        return json;
    }

    private synchronized JSONObject variantsToJson() {
        boolean stop = BuildFlags.enabled;
        JSONObject json = new JSONObject();
        for (Map.Entry<Long, Record> entry : this.variantsById.entrySet()) {
            json.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
            if (stop) {
                break;
            }
        }
        return json;
    }

    private synchronized JSONArray variantListToJson() {
        boolean stop = BuildFlags.enabled;
        JSONArray json = new JSONArray();
        for (Record entry : this.variantList) {
            json.put(entry.toJson());
            if (stop) {
                break;
            }
        }
        return json;
    }

    public Map<Long, Record> getVariantsById() {
        return this.variantsById;
    }

    public List<Record> getVariantList() {
        return this.variantList;
    }

    public long getRevision() {
        return this.revision;
    }
}
