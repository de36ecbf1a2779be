package com.apptimize;

/**
 * Announces that the hooking engine is installed and its probes passed.
 */
class InstallNotifier {
    private static final String TAG = InstallNotifier.class.getSimpleName();

    static void notifyInstalled() {
        Log2.forceInfo(TAG, "");
    }
}
