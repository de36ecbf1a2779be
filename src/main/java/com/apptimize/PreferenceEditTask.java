package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Runnable that opens the store's SharedPreferences, lets a PreferenceEditor change them through
 * one editor, and then commits. The commit comes only after modify returns.
 */
class PreferenceEditTask implements Runnable {
    final Context appContext;
    final PreferenceEditor modifier;
    final PreferenceStore store;

    PreferenceEditTask(PreferenceStore preferenceStore, Context context, PreferenceEditor modifier) {
        this.store = preferenceStore;
        this.appContext = context;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        SharedPreferences preferences = this.store.getPreferences(this.appContext);
        SharedPreferences.Editor editor = preferences.edit();
        this.modifier.modify(preferences, editor);
        // commit() writes synchronously, and its boolean result is ignored here, so a failed write
        // is not reported.
        editor.commit();
    }
}
