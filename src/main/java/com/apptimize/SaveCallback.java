package com.apptimize;

/**
 * Saves the settings when the delayed flush of {@link PersistedSettings} comes due.
 */
class SaveCallback implements Runnable {
    private static final String TAG = SaveCallback.class.getSimpleName();
    private final PersistedSettings store;

    SaveCallback(PersistedSettings store) {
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
