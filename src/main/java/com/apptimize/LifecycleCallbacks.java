package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class LifecycleCallbacks implements ActivityLifecycleListener {

    LifecycleCallbacks(final ExperimentManager2 manager) {
        this.manager = manager;
    }

    @Override
    public void onActivityCreated(final Activity activity) {
        if (manager.shutdown) return;

        manager.eventTracker.onStart();

        if (!manager.enabled || EnvironmentUtils.isExplicitlyEnabled(activity)) {
            manager.init(Collections.<String, Object>emptyMap(), Collections.<String, String>emptyMap());
        }
        manager.changeActivityCount(1);
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        if (manager.shutdown) return;

        manager.eventTracker.onStart();
        manager.changeActivityCount(1);
    }

    @Override
    public void onActivityStopped() {
        if (manager.shutdown) return;

        manager.eventTracker.onStop();
        manager.eventDispatcher.onStop();
        manager.changeActivityCount(-1);
    }

    final ExperimentManager2 manager;
}
