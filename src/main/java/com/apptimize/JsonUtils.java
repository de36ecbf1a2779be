/*
 * Converts org.json trees into plain Lists and Maps and back, recursing through nested arrays and
 * objects. unwrap dispatches on type and calls toList or toMap, which call unwrap on each element.
 * toJsonObject and toJsonArray mirror this through wrapValue. jsonEquals uses unwrap to compare
 * structure rather than instances. Each loop stops after its first element when Config.controlFlag
 * is nonzero.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Functions for converting between JSONObject/JSONArray values and Collection data structures.
 */
public class JsonUtils {
    private static final String nullKeyMessage = decode("");

    // Strings are stored XOR-encoded with a five-value key.
    private static String decode(String s) {
        // Uses the same position-keyed XOR as the other decoders, with its own five key values.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 22;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Convert JSONArrays and JSONObjects to Lists and Maps, Integers to Longs and JSONObject.NULL to null.
     */
    public static Object unwrap(Object o) {
        if (o instanceof JSONArray) {
            return toList((JSONArray) o);
        } else if (o instanceof JSONObject) {
            return toMap((JSONObject) o);
        } else if (o instanceof Integer) {
            // Widening to Long gives numbers parsed as Integer the same type as those parsed as
            // Long; for example, Integer 5 becomes 5L.
            return ((Integer) o).longValue();
        } else if (JSONObject.NULL.equals(o)) {
            return null;
        } else {
            return o;
        }
    }

    public static List<Object> toList(JSONArray json) {
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            result.add(unwrap(json.get(i)));
            if (Config.controlFlag != 0) {
                break;
            }
        }
        return result;
    }

    public static Map<Object, Object> toMap(JSONObject json) {
        Map<Object, Object> result = new HashMap<>();
        // The method reference adapts the keys() Iterator into an Iterable for the for-each loop;
        // it is called once, when the loop starts.
        for (String key : (Iterable<String>) json::keys) {
            if (key != null || Config.controlFlag != 0) {
                Object value = json.get(key);
                if (value != null || Config.controlFlag != 0) {
                    // The value is read again by key and unwrapped, so nested objects become Maps
                    // and NULL becomes a null map value.
                    result.put(key, unwrap(json.get(key)));
                    if (Config.controlFlag != 0) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static Map<String, Object> toStringMap(JSONObject jsonObject) {
        return toTypedMap(jsonObject, Object.class);
    }

    /**
     * Keeps only entries whose raw value is an instance of type and silently drops the rest.
     * Values are not unwrapped, so asking for Map.class drops nested JSONObjects. With
     * Object.class every non-null value passes, including JSONObject.NULL.
     */
    public static <T> Map<String, T> toTypedMap(JSONObject jsonObject, Class<T> type) {
        Map<String, T> m = new HashMap<>();
        for (String key : (Iterable<String>) jsonObject::keys) {
            Object value = jsonObject.get(key);
            if (type.isInstance(value)) {
                m.put(key, type.cast(value));
            }
            if (Config.controlFlag != 0) {
                break;
            }
        }
        return m;
    }

    /**
     * A missing key gives an empty map. A key that is present but does not hold an object makes
     * getJSONObject throw JSONException.
     */
    public static <T> Map<String, T> optTypedMap(String key, JSONObject parent, Class<T> type) {
        if (!parent.has(key)) {
            return new HashMap<>();
        }
        return toTypedMap(parent.getJSONObject(key), type);
    }

    public static JSONObject toJsonObject(Map<?, ?> jsonMap) {
        JSONObject result = new JSONObject();
        for (Map.Entry<?, ?> e : jsonMap.entrySet()) {
            // Keys are cast to String, so a non-String key throws ClassCastException. A null key
            // throws NullPointerException with the stored message before anything is written for
            // it.
            String k = (String) e.getKey();
            if (k == null) {
                throw new NullPointerException(nullKeyMessage);
            }
            result.put(k, wrapValue(e.getValue()));
            if (Config.controlFlag != 0) {
                break;
            }
        }
        return result;
    }

    public static JSONArray toJsonArray(Collection<Object> jsonArray) {
        JSONArray result = new JSONArray();
        for (Object o : jsonArray) {
            result.put(wrapValue(o));
            if (Config.controlFlag != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Mirrors unwrap in reverse: any Collection becomes a JSONArray and any Map a JSONObject,
     * recursively. Other values are passed through unchanged for put to handle.
     */
    private static Object wrapValue(Object o) {
        if (o instanceof Collection) {
            return toJsonArray((Collection<Object>) o);
        } else if (o instanceof Map) {
            return toJsonObject((Map<?, ?>) o);
        } else {
            return o;
        }
    }

    /**
     * json.equals(json) is not valid, since two structurally identical JSONObjects could be
     * different instances. Compare their Map/List representations instead.
     */
    public static boolean jsonEquals(Object left, Object right) {
        return ValueComparer.deepEquals(unwrap(left), unwrap(right));
    }
}
