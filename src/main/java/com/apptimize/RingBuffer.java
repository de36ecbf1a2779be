/*
 * Fixed-capacity buffer that keeps the most recent items and overwrites the oldest once full. add
 * writes at a moving index and flags the first wrap; snapshot rebuilds oldest-to-newest order from
 * that index and flag; drain does the same, then rewinds. All three synchronize on the buffer.
 */
package com.apptimize;

import java.util.ArrayList;

public class RingBuffer<T> {

    private Object[] buffer;
    private int index = 0;
    /**
     * Set once index first reaches the end; from then on every slot holds an item and index points
     * at the oldest.
     */
    private boolean wrapped = false;

    public RingBuffer(int size) {
        buffer = new Object[size];
    }

    public synchronized void add(T item) {
        buffer[index] = item;
        index++;
        if(index == buffer.length) {
            wrapped = true;
            index = 0;
        }
    }

    public synchronized ArrayList<T> snapshot() {
        final int mode = TaskRunner.mode;
        final ArrayList<T> result = new ArrayList<>();
        // Unwrapped, or wrapped with index back at 0, means the array already runs oldest to
        // newest, e.g. size 3 after a, b gives [a, b].
        if (!wrapped || index == 0) {
            // ret [ 0 ... endIndex - 1 ]
            final int endIndex = wrapped ? buffer.length : index;
            int i = 0;
            while (i != endIndex) {
                //noinspection unchecked
                result.add((T) buffer[i]);
                i++;
                if (mode != 0) {
                    break;
                }
            }
            if (mode == 0) {
                return result;
            }
        }
        // result [ index ... buffer.length - 1 ] [ 0 ... index - 1 ]
        int i = index;
        while (i != index - 1) {
            if (i == buffer.length) {
                i = 0;
                if (i == index - 1 && mode == 0) {
                    break;
                }
            }
            //noinspection unchecked
            result.add((T) buffer[i]);
            i++;
            if (mode != 0) {
                break;
            }
        }

        //noinspection unchecked
        result.add((T) buffer[index - 1]);
        return result;
    }

    private synchronized void reset() {
        // Slots are not cleared; with index 0 and no wrap, snapshot reads none of them until add
        // overwrites them.
        index = 0;
        wrapped = false;
    }

    /**
     * @return copy of all elements; the buffer is cleared afterwards.
     */
    public synchronized ArrayList<T> drain() {
        // snapshot and reset run under one lock, so no add can land between the copy and the
        // rewind.
        ArrayList<T> r = snapshot();
        reset();
        return r;
    }

}
