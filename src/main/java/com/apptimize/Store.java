package com.apptimize;

import android.content.SharedPreferences;

/**
 * The key-value facet of the library's storage: string values in one SharedPreferences file,
 * read and written in passes.
 */
public class Store {
    private final SharedPreferences preferences;

    public Store(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public StorageReader openReader() {
        return new StorageReader(preferences);
    }

    public StorageWriter openWriter() {
        return new StorageWriter(preferences.edit());
    }
}
