package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;

/**
 * Rebinds the children of a bound view group when the app adds or removes a child, through a
 * hook on ViewGroup's child-change callback.
 */
class ViewCallbackHelper extends MethodInterceptor {
    // ViewGroup's child-change callback
    private static final String[] strings = {""/** 0 */};

    private final ViewBindingManager manager;

    ViewCallbackHelper(ViewBindingManager manager) {
        this.manager = manager;
        HookRegistry.addCallbackUpHierarchy(ViewGroup.class, strings[0], this);
    }

    @Override
    public void intercept(Method method, Object target, Object[] args) {
        final ViewBinding binding = target instanceof View ? manager.getBinding((View) target) : null;
        if (binding != null) {
            manager.getScheduler().post(new Runnable() {
                @Override
                public void run() {
                    binding.refreshChildren();
                }
            });
        }
    }
}
