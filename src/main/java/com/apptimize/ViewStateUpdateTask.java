/*
 * Applies a binding's current property values to a view in two passes. The first pass resolves
 * every property named in the binding's current state and passes the resolved set to
 * restoreOriginals. The second pass resolves each property again and stores its present value as
 * the original if none is stored yet. It then sets the new value when it differs under
 * JsonUtils.jsonEquals. The binding's updating flag is true around each read and write, and layout
 * is requested only after a change.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

class ViewStateUpdateTask implements Runnable {
    final View view;
    final BaseViewBinding viewBinding;
    /**
     * Entry 2 is a format string taking the view and the change type; entries 0 and 1 are prefixes
     * placed before a property name in warnings.
     */
    private static final String[] messages;

    ViewStateUpdateTask(BaseViewBinding viewBinding, View view) {
        this.viewBinding = viewBinding;
        this.view = view;
    }

    @Override
    public void run() {
        // When ViewBindingManager.instanceCount is nonzero, each loop below stops after its first
        // entry.
        int flag = ViewBindingManager.instanceCount;
        Set properties = new HashSet();
        for (TypedValueListener change : this.viewBinding.currentState.getProperties()) {
            ViewProperty property = this.viewBinding.propertyResolver.findProperty(this.view, change.getType());
            if (property != null) {
                properties.add(property);
            }
            if (flag != 0) {
                break;
            }
        }
        // The set holds only properties that resolved for this view; unresolved ones are logged in
        // the next loop.
        this.viewBinding.restoreOriginals(properties);
        boolean needsLayout = false;
        for (TypedValueListener change : this.viewBinding.currentState.getProperties()) {
            ViewProperty property = this.viewBinding.propertyResolver.findProperty(this.view, change.getType());
            if (property == null) {
                // The message names both the view and the change type that failed to resolve.
                Log2.logWarning(BaseViewBinding.TAG, String.format(messages[2], this.view.toString(), change.getType()));
                if (flag == 0) {
                    continue;
                }
            }
            // The previous flag is saved and restored in finally, so nested updates leave updating
            // as they found it, even when a property throws.
            boolean oldUpdating = this.viewBinding.updating;
            this.viewBinding.updating = true;
            try {
                Object currentValue = property.getValue(this.view);
                // Only the first value seen is kept. For example, if the original is 10 and 20 is
                // applied, the next run reads 20 but 10 stays stored.
                if (!this.viewBinding.originalValues.containsKey(property)) {
                    this.viewBinding.originalValues.put(property, currentValue);
                }
                // Equal values are skipped, so setValue is not called and needsLayout stays false
                // when nothing changed.
                if (!JsonUtils.jsonEquals(currentValue, change.getValue())) {
                    property.setValue(this.view, change.getValue());
                    needsLayout = true;
                }
            } catch (JSONException e) {
                // Failures are logged per property by name, and the loop continues with the next
                // change.
                Log2.forceWarning(BaseViewBinding.TAG, messages[1] + property.getName(), e);
            } catch (PropertyException e) {
                Log2.forceWarning(BaseViewBinding.TAG, messages[0] + property.getName(), e);
            } finally {
                this.viewBinding.updating = oldUpdating;
            }
            if (flag != 0) {
                break;
            }
        }
        // Layout is requested only when some value changed and at least one original is stored.
        if (!this.viewBinding.originalValues.isEmpty() && needsLayout) {
            this.view.requestLayout();
        }
    }

    static {
        // Decodes the obfuscated message table.
        String[] encoded = {"", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            // Same position-keyed XOR as the other tables, with five different keys.
            for (int position = 0; position < charArray.length; position++) {
                char key;
                switch (position % 5) {
                    case 0:
                        key = 'F';
                        break;
                    case 1:
                        key = 'k';
                        break;
                    case 2:
                        key = 'Q';
                        break;
                    case 3:
                        key = 21;
                        break;
                    default:
                        key = 29;
                        break;
                }
                charArray[position] = (char) (charArray[position] ^ key);
            }
            decoded[index] = new String(charArray).intern();
        }
        messages = decoded;
    }
}
