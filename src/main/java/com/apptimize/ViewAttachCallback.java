package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Refreshes the binding of a compound view when its hooked attach method runs (see ViewTracker).
 */
class ViewAttachCallback extends MethodInterceptor {
    private final ViewTracker tracker;

    ViewAttachCallback(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        ViewBinding binding = target instanceof View ? tracker.manager.getBinding((View) target) : null;
        if (binding != null) {
            tracker.scheduler.post(new NodeTask(this, binding));
        }
    }
}
