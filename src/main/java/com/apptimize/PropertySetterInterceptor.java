/*
 * When a hooked setter runs on a view that has a binding, it tells that binding which property and
 * setter were used.
 */
package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

/**
 * Hears a hooked property setter and tells the binding of the view it was called on.
 */
class PropertySetterInterceptor extends MethodInterceptor {
    private final ViewBindingManager manager;
    private final ViewProperty<?, ?, ?> property;
    private final Method method;

    PropertySetterInterceptor(ViewBindingManager manager, ViewProperty<?, ?, ?> property, Method method) {
        this.manager = manager;
        this.property = property;
        this.method = method;
    }

    @Override
    public void intercept(Method hooked, Object target, Object[] args) {
        // Calls on anything that is not a View are ignored.
        if (!(target instanceof View)) {
            return;
        }
        ViewBinding binding = manager.getBinding((View) target);
        // Views without a binding are skipped. The setter passed in at construction is the one
        // recorded, not the hooked one.
        if (binding != null) {
            binding.trackMethod(property, method);
        }
    }
}
