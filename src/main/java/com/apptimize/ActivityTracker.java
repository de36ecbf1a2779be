package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityTracker implements LifecycleSource {
    private static final String logTag;
    private ClassLoaderHelper delegate;
    List<ActivityObserver> listeners = new CopyOnWriteArrayList<>();
    private static final String[] strings;

    static {
        String[] decoded = new String[2];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        nextString:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            // Strings of exactly one character are decoded before the length check
            boolean decodeNow = length == 1;
            while (true) {
                if (decodeNow) {
                    int at = pos;
                    do {
                        chars[at] = (char) (chars[at] ^ (pos % 5 != 0 ? pos % 5 != 1 ? pos % 5 != 2 ? pos % 5 != 3 ? '\u0007' : '_' : '\u001d' : 'K' : '\u0005'));
                        pos++;
                        at = length;
                    } while (length == 0);
                    decodeNow = false;
                } else if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0:
                            target[slot] = value;
                            strings = decoded;
                            logTag = ActivityTracker.class.getSimpleName();
                            break nextString;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            encoded = "";
                            step = 0;
                            continue nextString;
                    }
                } else {
                    decodeNow = true;
                }
            }
        }
    }

    private ActivityTracker(Application application, ClassLoader classLoader) {
        LifecycleRegistrar.register(application, new TrackerCallbacks(this));
        if (!HookRegistry.isReadyToHook()) {
            Log2.logWarning(logTag, String.format(strings[0]));
        } else {
            this.delegate = new ClassLoaderHelper(classLoader);
        }
    }

    public static ActivityTracker create(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return null;
        }
        Context applicationContext = context.getApplicationContext();
        if (applicationContext instanceof Application) {
            return new ActivityTracker((Application) applicationContext, context.getClassLoader());
        }
        Log2.forceWarning(logTag, strings[1]);
        return null;
    }

    @Override
    public synchronized void addObserver(ActivityObserver activityObserver) {
        this.listeners.add(activityObserver);
    }

    @Override
    public void attach(EventSink eventSink) {
        if (this.delegate != null) {
            this.delegate.attach(eventSink);
        }
    }

    @Override
    public void registerActivity(Activity activity) {
    }
}
