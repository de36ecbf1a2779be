package com.apptimize;

/**
 * The event sink of the view bindings: receives the payloads of the listeners of each applied
 * view state and of the actions fired on a view's start and stop.
 */
public interface PayloadSink {
    void dispatch(Object payload);
}
