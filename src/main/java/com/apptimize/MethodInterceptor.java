/*
 * Base class for hook callbacks. interceptWithResult drops the result and calls intercept, which
 * throws UnsupportedOperationException unless a subclass overrides it.
 */
package com.apptimize;

import java.lang.reflect.Method;

public abstract class MethodInterceptor {
    public static int flowCounter;
    public static boolean haltFlag;

    public void intercept(Method method, Object target, Object[] args) {
        throw new UnsupportedOperationException();
    }

    public void interceptWithResult(Method method, Object target, Object[] args, Object result) {
        intercept(method, target, args);
    }
}
