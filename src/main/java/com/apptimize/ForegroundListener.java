package com.apptimize;

import android.app.Activity;

/**
 * Lets the editor link run only while the app is in the foreground: while at least one of its activities is
 * started.
 */
class ForegroundListener implements ActivityLifecycleListener {
    private final EditorClient sender;
    private int started;

    ForegroundListener(EditorClient sender) {
        this.sender = sender;
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            sender.setInBackground(false);
        }
    }

    @Override
    public synchronized void onActivityStopped() {
        if (started > 0 && --started == 0) {
            sender.setInBackground(true);
        }
    }
}
