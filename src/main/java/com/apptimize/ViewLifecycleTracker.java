package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Fires the start actions of a bound view when it is attached to a window and its stop actions
 * when it is detached, through hooks on View's attach and detach methods.
 */
class ViewLifecycleTracker extends MethodInterceptor {
    // View's attach and detach methods
    private static final String[] strings = {""/** 0 */, ""/** 1 */};

    private final ViewBindingManager manager;

    ViewLifecycleTracker(ViewBindingManager manager) {
        this.manager = manager;
        HookRegistry.addCallbackUpHierarchy(View.class, strings[0], this);
        HookRegistry.addCallbackUpHierarchy(View.class, strings[1], this);
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        ViewBinding binding = target instanceof View ? manager.getBinding((View) target) : null;
        if (binding == null) {
            return;
        }
        if (method.getName().equals(strings[0])) {
            binding.fireStartActions();
        } else {
            binding.fireStopActions();
        }
    }
}
