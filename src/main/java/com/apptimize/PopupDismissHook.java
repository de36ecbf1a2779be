/*
 * Runs on a hooked popup dismissal and passes the intercepted PopupWindow to each listener in the
 * owner's shared callbacks; the cast fails if the target is anything else.
 */
package com.apptimize;

import android.widget.PopupWindow;

import java.lang.reflect.Method;

/** Hears a popup window being dismissed. */
class PopupDismissHook extends MethodInterceptor {
    private final PopupDialogHooks owner;

    PopupDismissHook(PopupDialogHooks owner) {
        this.owner = owner;
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        for (PopupListener listener : owner.callbacks) {
            listener.onPopupDismissed((PopupWindow) target);
        }
    }
}
