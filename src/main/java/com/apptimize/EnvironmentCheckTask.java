/*
 * Runnable that flushes the dispatcher's session, but only when the context's configuration has
 * persistence enabled and a session is present.
 */
package com.apptimize;

class EnvironmentCheckTask implements Runnable {
    final EventDispatcher dispatcher;
    final SdkContext env;

    EnvironmentCheckTask(EventDispatcher dispatcher, SdkContext env) {
        this.dispatcher = dispatcher;
        this.env = env;
    }

    @Override
    public void run() {

        // If no persistence, nothing to do here.
        if (!env.getConfig().isPersistenceEnabled()) {
            return;
        }

        if (null != dispatcher.session) {
            dispatcher.session.flush();
        }
    }
}
