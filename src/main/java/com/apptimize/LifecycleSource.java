package com.apptimize;

import android.app.Activity;

/**
 * Reports the app's activity lifecycle to its observers.
 */
interface LifecycleSource {
    /** Makes sure the events of this activity are reported. */
    void registerActivity(Activity activity);

    void addObserver(ActivityObserver observer);

    void attach(EventSink eventSink);
}
