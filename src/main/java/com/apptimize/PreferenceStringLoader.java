/*
 * Reads one string from the store's shared preferences when run and leaves it in a raw
 * AtomicReference that the caller shares, since run returns nothing.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class PreferenceStringLoader implements Runnable {
    final Context appContext;
    final String key;
    final String defValue;
    final AtomicReference value;
    final PreferenceStore store;

    PreferenceStringLoader(
            PreferenceStore store,
            AtomicReference value,
            Context appContext,
            String key,
            String defValue) {
        this.store = store;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // A missing key stores defValue, which may itself be null; each run overwrites the
        // reference.
        value.set(store.getPreferences(appContext).getString(key, defValue));
    }
}
