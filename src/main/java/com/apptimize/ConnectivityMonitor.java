package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection, so that requests are not tried without one.
 */
public class ConnectivityMonitor {
    private final Context context;

    public ConnectivityMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    /** True when the device has no connected network; false when it has one or when that cannot be read. */
    public boolean isOffline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info == null || !info.isConnected();
        } catch (SecurityException e) {
            // Without the network-state permission the state is unknown: requests are tried.
            return false;
        }
    }
}
