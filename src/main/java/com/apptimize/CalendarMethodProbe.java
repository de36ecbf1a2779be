package com.apptimize;

import java.lang.reflect.Method;

/** Probe hooked on a GregorianCalendar method: records that hooking framework methods works. */
class CalendarMethodProbe extends MethodInterceptor {
    @Override
    public void intercept(Method method, Object target, Object[] args) {
        HookRegistry.testHookPassed = true;
    }
}
