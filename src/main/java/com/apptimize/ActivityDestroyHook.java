package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/** Hears an activity's destruction, hooked on the activity's own class. */
class ActivityDestroyHook extends MethodInterceptor {
    private final ActivityLifecycleHook owner;

    ActivityDestroyHook(ActivityLifecycleHook owner) {
        this.owner = owner;
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        owner.notifyDestroyed((Activity) target);
    }
}
