package com.apptimize;

import android.view.View;

import org.json.JSONException;

/**
 * The app set a property that a state changes: its new value becomes the original to restore
 * later, and the state's value is put back.
 */
class PropertyUpdateTask implements Runnable {
    final BaseViewBinding binding;
    final ViewProperty property;
    final View view;

    PropertyUpdateTask(BaseViewBinding binding, ViewProperty property, View view) {
        this.binding = binding;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        try {
            binding.originalValues.put(property, property.getValue(view));
        } catch (PropertyException e) {
            Log2.logWarning(BaseViewBinding.TAG, property.getName(), e);
            return;
        } catch (JSONException e) {
            Log2.logWarning(BaseViewBinding.TAG, property.getName(), e);
            return;
        }
        new ViewStateUpdateTask(binding, view).run();
    }
}
