package com.apptimize;

/**
 * Saves the settings when the delayed flush of {@link SettingsStore2} comes due.
 */
class SaveCallback implements Runnable {
    private static final String TAG = SaveCallback.class.getSimpleName();
    private final SettingsStore2 store;

    SaveCallback(SettingsStore2 store) {
        this.store = store;
    }

    @Override
    public void run() {
        Config.run(TAG, new Runnable() {
            @Override
            public void run() {
                store.save();
            }
        });
    }
}
