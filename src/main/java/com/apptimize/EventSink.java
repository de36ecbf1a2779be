package com.apptimize;

/**
 * Receives the events a {@link ClassLoaderHelper} finds in the app's classes.
 */
interface EventSink {
}
