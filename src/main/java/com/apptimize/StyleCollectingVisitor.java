/*
 * Visitor that gathers ExperimentDetails into a caller-supplied list. Flags nodes add entries
 * through collectInto, and each RuleDefinition adds its group. Both visits return true.
 */
package com.apptimize;

import java.util.List;

class StyleCollectingVisitor extends RuleVisitor {
    final List<ExperimentDetails> styles;
    final ExperimentState experimentState;

    StyleCollectingVisitor(ExperimentState experimentState, List<ExperimentDetails> styleList) {
        this.experimentState = experimentState;
        this.styles = styleList;
    }

    @Override
    public boolean visit(Flags flags) {
        flags.collectInto(this.styles);
        return true;
    }

    @Override
    public boolean visit(RuleDefinition rule) {
        this.styles.add(rule.toGroup());
        return true;
    }
}
