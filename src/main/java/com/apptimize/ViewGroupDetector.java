package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/**
 * Tells which views get a view-group binding.
 */
class ViewGroupDetector {
    ViewGroupDetector(SdkContext context) {
    }

    static boolean isSupportedViewGroup(View view) {
        return view instanceof ViewGroup;
    }
}
