package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A {@link Storage} lock for one process: its threads take turns.
 */
class MemoryStorage implements Storage {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void acquire() {
        lock.lock();
    }

    @Override
    public void release() {
        lock.unlock();
    }
}
