package com.apptimize;

import org.json.JSONObject;

/**
 * Something that hands out its JSON form.
 */
abstract class JsonSource {
    public abstract JSONObject getJson();
}
