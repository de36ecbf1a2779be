/*
 * Forwards each Application activity lifecycle event to the observers in the tracker's listeners,
 * in iteration order. The listeners are read afresh on every callback, so an observer added later
 * receives only the events that follow. Observers receive only the activity; no Bundle is passed
 * on.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Passes the Application's activity callbacks on to an {@link ActivityTracker}'s observers.
 */
class TrackerCallbacks implements Application.ActivityLifecycleCallbacks {
    private final ActivityTracker tracker;

    TrackerCallbacks(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * The savedInstanceState bundle stops here, because observers' onActivityCreated takes only
     * the activity.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityObserver observer : tracker.listeners) {
            observer.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityObserver observer : tracker.listeners) {
            observer.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityObserver observer : tracker.listeners) {
            observer.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityObserver observer : tracker.listeners) {
            observer.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityObserver observer : tracker.listeners) {
            observer.onActivityStopped(activity);
        }
    }

    /**
     * No observer method is called for this event, and the outState bundle is not passed on.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (ActivityObserver observer : tracker.listeners) {
            observer.onActivityDestroyed(activity);
        }
    }
}
