/*
 * Forwards an intercepted call to the owner's notifyCreated, casting the call's target to Activity
 * and ignoring the method and arguments.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/** Hears an activity's creation. */
class ActivityCreateHook extends MethodInterceptor {
    private final ActivityLifecycleHook owner;

    ActivityCreateHook(ActivityLifecycleHook owner) {
        this.owner = owner;
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        owner.notifyCreated((Activity) target);
    }
}
