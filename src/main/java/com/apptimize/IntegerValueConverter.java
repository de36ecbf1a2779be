package com.apptimize;

public class IntegerValueConverter implements TypeConverter<Integer, TypedValue> {
    @Override
    public TypedValue toWrapper(Integer value) {
        return new TypedValue(null, value);
    }

    @Override
    public Integer fromWrapper(TypedValue wrapper) {
        return wrapper.getValue();
    }

    @Override
    public Class<Integer> getValueType() {
        return Integer.class;
    }

    @Override
    public Class<TypedValue> getWrapperType() {
        return TypedValue.class;
    }
}
