package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * The looper of the library's own thread, where the cross-process replies are handled.
 */
final class LooperProvider {
    private static LooperProvider instance;
    private final HandlerThread thread = new HandlerThread(LooperProvider.class.getSimpleName());

    private LooperProvider() {
        thread.setDaemon(true);
        thread.start();
    }

    static synchronized LooperProvider getInstance() {
        if (instance == null) {
            instance = new LooperProvider();
        }
        return instance;
    }

    Looper getLooper() {
        return thread.getLooper();
    }
}
