/*
 * Registers itself with the Application in its constructor, then counts started and created
 * activities under its own lock. Listeners are told outside the lock, from a copy-on-write list,
 * so one can be added while events are being delivered. Each start and stop is passed on; the
 * first start and the last stop also become foreground and background events, and the last destroy
 * becomes a termination event.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities and tells its listeners when the app enters the foreground (an activity is
 * started) and the background (none is).
 */
public class LifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    private final List<LifecycleListener> listeners = new CopyOnWriteArrayList<LifecycleListener>();
    /**
     * Started minus stopped activities; the guarded decrement keeps it from going below zero.
     */
    private int startedCount;
    /**
     * Created minus destroyed activities; it drives onTerminated.
     */
    private int createdCount;

    public LifecycleMonitor(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    /** True while an activity of the app is started. */
    public synchronized boolean isForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        synchronized (this) {
            createdCount++;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean first;
        synchronized (this) {
            // Example: going from 0 to 1 makes first true; a second activity starting gives 2 and
            // no foreground event.
            first = ++startedCount == 1;
        }
        for (LifecycleListener listener : listeners) {
            // For each listener, onStarted comes before onForeground.
            listener.onStarted();
            if (first) {
                listener.onForeground(activity);
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean last;
        synchronized (this) {
            // The guard keeps a stop without a counted start from going negative; only a drop from
            // 1 to 0 counts as the last.
            last = startedCount > 0 && --startedCount == 0;
        }
        for (LifecycleListener listener : listeners) {
            listener.onStopped();
            if (last) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        boolean last;
        synchronized (this) {
            // Same guard as for stops; listeners hear only about the drop from 1 to 0.
            last = createdCount > 0 && --createdCount == 0;
        }
        if (last) {
            for (LifecycleListener listener : listeners) {
                listener.onTerminated();
            }
        }
    }
}
