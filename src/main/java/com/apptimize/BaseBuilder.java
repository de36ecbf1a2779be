package com.apptimize;

/**
 * Base of the library's builders; setters return {@link #self()}, typed as the concrete builder.
 *
 * @param <T> the concrete builder type
 */
public abstract class BaseBuilder<T> {
    protected abstract T self();
}
