package com.apptimize;

/**
 * Told about the configuration fetch by RetentionPolicy: how many first fetches are still awaited, and when the
 * session settings (intervals, keys) change.
 */
interface ConfigListener {
    /** The count of the metadata latch: 0 once a current configuration is known. */
    long getRemaining();

    /** The session settings changed: the poll interval is taken from them again. */
    void onSessionStateChanged();
}
