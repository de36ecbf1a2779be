/*
 * Abstract link to another process: it starts, stops and binds, reports readiness, and forwards
 * calls and save notices by store name, method and epoch.
 */
package com.apptimize;

abstract class ProcessLink {
    abstract void start();
    abstract void stop();
    abstract void reset();
    abstract void bind();
    abstract void close();
    abstract void setReadyListener(ReadyListener listener);
    abstract void sendCall(String storeName, String method, long epoch, Object[] args);
    abstract void sendSaved(String storeName, String method, long epoch, Object[] args);

    abstract int getPid();
}
