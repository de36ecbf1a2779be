package com.apptimize;

import android.app.Application;

/**
 * Registers Application.ActivityLifecycleCallbacks on an application.
 */
class LifecycleRegistrar {

    private static void registerCallbacks(Application application, Application.ActivityLifecycleCallbacks callbacks) {
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    /**
     * Static entry point that passes both arguments unchanged to a private helper, which calls the
     * platform's registerActivityLifecycleCallbacks.
     */
    static void register(Application application, Application.ActivityLifecycleCallbacks callbacks) {
        registerCallbacks(application, callbacks);
    }
}
