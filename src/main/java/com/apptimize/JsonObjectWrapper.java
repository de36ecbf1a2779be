/*
 * A JsonSource backed by one fixed JSONObject; because the constructor is private, only this class
 * can create it.
 */
package com.apptimize;

import org.json.JSONObject;

class JsonObjectWrapper extends JsonSource {
    private JSONObject json;

    private JsonObjectWrapper(JSONObject json) {
        this.json = json;
    }

    @Override
    public JSONObject getJson() {
        return json;
    }
}
