package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/** Hears an activity stop. */
class FourthActivityHook extends MethodInterceptor {
    private final ActivityLifecycleHook owner;

    FourthActivityHook(ActivityLifecycleHook owner) {
        this.owner = owner;
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        owner.notifyStopped((Activity) target);
    }
}
