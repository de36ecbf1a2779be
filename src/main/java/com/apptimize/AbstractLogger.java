package com.apptimize;

abstract class AbstractLogger {
    abstract void start();
    abstract void stop();
    abstract void reset();
    abstract void flush();
    abstract void close();
    abstract void setSettings(SyncStartListener service);
    abstract void logInfo(String tag, String message, long reserve, Object[] args);
    abstract void logWarning(String tag, String message, long reserve, Object[] args);

    abstract int getLevel();
}
