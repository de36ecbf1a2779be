/*
 * Captures one hooked call's method, receiver, result and arguments at construction; when called,
 * it passes them to HookRegistry.dispatchHook and returns whatever that returns.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * One hooked call, handed to {@link HookRegistry#dispatchHook}.
 */
class HookInvocation implements Callable<Object> {
    private final Method method;
    private final Object thisArg;
    private final Object result;
    private final Object[] args;

    HookInvocation(Method method, Object thisArg, Object result, Object[] args) {
        this.method = method;
        this.thisArg = thisArg;
        this.result = result;
        this.args = args;
    }

    @Override
    public Object call() {
        // The argument order differs from the constructor's: receiver first, then method.
        return HookRegistry.dispatchHook(thisArg, method, result, args);
    }
}
