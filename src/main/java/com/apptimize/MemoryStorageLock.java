package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A {@link StorageLock} for one process: its threads take turns.
 */
class MemoryStorageLock implements StorageLock {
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
