package com.apptimize;

/**
 * How a message goes into the event log: written to storage at once, or kept in the queue
 * until the next write.
 */
enum DispatchMode {
    IMMEDIATE,
    BATCH
}
