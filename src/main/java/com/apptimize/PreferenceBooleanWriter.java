/*
 * Writes one boolean under its key into the editor handed to modify; the store commits the edit,
 * and this class takes no part in the commit.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PreferenceBooleanWriter implements PreferenceEditor {
    final String key;
    final boolean value;

    PreferenceBooleanWriter(PreferenceStore preferenceStore, String key, boolean value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
