package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * A goal node of a configuration tree; it has no children.
 */
public class Goal implements EventNode {
    @Override
    public boolean accept(TypeMatcher visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<EventNode> getChildren() {
        return Collections.emptyList();
    }
}
