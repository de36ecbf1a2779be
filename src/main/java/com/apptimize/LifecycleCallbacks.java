/*
 * Forwards activity lifecycle events to a shared ExperimentManager, ignoring every event once
 * manager.shutdown is set. Start and stop are reported to the event tracker and move the run count
 * up or down. Creation also triggers an empty refresh when the manager is disabled or the activity
 * is explicitly enabled.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;

class LifecycleCallbacks implements ActivityLifecycleListener {

    LifecycleCallbacks(final ExperimentManager manager) {
        this.manager = manager;
    }

    @Override
    public void onActivityCreated(final Activity activity) {
        if (manager.shutdown) return;

        manager.eventTracker.sendStart();

        if (!manager.enabled || SetupChecks.isExplicitlyEnabled(activity)) {
            manager.refresh(Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap());
        }
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        if (manager.shutdown) return;

        manager.eventTracker.sendStart();
        manager.adjustRunCount(1);
    }

    @Override
    public void onActivityStopped() {
        if (manager.shutdown) return;

        manager.eventTracker.sendStop();
        manager.eventDispatcher.onStop();
        // This undoes the adjustRunCount(1) in onActivityStarted, so the count follows activities
        // that have started but not yet stopped.
        manager.adjustRunCount(-1);
    }

    final ExperimentManager manager;
}
