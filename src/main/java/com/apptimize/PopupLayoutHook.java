/*
 * Runs on a hooked popup layout and reports the intercepted PopupWindow as shown to each listener
 * in the owner's shared callbacks, casting the target without a check.
 */
package com.apptimize;

import android.widget.PopupWindow;

import java.lang.reflect.Method;

/** Hears a popup window being laid out on screen. */
class PopupLayoutHook extends MethodInterceptor {
    private final PopupDialogHooks owner;

    PopupLayoutHook(PopupDialogHooks owner) {
        this.owner = owner;
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        for (PopupListener listener : owner.callbacks) {
            listener.onPopupShown((PopupWindow) target);
        }
    }
}
