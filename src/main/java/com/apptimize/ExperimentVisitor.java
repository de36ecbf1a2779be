package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Walks a configuration depth first for one user. Each node is shown to every filter first, then handed to
 * the handler; the node's children are walked only when the handler accepts the node.
 */
public class ExperimentVisitor extends RuleVisitor {
    private final String userId;
    private final TypeMatcher handler;
    private final List<BaseFilter<?, ?>> filters = new ArrayList<BaseFilter<?, ?>>();
    private final Deque<EventNode> parents = new ArrayDeque<EventNode>();

    public ExperimentVisitor(String userId, TypeMatcher handler) {
        this.userId = userId;
        this.handler = handler;
    }

    /** Adds a filter; an allocation filter buckets this visitor's user. */
    public ExperimentVisitor addFilter(BaseFilter<?, ?> filter) {
        if (filter instanceof AllocationFilter) {
            ((AllocationFilter) filter).setUserId(userId);
        }
        filters.add(filter);
        return this;
    }

    /** The parent of the node being visited, or null at the root. */
    EventNode getParent() {
        return parents.peek();
    }

    @Override
    public boolean visit(ExperimentState experimentState) {
        walk(experimentState);
        return true;
    }

    private void walk(EventNode node) {
        for (BaseFilter<?, ?> filter : filters) {
            filter.apply(node);
        }
        if (!node.accept(handler)) {
            return;
        }
        parents.push(node);
        try {
            for (EventNode child : node.getChildren()) {
                walk(child);
            }
        } finally {
            parents.pop();
        }
    }
}
