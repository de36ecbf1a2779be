/*
 * Turns Activity lifecycle method calls into observer notifications by installing callbacks
 * through HookRegistry. The constructor checks HookRegistry.isReadyToHook first. Only when that
 * passes does it install start, resume, pause and stop callbacks on Activity and create a
 * ClassLoaderHelper, so when hooking is unavailable the delegate stays null and attach does
 * nothing. registerActivity adds the destroy and create callbacks for a given activity. Each hook
 * object is handed this instance, and the package-level notify methods pass each event on to the
 * observers added with addObserver.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleHook implements LifecycleSource {

    /**
     * CopyOnWriteArrayList lets observers be added while a notify loop is running; each loop walks
     * the snapshot taken when it began, so an observer added mid-notification first hears the next
     * event.
     */
    private List<ActivityObserver> listeners = new CopyOnWriteArrayList<ActivityObserver>();

    /**
     * Stays null when the constructor returns early because hooking is not ready; attach checks
     * for that.
     */
    private ClassLoaderHelper delegate;

    static final String TAG = ActivityLifecycleHook.class.getSimpleName();

    /**
     * Name and message table, transformed once in place by decode during class initialization;
     * callers use fixed indices into it.
     */
    private static final String[] STRINGS = decode(new String[] {
            "", "", "", "", "", "", "", "", ""
    });

    // Decodes the XOR-obfuscated string table
    private static String[] decode(String[] encoded) {
        // Each character is XORed with one of five masks chosen by its position modulo 5, so the
        // mask sequence repeats every five characters, and running the same pass twice restores
        // the input.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 17;
                        break;
                    case 2:
                        mask = 30;
                        break;
                    case 3:
                        mask = 94;
                        break;
                    default:
                        mask = 70;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            // The result overwrites the input slot, so the array returned is the caller's own
            // array; interning makes equal results share one instance.
            encoded[n] = new String(chars).intern();
        }
        return encoded;
    }

    public ActivityLifecycleHook(ClassLoader loader) {
        // An early return leaves no callbacks installed and delegate null; the object still
        // accepts observers but gets no hooks from this constructor.
        if (!HookRegistry.isReadyToHook()) {
            Log2.logWarning(TAG, String.format(STRINGS[8]));
            return;
        }
        
        registerHooks();
        
        delegate = new ClassLoaderHelper(loader);
    }
    
    private void registerHooks() {
        // The four lookups share one try, so a failed lookup skips the hooks after it; for
        // example, a missing pause method leaves stop unhooked while start and resume stay
        // installed.
        try {
            HookRegistry.addSimpleCallbackIfAbsent(ReflectionUtils.findMethod(Activity.class, STRINGS[4]), new ActivityStartHook(this));

            HookRegistry.addSimpleCallbackIfAbsent(ReflectionUtils.findMethod(Activity.class, STRINGS[0]), new ActivityResumeHook(this));

            HookRegistry.addSimpleCallbackIfAbsent(ReflectionUtils.findMethod(Activity.class, STRINGS[2]), new ActivityPauseHook(this));

            HookRegistry.addSimpleCallbackIfAbsent(ReflectionUtils.findMethod(Activity.class, STRINGS[3]), new ActivityStopHook(this));
        } catch (NoSuchMethodException e) {
            Log2.logError(TAG, STRINGS[1], e);
        }
    }

    @Override
    public void registerActivity(Activity activity) {
        try {
            // Destroy is looked up on the concrete activity class, while create is looked up on
            // Activity with a Bundle parameter; if the destroy lookup throws, the create hook is
            // not added either.
            HookRegistry.addSimpleCallbackIfAbsent(ReflectionUtils.findMethod(activity.getClass(), STRINGS[6]), new ActivityDestroyHook(this));

            HookRegistry.addSimpleCallbackIfAbsent(ReflectionUtils.findMethod(Activity.class, STRINGS[5], Bundle.class), new ActivityCreateHook(this));
        } catch (NoSuchMethodException e) {
            Log2.logError(TAG, STRINGS[7], e);
        }
    }

    @Override
    public void addObserver(ActivityObserver l) {
        listeners.add(l);
    }

    @Override
    public void attach(EventSink eventSink) {
        if (delegate != null) delegate.attach(eventSink);
    }

    /**
     * Observers are called in insertion order on the caller's thread; an exception from one
     * observer propagates out and the remaining observers are not called.
     */
    final void notifyCreated(final Activity activity) {
        int flag = debugFlag;
        for (ActivityObserver activityObserver : listeners) {
            activityObserver.onActivityCreated(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    public static int debugFlag;
    final void notifyStarted(final Activity activity) {
        int flag = debugFlag;
        for (ActivityObserver activityObserver : listeners) {
            activityObserver.onActivityStarted(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    final void notifyResumed(final Activity activity) {
        int flag = debugFlag;
        for (ActivityObserver activityObserver : listeners) {
            activityObserver.onActivityResumed(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    final void notifyPaused(final Activity activity) {
        int flag = debugFlag;
        for (ActivityObserver activityObserver : listeners) {
            activityObserver.onActivityPaused(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    final void notifyStopped(final Activity activity) {
        int flag = debugFlag;
        for (ActivityObserver activityObserver : listeners) {
            activityObserver.onActivityStopped(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    final void notifyDestroyed(final Activity activity) {
        int flag = debugFlag;
        for (ActivityObserver activityObserver : listeners) {
            activityObserver.onActivityDestroyed(activity);
            if (flag != 0) {
                break;
            }
        }
    }
}
