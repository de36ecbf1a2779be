package com.apptimize;

import java.lang.reflect.Method;

/**
 * Builds the channel that replays ConfigStore's named calls in the app's other processes.
 */
class BridgeBuilder extends ChannelBuilder {
    BridgeBuilder(ConfigStore owner) {
        super(owner);
    }

    BridgeBuilder bind(String name, Method method) {
        add(name, method);
        return this;
    }

    RetryPolicy build(Dispatcher dispatcher) {
        return policy(dispatcher);
    }
}
