package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

/**
 * Binding of an adapter view (lists, grids, spinners): its children are bound at their adapter
 * positions, so changes follow the items as the list scrolls and views are recycled.
 */
public class AdapterBinding extends ViewGroupBinding {
    public AdapterBinding(AdapterView<?> view, ViewNode parent, Integer position, ViewBindingManager factory) {
        super(view, parent, position, factory);
    }

    @Override
    protected Integer childPosition(View child, int index) {
        View view = getViewRef().get();
        int first = view instanceof AdapterView<?> ? ((AdapterView<?>) view).getFirstVisiblePosition() : 0;
        return Integer.valueOf(first + index);
    }
}
