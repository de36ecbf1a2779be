package com.apptimize;

import android.content.SharedPreferences;

/**
 * A change to the library's shared preferences, made under the store's lock and then committed.
 */
interface PreferenceEditor {
    void modify(SharedPreferences preferences, SharedPreferences.Editor editor);
}
