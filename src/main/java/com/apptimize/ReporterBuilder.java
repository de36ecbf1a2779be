package com.apptimize;

import java.lang.reflect.Method;

/**
 * Builds the channel that runs SyncManager's named calls in the process holding the library's state.
 */
class ReporterBuilder extends ChannelBuilder {
    ReporterBuilder(SyncManager owner) {
        super(owner);
    }

    ReporterBuilder withMethod(String name, Method method) {
        add(name, method);
        return this;
    }

    CounterReporter build(Dispatcher dispatcher) {
        return reporter(dispatcher);
    }
}
