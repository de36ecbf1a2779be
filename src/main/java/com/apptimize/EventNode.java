package com.apptimize;

import java.util.List;

/**
 * A node of a configuration tree: it tells a visitor which kind of node it is and lists its children.
 */
public interface EventNode {
    boolean accept(TypeMatcher visitor);

    List<? extends EventNode> getChildren();
}
