package com.apptimize;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes the app's activity lifecycle, as the library's activity source reports it, on to the parts that follow
 * it: the experiments (an activity created or started) and the editor link (the app in the foreground or not).
 */
class InitHook implements ActivityObserver {
    private final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<>();

    InitHook(LifecycleSource source) {
        source.addObserver(this);
    }

    void register(ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStarted(activity);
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
        for (ActivityLifecycleListener listener : listeners) {
            listener.onActivityStopped();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
