package com.apptimize;

import android.view.ViewGroup;

/**
 * Binding of a view group: a refresh also restores the original values of views that have
 * left the group since the last one.
 */
public class ViewGroupBinding extends BaseViewBinding {
    public ViewGroupBinding(ViewGroup view, ViewNode parent, Integer position, ViewBindingManager factory) {
        super(view, parent, position, factory);
    }

    @Override
    public void refresh() {
        applyState();
        refreshChildren();
    }
}
