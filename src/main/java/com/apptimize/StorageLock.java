package com.apptimize;

import java.io.IOException;

/**
 * A lock around reads and writes of the library's preferences.
 */
interface StorageLock {
    void acquire() throws IOException;

    void release() throws IOException;
}
