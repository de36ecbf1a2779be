package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.Collections;

/**
 * The value of a plain drawable; {@link #of} also gives the state-list value of a StateListDrawable.
 */
public class DrawableValue extends PropertyValue {
    private final Drawable drawable;

    private DrawableValue(Drawable drawable) {
        super(new PropertyContext());
        this.drawable = drawable;
    }

    public static PropertyValue of(Drawable drawable) {
        if (drawable instanceof StateListDrawable) {
            return new StateListDrawableValue(new PropertyContext(), (StateListDrawable) drawable,
                    Collections.<int[]>emptyList());
        }
        return new DrawableValue(drawable);
    }

    @Override
    public void applyTo(ValueContext valueContext) {
        if (drawable != null) {
            valueContext.use(drawable);
        }
    }

    /** A plain drawable replaces the original whole. */
    @Override
    public Drawable mergeWith(PropertyValue original) {
        return drawable;
    }

    @Override
    public String getDescription() {
        return String.valueOf(drawable);
    }
}
