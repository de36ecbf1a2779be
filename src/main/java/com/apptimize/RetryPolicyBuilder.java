package com.apptimize;

import java.lang.reflect.Method;

/**
 * Builds the channel that replays ImageLoader's named calls in the app's other processes.
 */
class RetryPolicyBuilder extends ChannelBuilder {
    RetryPolicyBuilder(ImageLoader owner) {
        super(owner);
    }

    RetryPolicyBuilder method(String name, Method method) {
        add(name, method);
        return this;
    }

    RetryPolicy build(Dispatcher dispatcher) {
        return policy(dispatcher);
    }
}
