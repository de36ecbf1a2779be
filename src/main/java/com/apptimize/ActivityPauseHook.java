/*
 * Forwards an intercepted call to the owner's notifyPaused, casting the target to Activity and
 * ignoring the method and arguments.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/** Hears an activity pause. */
class ActivityPauseHook extends MethodInterceptor {
    private final ActivityLifecycleHook owner;

    ActivityPauseHook(ActivityLifecycleHook owner) {
        this.owner = owner;
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        owner.notifyPaused((Activity) target);
    }
}
