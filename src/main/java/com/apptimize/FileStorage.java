package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * A {@link Storage} lock shared by the app's processes: an exclusive lock on a file. Threads of
 * one process take turns first, since a file lock is held per process.
 */
class FileStorage implements Storage {
    private final File file;
    private final MemoryStorage local = new MemoryStorage();
    private RandomAccessFile handle;
    private FileLock lock;

    FileStorage(File file) {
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
