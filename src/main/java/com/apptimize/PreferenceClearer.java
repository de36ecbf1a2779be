package com.apptimize;

import android.content.SharedPreferences;

/** Removes every value from the library's shared preferences. */
class PreferenceClearer implements PreferenceEditor {
    PreferenceClearer(PreferenceStore preferenceStore) {
    }

    @Override
    public void modify(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
