package com.apptimize;

import android.view.View;

/**
 * Binding of a view that was put in the place of another: it keeps the position of the view it
 * replaced, given through {@link #updateId}, whatever its own place in its parent.
 */
public class ReplacementBinding extends BaseViewBinding {
    private ViewNode parent;

    public ReplacementBinding(View view, ViewNode parent, Integer id, ViewBindingManager factory) {
        super(view, parent, id, factory);
        this.parent = parent;
    }

    @Override
    public void update(ViewNode parentNode, Integer position) {
        parent = parentNode;
        if (position != null) {
            super.update(parentNode, position);
        }
    }

    public void updateId(Integer id) {
        super.update(parent, id);
    }
}
