package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the library's work to its threads, and tells whether this process owns the library's state.
 * It also holds this process's cross-process channels by name, and the link ({@link ProcessLink})
 * their calls travel over to the app's other processes.
 */
public class Dispatcher {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, RetryPolicy> stores = new HashMap<>();
    final ProcessLink link;
    private final Context context;
    private Boolean serviceProcess;

    /** Links the service's process to the others in place; another process binds the service and starts. */
    Dispatcher(Context context, EventRecorder reporter) {
        this.context = context;
        if (isServiceProcess()) {
            link = new ServiceProcessLink(this);
        } else {
            link = new MessengerClient(this, context, reporter);
            link.start();
        }
    }

    public void post(ThreadType type, Runnable task) {
        if (type == ThreadType.MAIN) {
            main.post(task);
        } else {
            Schedulers.background.execute(task);
        }
    }

    /**
     * True when this process is the one the library's Service runs in: it holds the stores and changes them.
     * A process whose name can't be told is taken as the service's, so the library runs locally.
     */
    public synchronized boolean isServiceProcess() {
        if (serviceProcess == null) {
            String current = SetupChecks.getCurrentProcessName(context);
            serviceProcess = current.isEmpty()
                    || SetupChecks.getServiceProcessName(context, ApptimizeService.class.getName()).equals(current);
        }
        return serviceProcess;
    }

    /** Throws when called from a process that does not own the library's state. */
    public void assertOwner() {
        if (!isServiceProcess()) {
            throw new IllegalStateException();
        }
    }

    void register(RetryPolicy channel) {
        synchronized (stores) {
            stores.put(channel.name, channel);
        }
    }

    /** The channel registered under the name, or null. */
    RetryPolicy getStore(String name) {
        synchronized (stores) {
            return stores.get(name);
        }
    }

    /** A call made in this (the service) process: the other processes replay it. */
    void relayCall(Message message) {
        ApptimizeService.relay(message);
    }

    /** A save made in this (the service) process: the other processes check they caught up. */
    void relaySaved(Message message) {
        ApptimizeService.relay(message);
    }
}
