/*
 * Creates and caches one binding per view, picking the binding type from the kind of view, and
 * exposes the shared collaborators that bindings use through its getters. bindView reuses a cached
 * binding by refreshing its parent node and id. Otherwise it builds a new binding, stores it and
 * initializes it. bindExistingView does the same with ReplacementBinding. Bindings live in a
 * WeakHashMap keyed by view.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewBindingManager {
    private static final String[] strings = {""/** 0 */, ""/** 1 */};
    private static final String TAG = ViewBindingManager.class.getSimpleName();

    public static int instanceCount;

    private final PropertyRegistry propertyRegistry;
    private final MainThreadScheduler scheduler;
    private final PayloadSink eventSink;
    private final ViewEventTracker viewEventTracker;
    private final ViewGroupDetector viewGroupChecker;
    private final ViewCallbackHelper viewCallbackHelper;
    private final ViewLifecycleTracker viewLifecycleTracker;
    private final ViewTracker viewTracker;
    private final SdkContext context;

    /**
     * The excluded class is loaded by name on every call. If it cannot be found, every view is
     * treated as bindable.
     */
    public boolean shouldBind(View view) {
        try {
            Class<?> excludedType = Class.forName(strings[1]);
            return !excludedType.isInstance(view);
        }
        catch (ClassNotFoundException e) {
            Log2.logWarning(TAG, strings[0], e);
            return true;
        }
    }

    /**
     * Read and written only through the synchronized putBinding and getBinding, since WeakHashMap
     * itself is not synchronized.
     */
    private final Map<View, ViewBinding> bindings = new WeakHashMap<View, ViewBinding>();

    public ViewBindingManager(ClassLoader loader,
                              PropertyRegistry propertyRegistry,
                              MainThreadScheduler scheduler,
                              PayloadSink eventSink,
                              SdkContext context) {
        if (Log2.flags != 0) {
            ++instanceCount;
        }
        this.propertyRegistry = propertyRegistry;
        this.scheduler = scheduler;
        this.eventSink = eventSink;
        this.viewEventTracker = new ViewEventTracker(this, context);
        this.viewGroupChecker = new ViewGroupDetector(context);
        this.viewCallbackHelper = new ViewCallbackHelper(this);
        this.viewLifecycleTracker = new ViewLifecycleTracker(this);
        this.viewTracker = new ViewTracker(this, loader, context);
        this.context = context;
    }

    /**
     * Candidates are checked in this order: AdapterView, supported ViewGroup, supported compound
     * view, then BaseViewBinding; the first match wins. A ListView is also a ViewGroup, but it
     * gets an AdapterBinding. When instanceCount is non-zero, every check falls through and the
     * view ends up with a BaseViewBinding. Each binding is stored before initialize runs. hookView
     * runs even for views already bound.
     */
    public ViewBinding bindView(View view, ViewNode parentViewNode, Integer id) {
        boolean inner = instanceCount != 0;
        ViewBinding result = null;
        viewTracker.hookView(view);
        ViewBinding existingBinding = getBinding(view);
        if (existingBinding == null) {
            if (view instanceof AdapterView<?>) {
                AdapterBinding container = new AdapterBinding((AdapterView<?>) view, parentViewNode, id, this);
                viewEventTracker.trackAdapterView((AdapterView<?>) view, container);
                result = container;
                if (!inner) {
                    putBinding(view, result);
                    result.initialize();
                    return result;
                }
            }
            if (ViewGroupDetector.isSupportedViewGroup(view)) {
                ViewGroupBinding container = new ViewGroupBinding((ViewGroup) view, parentViewNode, id, this);
                result = container;
                if (!inner) {
                    putBinding(view, result);
                    result.initialize();
                    return result;
                }
            }
            if (ViewTracker.isViewSupported(view)) {
                CompoundViewBinding container = new CompoundViewBinding(view, parentViewNode, id, this);
                result = container;
                if (!inner) {
                    putBinding(view, result);
                    result.initialize();
                    return result;
                }
            }
            result = new BaseViewBinding(view, parentViewNode, id, this);
            putBinding(view, result);
            result.initialize();
        } else {
            // An existing binding keeps its type; only its parent node and id change.
            existingBinding.update(parentViewNode, id);
            result = existingBinding;
        }
        return result;
    }

    /**
     * Only a ReplacementBinding is reused; a binding of any other type for the view is replaced by
     * a new ReplacementBinding. On reuse, update receives null and the id is applied separately
     * through updateId.
     */
    public ViewBinding bindExistingView(View view, ViewNode parentViewNode, Integer id) {
        ViewBinding existingBinding = getBinding(view);
        if (existingBinding != null && existingBinding instanceof ReplacementBinding) {
            existingBinding.update(parentViewNode, null);
            ((ReplacementBinding) existingBinding).updateId(id);
            return existingBinding;
        }

        // Replacing an adapter view or supported group view is reported, but the replacement still
        // goes ahead.
        if (view instanceof AdapterView<?> ||
                ViewGroupDetector.isSupportedViewGroup(view)) {
            context.getErrorReporter().report(ErrorType.REPLACED_CONTAINER_VIEW);
        }
        existingBinding = new ReplacementBinding(view, parentViewNode, id, this);
        putBinding(view, existingBinding);
        existingBinding.initialize();
        return existingBinding;
    }

    public synchronized void putBinding(View view, ViewBinding binding) {
        bindings.put(view, binding);
    }

    public synchronized ViewBinding getBinding(View view) {
        return bindings.get(view);
    }

    public PropertyRegistry getPropertyRegistry() {
        return propertyRegistry;
    }

    public MainThreadScheduler getScheduler() {
        return scheduler;
    }

    public PayloadSink getEventSink() {
        return eventSink;
    }

    public ViewTracker getViewTracker() {
        return viewTracker;
    }

}
