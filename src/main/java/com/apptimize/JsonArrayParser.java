package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Simple parser to convert a String to a JSONArray
 */
final class JsonArrayParser implements Parser<JSONArray> {
    @Override
    public JSONArray parse(String data) throws JSONException {
        return new JSONArray(data);
    }
}
