/*
 * Answers selector matching with a view's property values, looked up by property name in the
 * registry; where the binding has changed a property, the value stored in the originals map is
 * returned instead, so matching sees the app's own value rather than a visual change's.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;

/**
 * Gives a view's property values, by property name, to selector matching; a property the
 * binding changed gives its original value.
 */
class ViewValueSource implements ValueLookup {
    private final PropertyRegistry registry;
    private final View view;
    private final Map<ViewProperty<?, ?, ?>, Object> originals;

    ViewValueSource(PropertyRegistry registry, View view, Map<ViewProperty<?, ?, ?>, Object> originals) {
        this.registry = registry;
        this.view = view;
        this.originals = originals;
    }

    @Override
    public Object get(String key) {
        ViewProperty<?, ?, ?> property = registry.findProperty(view, key);
        if (property == null) {
            return null;
        }
        try {
            // Values are unwrapped from their JSON form before matching; a missing property, a
            // property that fails to read or a value that fails to convert all give null, and the
            // last two are logged.
            return JsonUtils.unwrap(originals.containsKey(property) ? originals.get(property) : property.getValue(view));
        } catch (PropertyException e) {
            Log2.logDebug(BaseViewBinding.TAG, key, e);
        } catch (JSONException e) {
            Log2.logDebug(BaseViewBinding.TAG, key, e);
        }
        return null;
    }
}
