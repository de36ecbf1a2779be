package com.apptimize;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Opens the editor link off the caller's thread: {@link #connect()} has each listener open its link on the
 * dispatcher's background thread, unless {@link #cancel()} drops the request first.
 */
class Connector {
    private final Dispatcher dispatcher;
    private final Set<ConnectionCallbacks> listeners = new CopyOnWriteArraySet<>();
    private Runnable pending;

    Connector(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    void addListener(ConnectionCallbacks listener) {
        listeners.add(listener);
    }

    synchronized void connect() {
        pending = new Runnable() {
            @Override
            public void run() {
                if (take(this)) {
                    for (ConnectionCallbacks listener : listeners) {
                        listener.onReady();
                    }
                }
            }
        };
        dispatcher.post(ThreadType.BACKGROUND, pending);
    }

    synchronized void cancel() {
        pending = null;
    }

    private synchronized boolean take(Runnable request) {
        if (pending != request) {
            return false;
        }
        pending = null;
        return true;
    }
}
