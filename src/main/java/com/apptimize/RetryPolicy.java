package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * A library object's channel to its copies in the app's other processes: a call made through it is replayed
 * there by name, over the dispatcher's link. The dispatcher finds the channel by its name.
 */
class RetryPolicy {
    private static final String TAG = RetryPolicy.class.getSimpleName();
    final String name;
    final Object owner;
    final Dispatcher dispatcher;
    private final Map<String, Method> methods;

    RetryPolicy(Object owner, Map<String, Method> methods, Dispatcher dispatcher) {
        this.name = owner.getClass().getSimpleName() + '/' + getClass().getSimpleName();
        this.owner = owner;
        this.methods = methods;
        this.dispatcher = dispatcher;
        dispatcher.register(this);
    }

    /** Has the other processes replay the named call; the checksum is that of the state after it here. */
    void call(String method, long checksum, Object... args) {
        dispatcher.link.sendCall(name, method, checksum, args);
    }

    void send(String method, long checksum) {
        call(method, checksum);
    }

    /** Replays the named call here; returns the checksum of the owner's state after it (0 if it keeps none). */
    long replay(String method, Object[] args) {
        Method target = methods.get(method);
        if (target != null) {
            try {
                target.invoke(owner, args);
            } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                Log2.forceError(TAG, "", e);
            }
        }
        SyncedStore store = getHandler();
        return store == null ? 0 : store.computeChecksum();
    }

    /** The owner, when it is a store kept in step across processes. */
    SyncedStore getHandler() {
        return owner instanceof SyncedStore ? (SyncedStore) owner : null;
    }
}
