/*
 * Writes one long under its key when the store applies it through modify. The store holds the lock
 * and commits the edit.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PreferenceLongWriter implements PreferenceEditor {
    final PreferenceStore preferenceStore;
    final String key;
    final long value;

    PreferenceLongWriter(PreferenceStore preferenceStore, String key, long value) {
        this.preferenceStore = preferenceStore;
        this.key = key;
        this.value = value;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        // An existing value under this key is replaced when the edit is committed.
        editor.putLong(key, value);
    }
}
