/*
 * Holds one fixed text, given at construction, and returns it unchanged as the source's value.
 */
package com.apptimize;

/**
 * A source of a text.
 */
public class StringSource extends DataSource {
    private final String value;

    StringSource(long id, String value) {
        super(id, 1);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
