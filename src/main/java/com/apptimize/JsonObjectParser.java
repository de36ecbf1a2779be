package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a String into a JSONObject.
 */
final class JsonObjectParser implements Parser<JSONObject> {
    @Override
    public JSONObject parse(String data) throws JSONException {
        return new JSONObject(data);
    }
}
