package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A second source of events, from the app's own classes; exists only once hooking is ready.
 */
class ClassLoaderHelper {
    private final ClassLoader loader;
    private final List<EventSink> sinks = new CopyOnWriteArrayList<EventSink>();

    ClassLoaderHelper(ClassLoader loader) {
        this.loader = loader;
    }

    void attach(EventSink eventSink) {
        sinks.add(eventSink);
    }
}
