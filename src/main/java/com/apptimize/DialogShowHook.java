/*
 * Interceptor for a dialog's show call that hands the dialog, taken from the call's target, to
 * every listener in the owner's callbacks.
 */
package com.apptimize;

import android.app.Dialog;

import java.lang.reflect.Method;

/** Hears a dialog being shown. */
class DialogShowHook extends MethodInterceptor {
    private final PopupDialogHooks owner;

    DialogShowHook(PopupDialogHooks owner) {
        this.owner = owner;
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        for (PopupListener listener : owner.callbacks) {
            listener.onDialogShown((Dialog) target);
        }
    }
}
