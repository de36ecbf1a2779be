package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects a library object's methods under the names its cross-process channel calls them by.
 */
class ChannelBuilder {
    final Object owner;
    final Map<String, Method> methods = new HashMap<>();

    ChannelBuilder(Object owner) {
        this.owner = owner;
    }

    final void add(String name, Method method) {
        method.setAccessible(true);
        methods.put(name, method);
    }

    final RetryPolicy policy(Dispatcher dispatcher) {
        return new RetryPolicy(owner, methods, dispatcher);
    }

    final CounterReporter reporter(Dispatcher dispatcher) {
        return new CounterReporter(owner, methods, dispatcher);
    }
}
