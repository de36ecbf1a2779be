package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * An unchangeable copy of a list, walked from its first element on.
 */
final class ListCopy<T> {
    private final List<T> items;
    private final int from;

    private ListCopy(List<T> items, int from) {
        this.items = items;
        this.from = from;
    }

    static <T> ListCopy<T> of(List<T> list) {
        return new ListCopy<T>(new ArrayList<T>(list), 0);
    }

    boolean isEmpty() {
        return from >= items.size();
    }

    T first() {
        return items.get(from);
    }

    /** The copy without its first element. */
    ListCopy<T> rest() {
        return new ListCopy<T>(items, from + 1);
    }
}
