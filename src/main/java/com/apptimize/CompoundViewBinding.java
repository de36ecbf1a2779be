package com.apptimize;

import android.view.View;

/**
 * Binding of a compound view whose children come from an adapter's factory: a child made by the
 * factory is bound at the id the factory was given for it (see ViewTracker), others at their index.
 */
public class CompoundViewBinding extends BaseViewBinding {
    private final ViewTracker tracker;

    public CompoundViewBinding(View view, ViewNode parent, Integer position, ViewBindingManager factory) {
        super(view, parent, position, factory);
        this.tracker = factory.getViewTracker();
    }

    @Override
    public void refresh() {
        applyState();
        refreshChildren();
    }

    @Override
    protected Integer childPosition(View child, int index) {
        Integer id = tracker.getViewId(child);
        return id != null ? id : super.childPosition(child, index);
    }
}
