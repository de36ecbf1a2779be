package com.apptimize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts the library's work to its threads, and tells whether this process owns the library's state.
 * It also holds this process's cross-process channels by name, and the link ({@link AbstractLogger})
 * their calls travel over to the app's other processes.
 */
public class Dispatcher {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, RetryPolicy> stores = new HashMap<>();
    AbstractLogger link = new ForwardingListener(this);
    private final Context context;
    private Boolean serviceProcess;

    Dispatcher(Context context) {
        this.context = context;
    }

    public void post(ThreadType type, Runnable task) {
        if (type == ThreadType.MAIN) {
            main.post(task);
        } else {
            Schedulers.background.execute(task);
        }
    }

    /** True when this process is the one the library's Service runs in: it holds the stores and changes them. */
    public synchronized boolean isServiceProcess() {
        if (serviceProcess == null) {
            serviceProcess = SetupChecks.getServiceProcessName(context, ApptimizeService.class.getName())
                    .equals(SetupChecks.getCurrentProcessName(context));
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
    void handleInfo(Message message) {
        ApptimizeService.relay(message);
    }

    /** A save made in this (the service) process: the other processes check they caught up. */
    void handleWarning(Message message) {
        ApptimizeService.relay(message);
    }
}
