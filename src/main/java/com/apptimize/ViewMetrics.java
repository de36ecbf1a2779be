package com.apptimize;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * Geometry of a view in its window, for the editor.
 */
final class ViewMetrics {
    private ViewMetrics() {
    }

    /** What to add to the view's left and top to get its position in the window. */
    static Point getOffset(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    /** Whether some part of the view shows on screen. */
    static boolean isVisibleOnScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }
}
