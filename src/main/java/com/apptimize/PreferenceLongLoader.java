package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runnable that reads one long preference, with a default, and puts the result in a shared
 * AtomicReference for a caller that runs it elsewhere.
 */
class PreferenceLongLoader implements Runnable {
    final Context appContext;
    final long defValue;
    final String key;
    final PreferenceStore store;
    final AtomicReference value;

    PreferenceLongLoader(PreferenceStore preferenceStore, AtomicReference reference, Context context, String key, long defValue) {
        this.store = preferenceStore;
        this.value = reference;
        this.appContext = context;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // getLong returns defValue when the key is absent. The primitive is boxed to Long when
        // stored in the reference.
        this.value.set(this.store.getPreferences(this.appContext).getLong(this.key, this.defValue));
    }
}
