package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hears an adapter's (ViewGroup, int) factory: records the id each made view was created for and
 * tells the tracker's listeners.
 */
class ViewGroupHookCallback extends MethodInterceptor {
    private final ViewTracker tracker;

    ViewGroupHookCallback(ViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void interceptWithResult(Method method, Object target, Object[] args, Object result) {
        if (result == null || !(args[1] instanceof Integer)) {
            return;
        }
        int id = (Integer) args[1];
        tracker.viewIds.put(result, id);
        for (ValueCallback listener : tracker.listeners) {
            listener.accept(result, id);
        }
    }
}
