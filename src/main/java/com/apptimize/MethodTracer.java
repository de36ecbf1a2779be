package com.apptimize;

import java.lang.reflect.Method;

/**
 * Logs where the app changes a bound property (DebugFlags.traceMethods).
 */
final class MethodTracer {
    private static final String TAG = MethodTracer.class.getSimpleName();

    private MethodTracer() {
    }

    static void trace(ViewProperty property, Method method) {
        Log2.forceDebug(TAG, property.getName() + " <- " + method + " (" + property.hookedMethod + ")", new Throwable());
    }
}
