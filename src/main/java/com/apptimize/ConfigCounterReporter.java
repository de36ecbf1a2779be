package com.apptimize;

import java.lang.reflect.Method;

/**
 * Builds the channel that runs ConfigManager's named calls in the process holding the library's state.
 */
class ConfigCounterReporter extends ChannelBuilder {
    ConfigCounterReporter(ConfigManager owner) {
        super(owner);
    }

    ConfigCounterReporter on(String name, Method method) {
        add(name, method);
        return this;
    }

    CounterReporter build(Dispatcher dispatcher) {
        return reporter(dispatcher);
    }
}
