package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The root of a bound view tree (an activity's window, or a fragment attached under it): gives the
 * top-level bindings their state and keeps the fragment roots attached under it, one per key.
 */
public class TreeNode implements ViewNode {
    private final ViewState state;
    private final Map<ClassPairKey, TreeNode> attached = new HashMap<ClassPairKey, TreeNode>();

    public TreeNode(ViewState state) {
        this.state = state;
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public List<AttributeMap> getSnapshots() {
        return new ArrayList<AttributeMap>();
    }

    /** A root holds no view, so it has no values of its own to restore. */
    @Override
    public void sync(boolean ignoreFrozen, Set<ViewNode> keep) {
    }

    /**
     * The root of the fragment subtree identified by {@code key}, made with the state
     * {@code context} the first time the key is attached.
     */
    public synchronized TreeNode attach(ClassPairKey key, ViewState context) {
        TreeNode node = attached.get(key);
        if (node == null) {
            node = new TreeNode(context);
            attached.put(key, node);
        }
        return node;
    }
}
