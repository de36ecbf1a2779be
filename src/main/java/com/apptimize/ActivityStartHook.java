/*
 * Forwards an intercepted call to the owner's notifyStarted, casting the target to Activity and
 * ignoring the method and arguments.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/** Hears an activity start. */
class ActivityStartHook extends MethodInterceptor {
    private final ActivityLifecycleHook owner;

    ActivityStartHook(ActivityLifecycleHook owner) {
        this.owner = owner;
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        owner.notifyStarted((Activity) target);
    }
}
