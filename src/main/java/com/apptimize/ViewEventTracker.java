package com.apptimize;

import android.view.ViewTreeObserver;
import android.widget.AdapterView;

/**
 * Keeps the bindings of adapter views current: after each layout or scroll of the window, the
 * adapter view's binding is refreshed on the main thread, so its children are rebound at their
 * new adapter positions.
 */
class ViewEventTracker {
    private final ViewBindingManager manager;

    ViewEventTracker(ViewBindingManager manager, SdkContext context) {
        this.manager = manager;
    }

    void trackAdapterView(AdapterView<?> view, AdapterBinding binding) {
        final AdapterViewUpdater updater = new AdapterViewUpdater(this, binding);
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                manager.getScheduler().post(updater);
            }
        });
        observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                manager.getScheduler().post(updater);
            }
        });
    }
}
