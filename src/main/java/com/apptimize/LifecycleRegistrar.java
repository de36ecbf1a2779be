package com.apptimize;

import android.app.Application;

/**
 * Registers Application.ActivityLifecycleCallbacks on an application.
 */
class LifecycleRegistrar {

    private static void registerCallbacks(Application application, Application.ActivityLifecycleCallbacks callbacks) {
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    static void _access$200(Application application, Application.ActivityLifecycleCallbacks callbacks) {
        registerCallbacks(application, callbacks);
    }
}
