/*
 * Converts between a JSON Integer and a TypedValue, wrapping the number with a null first argument
 * and unwrapping it through getValue.
 */
package com.apptimize;

public class IntegerValueConverter implements TypeConverter<Integer, TypedValue> {
    @Override
    public TypedValue fromJson(Integer value) {
        return new TypedValue(null, value);
    }

    @Override
    public Integer toJson(TypedValue wrapper) {
        return wrapper.getValue();
    }

    @Override
    public Class<Integer> getJsonClass() {
        return Integer.class;
    }

    @Override
    public Class<TypedValue> getValueClass() {
        return TypedValue.class;
    }
}
