package com.apptimize;

/**
 * Whether a node is a feature flag definition or one of its values (the walk reaches a value right after its
 * definition or a sibling value).
 */
class FlagFilter extends BaseFilter<EventNode, Boolean> {
    FlagFilter() {
        super(EventNode.class, false);
    }

    @Override
    protected Boolean matches(EventNode node) {
        return node instanceof FlagDefinition || (node instanceof Flags && getResult());
    }
}
