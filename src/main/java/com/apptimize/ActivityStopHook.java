/*
 * Forwards an intercepted call to the owner's notifyStopped, casting the target to Activity and
 * ignoring the method and arguments.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/** Hears an activity stop. */
class ActivityStopHook extends MethodInterceptor {
    private final ActivityLifecycleHook owner;

    ActivityStopHook(ActivityLifecycleHook owner) {
        this.owner = owner;
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        owner.notifyStopped((Activity) target);
    }
}
