package com.apptimize;

import java.util.List;

/**
 * Whether a node's targeting matches this request: any of its setting conditions matching is enough,
 * otherwise all its target conditions must match. A condition that cannot be decided does not match.
 */
class TargetingFilter extends BaseFilter<TargetedNode, Boolean> {
    private final TargetingContext targeting;

    TargetingFilter(TargetingContext targeting) {
        super(TargetedNode.class, true);
        this.targeting = targeting;
    }

    @Override
    protected Boolean matches(TargetedNode node) {
        return isTargeted(node, targeting);
    }

    static boolean isTargeted(TargetedNode node, TargetingContext targeting) {
        if (matchCount(node.getSettingConditions(), targeting) > 0) {
            return true;
        }
        List<Condition> conditions = node.getTargetConditions();
        return matchCount(conditions, targeting) == conditions.size();
    }

    private static int matchCount(List<Condition> conditions, TargetingContext targeting) {
        int count = 0;
        for (Condition condition : conditions) {
            if (Boolean.TRUE.equals(condition.evaluate(targeting))) {
                count++;
            }
        }
        return count;
    }
}
