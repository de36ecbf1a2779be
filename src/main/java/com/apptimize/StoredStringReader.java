package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the stored string under the preferences' lock, first storing a new random one if there is none yet,
 * so that every process reads the same one.
 */
class StoredStringReader implements PreferenceEditor {
    private final AtomicReference<String> result;

    StoredStringReader(AtomicReference<String> result) {
        this.result = result;
    }

    @Override
    public void modify(SharedPreferences preferences, SharedPreferences.Editor editor) {
        // The key is a hidden string and stays blank.
        String value = preferences.getString("", null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            editor.putString("", value);
        }
        result.set(value);
    }
}
