/*
 * Tracks the resumed activity through LifecycleSource callbacks and hands it to registered
 * listeners on the main looper. Every state change and listener run is posted to one main-thread
 * Handler, so current and waiting are touched only from that thread, in post order. A listener
 * registered while no activity is current waits for the next resume. Only resume and pause change
 * state; the other four callbacks do nothing.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Follows which of the app's activities is in front, and runs work for it on the main thread.
 */
class ActivityMonitor implements ActivityObserver {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<ActivityListener> waiting = new ArrayList<>();
    /**
     * A weak reference does not keep the activity from being collected, so get() returns null
     * after a pause clears it or after collection.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);

    ActivityMonitor(LifecycleSource source) {
        source.addObserver(this);
    }

    /** Runs the listener on the main thread for the activity in front, now or once one is. */
    void register(final ActivityListener listener) {
        schedule(new Runnable() {
            @Override
            public void run() {
                Activity activity = current.get();
                if (activity != null) {
                    listener.onActivity(activity);
                } else {
                    waiting.add(listener);
                }
            }
        });
    }

    void schedule(Runnable task) {
        main.post(task);
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        schedule(new Runnable() {
            @Override
            public void run() {
                current = new WeakReference<>(activity);
                // Each waiting listener runs once, on this activity; after the clear, later
                // registrations find current set and run at once.
                List<ActivityListener> ready = new ArrayList<>(waiting);
                waiting.clear();
                for (ActivityListener listener : ready) {
                    listener.onActivity(activity);
                }
            }
        });
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        schedule(new Runnable() {
            @Override
            public void run() {
                // Clears only when the paused activity is still current, so a pause of one that is
                // no longer current leaves the current one in place.
                if (current.get() == activity) {
                    current.clear();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
