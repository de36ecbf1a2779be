/*
 * A ProcessLink that stays in this process: a sent call makes the named store catch up through
 * trigger(), start() reports ready at once, and the remaining operations do nothing.
 */
package com.apptimize;

class ServiceProcessLink extends ProcessLink {

    private Dispatcher sink;
    private ReadyListener delegate = null;

    public ServiceProcessLink(Dispatcher sink) {
        this.sink = sink;
    }

    @Override
    public int getPid() {
        return 0;
    }

    @Override
    public void bind() {
    }

    @Override
    public void sendCall(String storeName, String method, long epoch, Object[] args) {
        // Needs the named store's owner to be a SyncedStore, since getHandler() gives null for any
        // other owner.
        this.sink.getStore(storeName).getHandler().trigger();
    }

    @Override
    public void sendSaved(String storeName, String method, long epoch, Object[] args) {
    }

    @Override
    public void setReadyListener(ReadyListener listener) {
        this.delegate = listener;
    }

    @Override
    public void start() {
        // A listener set after start() is not told.
        if (this.delegate != null) {
            this.delegate.onReady();
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void close() {
    }
}
