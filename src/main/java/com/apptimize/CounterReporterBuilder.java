package com.apptimize;

import java.lang.reflect.Method;

/**
 * Builds the channel that runs a library object's named calls in the process holding the library's state.
 */
class CounterReporterBuilder extends ChannelBuilder {
    CounterReporterBuilder(Object owner) {
        super(owner);
    }

    CounterReporterBuilder withMethod(String name, Method method) {
        add(name, method);
        return this;
    }

    CounterReporterBuilder method(String name, Method method) {
        return withMethod(name, method);
    }

    CounterReporter build(Dispatcher dispatcher) {
        return reporter(dispatcher);
    }
}
