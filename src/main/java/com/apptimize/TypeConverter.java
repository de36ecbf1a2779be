package com.apptimize;

import org.json.JSONException;

/**
 * Converts a property's value between its JSON form {@code S} and the value {@code T} the view takes.
 */
public interface TypeConverter<S, T> {
    T fromJson(S json) throws JSONException;

    S toJson(T value) throws JSONException;

    Class<S> getJsonClass();

    Class<? extends T> getValueClass();
}
