package com.apptimize;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the clipboard's clip for a caller off the main thread: the clipboard service needs a thread with a
 * looper.
 */
class ClipboardReaderThread extends Thread {
    private final Context context;
    private final AtomicReference<Object> clip;

    ClipboardReaderThread(Context context, AtomicReference<Object> clip) {
        this.context = context;
        this.clip = clip;
    }

    @Override
    public void run() {
        Looper.prepare();
        try {
            // The service's name is a hidden string and stays blank.
            ClipboardManager manager = (ClipboardManager) context.getSystemService("");
            if (manager != null) {
                clip.set(manager.getPrimaryClip());
            }
        } catch (SecurityException | NullPointerException e) {
            Log2.forceWarning(SetupChecks.logTag, "", e);
        }
    }
}
