package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * A channel whose calls run only in the process that holds the library's state: another process hands them
 * on to it.
 */
class CounterReporter extends RetryPolicy {
    CounterReporter(Object owner, Map<String, Method> methods, Dispatcher dispatcher) {
        super(owner, methods, dispatcher);
    }

    void send(String method) {
        call(method, 0);
    }

    void report(String method, Object... args) {
        call(method, 0, args);
    }

    @Override
    long replay(String method, Object[] args) {
        if (dispatcher.isServiceProcess()) {
            super.replay(method, args);
        }
        return 0;
    }
}
