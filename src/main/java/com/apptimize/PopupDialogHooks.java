/*
 * Registers four interceptors when constructed: two on PopupWindow methods and two on Dialog
 * methods. Each interceptor gets this object, so it can reach the listener list. A failed method
 * lookup is recorded with the error reporter and logged. It skips the remaining hook of that class
 * but not the other class's hooks.
 */
package com.apptimize;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PopupDialogHooks {
    private static final String[] strings = {""/** 0 */, ""/** 1 */, ""/** 2 */, ""/** 3 */, ""/** 4 */, ""/** 5 */};

    static final String TAG = PopupDialogHooks.class.getSimpleName();

    /**
     * Copy-on-write, so addCallback can run while another thread iterates the list without a
     * ConcurrentModificationException.
     */
    List<PopupListener> callbacks = new CopyOnWriteArrayList<PopupListener>();

    private SdkContext context;

    public PopupDialogHooks(final MainThreadScheduler scheduler, SdkContext context) {
        this.context = context;
        hookPopup();
        hookDialog();
    }

    public void addCallback(PopupListener callback) {
        callbacks.add(callback);
    }

    private void hookPopup() {
        try {
            HookRegistry.addSimpleCallbackIfAbsent(
                    PopupWindow.class.getDeclaredMethod(
                            strings[1], WindowManager.LayoutParams.class), new PopupLayoutHook(this));
            HookRegistry.addSimpleCallbackIfAbsent(
                    PopupWindow.class.getDeclaredMethod(strings[2]), new PopupDismissHook(this));
        } catch (NoSuchMethodException e) {
            context.getErrorReporter().recordException(ErrorType.HOOK_METHOD_MISSING, e);
            Log2.logError(TAG, strings[0], e);
        }
    }

    private void hookDialog() {
        try {
            HookRegistry.addSimpleCallbackIfAbsent(
                    Dialog.class.getDeclaredMethod(strings[3]), new DialogShowHook(this));
            HookRegistry.addSimpleCallbackIfAbsent(
                    Dialog.class.getDeclaredMethod(strings[5]), new DialogDismissHook(this));
        } catch (NoSuchMethodException e) {
            context.getErrorReporter().recordException(ErrorType.HOOK_METHOD_MISSING, e);
            Log2.logError(TAG, strings[4], e);
        }
    }
}
