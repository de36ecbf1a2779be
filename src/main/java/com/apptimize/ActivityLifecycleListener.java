package com.apptimize;

import android.app.Activity;

/**
 * Hears the activity events the library's parts follow, through {@link InitHook}.
 */
interface ActivityLifecycleListener {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityStopped();
}
