/*
 * TypeConverter that passes values through unchanged in both directions and reports the same class
 * as both JSON and value type.
 */
package com.apptimize;

public class IdentityConverter<T> implements TypeConverter<T, T> {

    private Class<T> type;
    public static boolean enabled;

    private IdentityConverter(Class<T> type) {
        this.type = type;
    }

    /**
     * The constructor is private, so this factory is the only way in; each call returns a new
     * instance.
     */
    public static <T> IdentityConverter<T> of(Class<T> type) {
        return new IdentityConverter<>(type);
    }

    @Override
    public T fromJson(T value) {
        return value;
    }

    @Override
    public T toJson(T value) {
        return value;
    }

    @Override
    public Class<T> getJsonClass() {
        return type;
    }

    @Override
    public Class<T> getValueClass() {
        return type;
    }
}
