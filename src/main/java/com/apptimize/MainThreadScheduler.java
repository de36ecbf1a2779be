package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the bindings' view work on the main thread. Each view keeps at most one pending state
 * update; pending updates run on the next pass of the main looper, or at once before an export
 * or a restore, so that these see the views as the states left them.
 */
public class MainThreadScheduler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<View, Runnable> observed = new LinkedHashMap<View, Runnable>();
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    public void post(Runnable task) {
        handler.post(task);
    }

    /** Runs {@code update} for {@code view} soon, in place of an update still pending for it. */
    public void observe(View view, Runnable update) {
        synchronized (observed) {
            if (observed.isEmpty()) {
                handler.post(flushTask);
            }
            observed.put(view, update);
        }
    }

    public void beforeExport() {
        flush();
    }

    public void beforeApply() {
        flush();
    }

    private void flush() {
        List<Runnable> updates;
        synchronized (observed) {
            updates = new ArrayList<Runnable>(observed.values());
            observed.clear();
            handler.removeCallbacks(flushTask);
        }
        for (Runnable update : updates) {
            update.run();
        }
    }
}
