package com.apptimize;

import java.lang.reflect.Method;

public abstract class eo {
    public static int b;
    public static boolean a;

    public void a(Method method, Object target, Object[] args) {
        throw new UnsupportedOperationException();
    }

    public void a(Method method, Object target, Object[] args, Object result) {
        a(method, target, args);
    }
}
