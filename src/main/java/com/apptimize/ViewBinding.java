package com.apptimize;

import java.lang.reflect.Method;
import java.util.Set;

import org.json.JSONObject;

/**
 * The binding of one view: applies the state its parent passes down, keeps the view's original
 * values, binds the children and exports the view for the editor.
 */
public interface ViewBinding extends ViewNode {
    /** Applies the state and binds the children, once the binding is registered. */
    void initialize();

    void refresh();

    void update(ViewNode parentNode, Integer position);

    void freeze();

    void applyState();

    JSONObject getJson();

    /** Rebinds the children, restoring the original values of views that are no longer children. */
    void refreshChildren();

    void collectNodes(Set<ViewNode> viewNodes);

    /** The app changed {@code property} through {@code method}: put the state's value back. */
    void trackMethod(ViewProperty property, Method method);

    void fireStartActions();

    void fireStopActions();
}
