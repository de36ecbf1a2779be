package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * Receives the drawables of the property values applied through it.
 */
public interface ValueContext {
    void use(Drawable drawable);
}
