package com.apptimize;

import java.lang.reflect.Method;

/**
 * Builds the channel that replays ConfigManager's named calls in the app's other processes.
 */
class ConfigRetryPolicy extends ChannelBuilder {
    ConfigRetryPolicy(ConfigManager owner) {
        super(owner);
    }

    ConfigRetryPolicy on(String name, Method method) {
        add(name, method);
        return this;
    }

    RetryPolicy build(Dispatcher dispatcher) {
        return policy(dispatcher);
    }
}
