package com.apptimize;

/**
 * A filter a visitor applies to the nodes of a config tree. It checks the nodes of one type and
 * keeps the result of the last one it checked; nodes of other types leave the result as it is.
 *
 * @param <T> the node type checked
 * @param <R> the result type
 */
public abstract class BaseFilter<T, R> {
    private final Class<T> type;
    private R result;

    protected BaseFilter(Class<T> type, R initialResult) {
        this.type = type;
        this.result = initialResult;
    }

    /** The result for a node of this filter's type. */
    protected abstract R matches(T node);

    /** Checks the node if it is of this filter's type, and returns the current result. */
    public R apply(Object node) {
        if (type.isInstance(node)) {
            result = matches(type.cast(node));
        }
        return result;
    }

    public R getResult() {
        return result;
    }
}
