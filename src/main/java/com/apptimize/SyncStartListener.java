package com.apptimize;

/**
 * Told when the cross-process link is ready, after {@link AbstractLogger#start()}.
 */
interface SyncStartListener {
    void onStart();
}
