package com.apptimize;

/**
 * A source of a true or false.
 */
public class PrimitiveSource extends DataSource {
    private final Boolean value;

    PrimitiveSource(long id, Boolean value) {
        super(id, 0);
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return value;
    }
}
