package com.apptimize;

/**
 * Told when the cross-process link is ready, after {@link ProcessLink#start()}.
 */
interface ReadyListener {
    void onReady();
}
