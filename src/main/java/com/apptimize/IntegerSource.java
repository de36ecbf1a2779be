package com.apptimize;

/**
 * A source of a whole number.
 */
public class IntegerSource extends DataSource {
    private final Integer value;

    IntegerSource(long id, Integer value) {
        super(id, 2);
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }
}
