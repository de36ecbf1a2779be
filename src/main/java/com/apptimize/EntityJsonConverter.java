/*
 * Wraps another JSON converter so that entity metadata travels with the JSON. The delegate does
 * the field mapping, and this wrapper writes or restores the metadata around that step.
 */
package com.apptimize;

import org.json.JSONObject;

public class EntityJsonConverter<E extends PropertyValue> implements TypeConverter<JSONObject, E> {
    private TypeConverter<JSONObject, E> delegate;

    public static <E extends PropertyValue> EntityJsonConverter<E> wrap(TypeConverter<JSONObject, E> delegate) {
        return new EntityJsonConverter<E>(delegate);
    }

    /**
     * This constructor is private, so instances come only from wrap.
     */
    private EntityJsonConverter(TypeConverter<JSONObject, E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject toJson(E entity) {
        JSONObject json = delegate.toJson(entity);
        entity.writeMetadata(json);
        return json;
    }

    @Override
    public E fromJson(JSONObject json) {
        E entity = delegate.fromJson(json);
        entity.applyMetadata(PropertyValue.metadataOf(json));
        return entity;
    }

    @Override
    public Class<JSONObject> getJsonClass() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> getValueClass() {
        // The value class comes from the delegate, but the JSON class is always JSONObject.
        return delegate.getValueClass();
    }
}
