package com.apptimize;

import android.content.SharedPreferences;

/**
 * One writing pass over a {@link Store}: changes take effect together on {@link #commit()};
 * those not committed when it is closed are dropped.
 */
public class StorageWriter {
    private SharedPreferences.Editor editor;

    StorageWriter(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    public void write(String key, String value) {
        editor.putString(key, value);
    }

    public void remove(String key) {
        editor.remove(key);
    }

    public void commit() {
        editor.commit();
    }

    public void close() {
        editor = null;
    }
}
