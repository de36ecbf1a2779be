package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The visual changes that reach one node of a bound view tree. A state keeps the changes whose
 * selector path has matched every level down to its node; deriving the state of a child matches
 * the next level against the child's snapshot. Changes whose path ends at the child become its
 * properties, listeners and actions.
 */
public class ViewState {
    private static final ViewState EMPTY = new ViewState(null, Collections.<ValueListener>emptyList(), 0);

    private final Integer version;
    private final List<ValueListener> pending;
    private final int depth;
    private final List<TypedValueListener> properties = new ArrayList<TypedValueListener>();
    private final List<ValueListener> valueListeners = new ArrayList<ValueListener>();
    private final List<ViewAction> actions = new ArrayList<ViewAction>();

    /** The state at the root of a view tree, holding the changes of one configuration version. */
    public ViewState(Integer version, List<? extends ValueListener> changes) {
        this(version, new ArrayList<ValueListener>(), 0);
        for (ValueListener change : changes) {
            if (!change.getPath().isEmpty()) {
                pending.add(change);
            }
        }
    }

    private ViewState(Integer version, List<ValueListener> pending, int depth) {
        this.version = version;
        this.pending = pending;
        this.depth = depth;
    }

    public static ViewState empty() {
        return EMPTY;
    }

    public boolean isEmpty() {
        return pending.isEmpty() && properties.isEmpty() && valueListeners.isEmpty() && actions.isEmpty();
    }

    public List<ValueListener> getValueListeners() {
        return valueListeners;
    }

    public List<ViewAction> getActions() {
        return actions;
    }

    public Integer getVersion() {
        return version;
    }

    public List<TypedValueListener> getProperties() {
        return properties;
    }

    /**
     * The state of a child node described by {@code snapshot}; {@code lookup} gives the child's
     * property values for selector attributes the snapshot lacks.
     */
    public ViewState derive(AttributeMap snapshot, ValueLookup lookup) {
        ViewState state = new ViewState(version, new ArrayList<ValueListener>(), depth + 1);
        for (ValueListener change : pending) {
            List<AttributeMap> path = change.getPath();
            if (path.get(depth).countMatches(snapshot, lookup) < 0) {
                continue;
            }
            if (depth + 1 < path.size()) {
                state.pending.add(change);
            } else if (change instanceof TypedValueListener) {
                state.properties.add((TypedValueListener) change);
            } else if (change instanceof ViewAction) {
                state.actions.add((ViewAction) change);
            } else {
                state.valueListeners.add(change);
            }
        }
        return state;
    }
}
