package com.apptimize;

/**
 * Parses a String into a Long; throws NumberFormatException when it is not one.
 */
final class LongParser implements Parser<Long> {
    @Override
    public Long parse(String data) {
        return Long.valueOf(data);
    }
}
