/*
 * Reads one boolean from the store's shared preferences when run and leaves it in a shared
 * AtomicReference, because run cannot return a value.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

class PreferenceBooleanLoader implements Runnable {
    final Context appContext;
    final boolean defValue;
    final String key;
    final PreferenceStore store;
    final AtomicReference<Boolean> value;

    PreferenceBooleanLoader(PreferenceStore store, AtomicReference<Boolean> value, Context appContext, String key, boolean defValue) {
        this.store = store;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // A missing key yields defValue; the reference is overwritten on each run.
        value.set(store.getPreferences(appContext).getBoolean(key, defValue));
    }
}
