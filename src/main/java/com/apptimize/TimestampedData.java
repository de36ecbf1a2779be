package com.apptimize;

/**
 * Data that carries the time it was made at, if known.
 */
public interface TimestampedData {
    Long getTimestamp();
}
