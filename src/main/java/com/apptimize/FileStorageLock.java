package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * A {@link StorageLock} shared by the app's processes: an exclusive lock on a file. Threads of
 * one process take turns first, since a file lock is held per process.
 */
class FileStorageLock implements StorageLock {
    private final File file;
    private final MemoryStorageLock local = new MemoryStorageLock();
    private RandomAccessFile handle;
    private FileLock lock;

    FileStorageLock(File file) {
        this.file = file;
    }

    @Override
    public void acquire() throws IOException {
        local.acquire();
        try {
            handle = new RandomAccessFile(file, "rw");
            lock = handle.getChannel().lock();
        } catch (IOException e) {
            closeHandle();
            local.release();
            throw e;
        }
    }

    @Override
    public void release() throws IOException {
        try {
            lock.release();
        } finally {
            closeHandle();
            local.release();
        }
    }

    private void closeHandle() throws IOException {
        RandomAccessFile open = handle;
        handle = null;
        lock = null;
        if (open != null) {
            open.close();
        }
    }
}
