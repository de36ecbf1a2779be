package com.apptimize;

import java.lang.reflect.Method;

/** Probe hooked on {@link StateResetHelper#resetJavaObjects}: records that a hooked call arrived. */
class HelperMethodProbe extends MethodInterceptor {
    @Override
    public void intercept(Method method, Object target, Object[] args) {
        HookRegistry.testHookCalled = true;
    }
}
