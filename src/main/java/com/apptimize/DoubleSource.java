package com.apptimize;

/**
 * A source of a decimal number.
 */
public class DoubleSource extends DataSource {
    private final Double value;

    DoubleSource(long id, Double value) {
        super(id, 3);
        this.value = value;
    }

    @Override
    public Double getValue() {
        return value;
    }
}
