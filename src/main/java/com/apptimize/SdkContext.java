/*
 * Builds the shared services once from the app's context: the dispatcher over the application
 * context and the error reporter, then the connector over that dispatcher, so the constructor's
 * order matters.
 */
package com.apptimize;

import android.content.Context;

/**
 * The library's shared services: its clock, its dispatcher, its error reporter and its configuration.
 */
public class SdkContext {
    static boolean b;
    private final Context context;
    private final AppConfig config;
    private final Clock clock = new Clock();
    private final Dispatcher dispatcher;
    private final EventRecorder errorReporter = new EventRecorder();
    private final Connector connector;

    public SdkContext(Context context, AppConfig config) {
        // The given context itself, perhaps an activity, is not kept; only its application context
        // is.
        this.context = context.getApplicationContext();
        this.config = config;
        // errorReporter is a field initializer, so it is already set here; the connector below
        // needs this dispatcher.
        this.dispatcher = new Dispatcher(this.context, errorReporter);
        this.connector = new Connector(dispatcher);
    }

    public Context getContext() {
        return context;
    }

    public AppConfig getConfig() {
        return config;
    }

    public Clock getClock() {
        return clock;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public EventRecorder getErrorReporter() {
        return errorReporter;
    }

    Connector getConnector() {
        return connector;
    }
}
