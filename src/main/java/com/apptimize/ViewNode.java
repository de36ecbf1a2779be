package com.apptimize;

import java.util.List;
import java.util.Set;

/**
 * A node of a bound view tree, as its children see it.
 */
public interface ViewNode {
    ViewState getState();

    /** The snapshots of this node and its ancestors, root first, in a new list the caller may extend. */
    List<AttributeMap> getSnapshots();

    /**
     * Restores the original values of this node, unless it is in {@code keep}, and syncs its
     * children the same way; a frozen node is skipped unless {@code ignoreFrozen}.
     */
    void sync(boolean ignoreFrozen, Set<ViewNode> keep);
}
