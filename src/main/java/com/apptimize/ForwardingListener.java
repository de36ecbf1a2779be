package com.apptimize;

class ForwardingListener extends AbstractLogger {

    private Dispatcher sink;
    private SyncStartListener delegate = null;

    public ForwardingListener(Dispatcher sink) {
        this.sink = sink;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public void flush() {
    }

    @Override
    public void logInfo(String file, String message, long time, Object[] arguments) {
        this.sink.getStore(file).getHandler().trigger();
    }

    @Override
    public void logWarning(String file, String message, long time, Object[] arguments) {
    }

    @Override
    public void setSettings(SyncStartListener settings) {
        this.delegate = settings;
    }

    @Override
    public void start() {
        if (this.delegate != null) {
            this.delegate.onStart();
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
