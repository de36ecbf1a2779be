/*
 * Presents a Drawable-valued accessor as a PropertyValue-valued one. Reads wrap the delegate's
 * Drawable with DrawableValue.of. Writes combine the new value with the current one and hand a
 * Drawable back to the delegate.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;

public class ViewPropertyAdapter<V extends View> implements ViewPropertyAccessor<PropertyValue, V>  {
    private static final String TAG = ViewPropertyAdapter.class.getSimpleName();
    private ViewPropertyAccessor<Drawable, V> delegate;
    private ValueContext valueContext;

    public ViewPropertyAdapter(ValueContext valueContext, ViewPropertyAccessor<Drawable, V> delegate) {
        this.valueContext = valueContext;
        this.delegate = delegate;
    }

    @Override
    public Class<V> getViewClass() {
        return delegate.getViewClass();
    }

    @Override
    public Method getMethod() throws NoSuchMethodException {
        return delegate.getMethod();
    }

    /**
     * The current value is read first and the value context is applied to it. The incoming value
     * then merges with it, so the delegate receives only the merged Drawable.
     */
    @Override
    public void applyValue(V view, PropertyValue value) {
        PropertyValue originalValue = getValueFor(view);
        originalValue.applyTo(valueContext);
        Drawable result = value.mergeWith(originalValue);
        delegate.applyValue(view, result);
    }

    @Override
    public PropertyValue getValueFor(V view) {
        return DrawableValue.of(delegate.getValueFor(view));
    }
}
