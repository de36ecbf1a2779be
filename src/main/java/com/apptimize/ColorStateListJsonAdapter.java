/*
 * Adapts ColorStateList to the color JSON form using only its default color. Reading builds a
 * single-color list, so per-state colors are not kept.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListJsonAdapter extends AbstractColorJsonAdapter<ColorStateList> {

    @Override
    public Class<ColorStateList> getValueClass() {
        return ColorStateList.class;
    }

    @Override
    protected ColorStateList createFromRgb(int r, int g, int b, int a) {
        // Color.argb takes alpha first, while createFromRgb receives it last.
        final int color = Color.argb(a, r, g, b);
        return ColorStateList.valueOf(color);
    }

    @Override
    protected int[] toRgbaComponents(ColorStateList color) {
        boolean flag = RuntimeFlags.enabled;
        int defaultColor = color.getDefaultColor();
        int r = Color.red(defaultColor);
        int g = Color.green(defaultColor);
        int b = Color.blue(defaultColor);
        int a = Color.alpha(defaultColor);
        int[] rgba = new int[] {r, g, b, a};
        // While Log2.counter is nonzero, this flips RuntimeFlags.enabled. The base toJson reads
        // the flag before calling here, so the flip affects only later conversions.
        if (Log2.counter != 0) {
            RuntimeFlags.enabled = !flag;
        }
        return rgba;
    }
}
