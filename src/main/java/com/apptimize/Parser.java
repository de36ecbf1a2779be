package com.apptimize;

import org.json.JSONException;

/**
 * Turns a stored string back into a setting's value.
 *
 * @param <T> the value type
 */
interface Parser<T> {
    T parse(String data) throws JSONException;
}
