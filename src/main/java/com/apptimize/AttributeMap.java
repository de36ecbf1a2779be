/*
 * Holds a string-keyed attribute map that cannot be changed after construction. It can be built
 * from JSON or copied from a Map, written back to JSON, and scored against another map. The JSON
 * constructor unwraps each value with JsonUtils and runs AttributeNormalizer over the result
 * before freezing it, whereas the Map constructor copies entries without normalizing. countMatches
 * compares this map's entries with another map and falls back to a ValueLookup for keys the other
 * map lacks. The static helpers convert lists to and from JSON arrays.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttributeMap implements Serializable {
    /**
     * Wrapped as unmodifiable once built; equals and hashCode delegate to it.
     */
    private final Map<String,Object> attributes;

    public AttributeMap(JSONObject json) {
        int flag = ExperimentDetails.flag;
        Iterator<String> keys;
        Map<String, Object> attributes = new HashMap<String, Object>();
        for (keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            // Null keys are skipped rather than stored.
            if (key != null) {
                attributes.put(key, JsonUtils.unwrap(json.get(key)));
            }
            if (flag != 0) {
                break;
            }
        }

        // Normalization runs on the mutable copy before it is wrapped, since the wrapped map
        // cannot be changed afterwards.
        AttributeNormalizer.normalize(attributes);
        this.attributes = Collections.unmodifiableMap(attributes);
    }

    public AttributeMap(final Map<String, Object> attributes) {
        // Copying first keeps later changes to the caller's map from reaching this object; no
        // normalization is applied on this path.
        this.attributes = Collections.unmodifiableMap(new HashMap<String,Object>(attributes));
    }

    public JSONObject toJSON() {
        return new JSONObject(attributes);
    }

    /**
     * Returns the number positive matches between |other| and ours. If the return is -1 in any
     * case, that indicates a complete failure. A number >= 0 is how many of our attributes were
     * satisfied.
     */
    public int countMatches(AttributeMap other, ValueLookup valueLookup) {
        int flag = ExperimentDetails.flag;
        int count = 0;

        // With flag at 0 the loop is all-or-nothing: each of our keys is looked up in other, or in
        // valueLookup when other lacks it, and one mismatch returns -1. For example, ours
        // {a:1,b:2} against other {a:1}, with valueLookup giving 2 for b, returns 2; if the lookup
        // gives 3, it returns -1.
        for( String key : attributes.keySet() ) {
            Object otherValue;
            if (other.attributes.containsKey(key)) {
                otherValue = other.attributes.get(key);
                if (flag != 0) {
                    otherValue = valueLookup.get(key);
                }
            } else {
                otherValue = valueLookup.get(key);
            }

            if (ValueComparer.deepEquals(attributes.get(key), otherValue)) {
                ++count;
                if (flag == 0) {
                    continue;
                }
            }
            return -1;
        }

        return count;
    }

    @Override
    public boolean equals(Object object) {
        if(!(object instanceof AttributeMap)) {
            return false;
        }
        AttributeMap other = (AttributeMap) object;
        return (this.attributes.equals(other.attributes));
    }

    @Override
    public int hashCode() {
        return attributes.hashCode();
    }

    public static List<AttributeMap> fromJSONArray(JSONArray array) {
        int flag = ExperimentDetails.flag;
        List<AttributeMap> al = new ArrayList<AttributeMap>();

        // getJSONObject throws JSONException if an element is not an object, which aborts the
        // whole list.
        for (int i = 0; i < array.length(); ++i) {
            al.add(new AttributeMap(array.getJSONObject(i)));
            if (flag != 0) {
                break;
            }
        }
        return al;
    }

    public static JSONArray toJSONArray(List<AttributeMap> al) {
        int flag = ExperimentDetails.flag;
        JSONArray out = new JSONArray();
        for(AttributeMap attributeMap : al) {
            out.put(attributeMap.toJSON());
            if (flag != 0) {
                break;
            }
        }
        return out;
    }
}
