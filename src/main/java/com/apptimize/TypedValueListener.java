package com.apptimize;

import java.util.List;

/**
 * A change that sets a view property: the property's name (its type, for the image loader's
 * parsers) and the value in its JSON form.
 */
public class TypedValueListener extends ValueListener {
    private final String type;
    private final Object value;

    public TypedValueListener(List<AttributeMap> path, String type, Object value) {
        super(path, null);
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
