package com.apptimize;

import org.json.JSONException;

/**
 * Holds one setting's value for {@link PersistedSettings}: the key it is stored under, and the
 * value to load into and save from.
 *
 * @param <T> the value type
 */
public interface Setting<T> {
    String getKey();

    /** Takes the loaded value; null when nothing is stored. */
    void setValue(T value);

    /** The value to save; its toString() is what is stored. Null removes the stored value. */
    T getValue() throws JSONException;

    /** True when the stored value is to be removed on the next save. */
    boolean shouldRemove();
}
