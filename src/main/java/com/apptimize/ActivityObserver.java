/*
 * Receives per-activity lifecycle callbacks from a LifecycleSource; ActivityMonitor acts only on
 * resumed and paused and leaves the rest empty.
 */
package com.apptimize;

import android.app.Activity;

/**
 * Hears each activity's lifecycle from a {@link LifecycleSource}.
 */
interface ActivityObserver {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);
}
