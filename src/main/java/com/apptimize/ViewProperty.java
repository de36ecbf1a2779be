package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named view property that visual changes set: the accessor reads and writes the view's value,
 * the converter maps it to and from the JSON form that states, selectors and the editor use.
 *
 * @param <S> the JSON form
 * @param <T> the value the view takes
 * @param <V> the view class
 */
public class ViewProperty<S, T, V> {
    // keys of the exported property: its name, its value
    private static final String[] keys = {""/** 0 */, ""/** 1 */};

    private final String name;
    private final TypeConverter<S, T> converter;
    private final ViewPropertyAccessor<T, V> accessor;
    Method hookedMethod;

    public ViewProperty(String name, TypeConverter<S, T> converter, ViewPropertyAccessor<T, V> accessor) {
        this.name = name;
        this.converter = converter;
        this.accessor = accessor;
    }

    public String getName() {
        return name;
    }

    public TypeConverter<S, T> getValueConverter() {
        return converter;
    }

    public ViewPropertyAccessor<T, V> getAccessor() {
        return accessor;
    }

    public void setHookedMethod(Method method) {
        hookedMethod = method;
    }

    /** The view's current value, in JSON form. */
    public S getValue(Object view) throws JSONException {
        return converter.toJson(accessor.getValueFor(asView(view)));
    }

    /** Sets the view's value from its JSON form. */
    public void setValue(Object view, Object value) throws JSONException {
        Class<S> jsonClass = converter.getJsonClass();
        if (!jsonClass.isInstance(value)) {
            throw new IncompatibleValueException(name + ": " + value);
        }
        accessor.applyValue(asView(view), converter.fromJson(jsonClass.cast(value)));
    }

    public JSONObject toJson(View view) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(keys[0], name);
        json.put(keys[1], getValue(view));
        return json;
    }

    private V asView(Object view) {
        Class<V> viewClass = accessor.getViewClass();
        if (!viewClass.isInstance(view)) {
            throw new IncompatibleValueException(name + ": " + view);
        }
        return viewClass.cast(view);
    }
}
