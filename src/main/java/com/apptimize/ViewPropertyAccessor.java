package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reads and writes one property on views of one class.
 *
 * @param <T> the value the view takes
 * @param <V> the view class
 */
public interface ViewPropertyAccessor<T, V> {
    Class<V> getViewClass();

    /** The setter through which the app changes this property; it is hooked to put changed values back. */
    Method getMethod() throws NoSuchMethodException;

    void applyValue(V view, T value);

    T getValueFor(V view);
}
