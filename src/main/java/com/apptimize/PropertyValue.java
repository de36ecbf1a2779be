package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value of a drawable property: applied by merging it with the view's original value. It
 * keeps the metadata the editor sent with it and gives it back on export.
 */
public abstract class PropertyValue {
    // key of the metadata in a value's JSON
    private static final String[] keys = {""/** 0 */};

    private final PropertyContext context;

    protected PropertyValue(PropertyContext context) {
        this.context = context;
    }

    /** Hands the drawables of this value to {@code valueContext}. */
    public abstract void applyTo(ValueContext valueContext);

    /** The drawable to show for this value where the view showed {@code original}. */
    public abstract Drawable mergeWith(PropertyValue original);

    public abstract String getDescription();

    /** Reads the metadata (as {@link #metadataOf} finds it in the value's JSON). */
    public void applyMetadata(JSONObject metadata) {
        context.metadata = metadata;
    }

    public void writeMetadata(JSONObject json) throws JSONException {
        if (context.metadata != null) {
            json.put(keys[0], context.metadata);
        }
    }

    static JSONObject metadataOf(JSONObject json) {
        return json.optJSONObject(keys[0]);
    }
}
