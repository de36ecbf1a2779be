package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/** Hears an activity resume. */
class SecondActivityHook extends MethodInterceptor {
    private final ActivityLifecycleHook owner;

    SecondActivityHook(ActivityLifecycleHook owner) {
        this.owner = owner;
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        owner.notifyResumed((Activity) target);
    }
}
