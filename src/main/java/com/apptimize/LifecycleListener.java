package com.apptimize;

import android.app.Activity;

/**
 * Told by {@link LifecycleMonitor} when the app's activities start and stop, and when the app enters the
 * foreground or the background.
 */
interface LifecycleListener {
    /** The first activity became visible. */
    void onForeground(Activity activity);

    /** No activity is visible any more. */
    void onBackground();

    /** An activity started. */
    void onStarted();

    /** An activity stopped. */
    void onStopped();

    /** The last activity was destroyed. */
    void onTerminated();
}
