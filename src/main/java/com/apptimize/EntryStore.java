package com.apptimize;

/**
 * Counts, per thread, how deep the thread is inside hooked calls.
 */
class EntryStore {
    private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    void acquire() {
        depth.get()[0]++;
    }

    void release() {
        depth.get()[0]--;
    }

    /** How many hooked calls the current thread is inside. */
    int count() {
        return depth.get()[0];
    }
}
