package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the session settings: those the server sent with the latest configuration, or the defaults.
 * Registered listeners are told when they change.
 */
public class RetentionPolicy {
    private final List<ConfigListener> listeners = new CopyOnWriteArrayList<ConfigListener>();
    private SessionState state = SessionState.DEFAULT;

    public void register(ConfigListener listener) {
        listeners.add(listener);
    }

    public synchronized SessionState getState() {
        return state;
    }

    public synchronized void reset() {
        state = SessionState.DEFAULT;
    }

    /** Takes the settings a processed configuration left; nothing changes when it left none. */
    public void record(SessionState results) {
        if (results == null) {
            return;
        }
        synchronized (this) {
            state = results;
        }
        for (ConfigListener listener : listeners) {
            listener.onSessionStateChanged();
        }
    }
}
