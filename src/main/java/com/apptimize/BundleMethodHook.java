package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

/** Hears an activity's creation. */
class BundleMethodHook extends MethodInterceptor {
    private final ActivityLifecycleHook owner;

    BundleMethodHook(ActivityLifecycleHook owner) {
        this.owner = owner;
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        owner.notifyCreated((Activity) target);
    }
}
