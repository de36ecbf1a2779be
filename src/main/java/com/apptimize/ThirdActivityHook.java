package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/** Hears an activity pause. */
class ThirdActivityHook extends MethodInterceptor {
    private final ActivityLifecycleHook owner;

    ThirdActivityHook(ActivityLifecycleHook owner) {
        this.owner = owner;
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        owner.notifyPaused((Activity) target);
    }
}
