/*
 * Puts one string under its key into the store's editor; the store commits the edit after modify
 * returns.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PreferenceStringWriter implements PreferenceEditor {
    final String key;
    final String value;

    PreferenceStringWriter(PreferenceStore preferenceStore, String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
