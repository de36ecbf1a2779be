/*
 * Forwards an intercepted call to the owner's notifyResumed, casting the target to Activity and
 * ignoring the method and arguments.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/** Hears an activity resume. */
class ActivityResumeHook extends MethodInterceptor {
    private final ActivityLifecycleHook owner;

    ActivityResumeHook(ActivityLifecycleHook owner) {
        this.owner = owner;
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        owner.notifyResumed((Activity) target);
    }
}
