/*
 * Combines two TypeMatchers into one RuleVisitor by short-circuit AND: each visit overload returns
 * true only when both accept the node, and the second is skipped once the first rejects.
 */
package com.apptimize;

/**
 * Hands each node to a first handler and, when it accepts the node, to a second one.
 */
class CompositeHandler extends RuleVisitor {
    private final TypeMatcher first;
    private final TypeMatcher second;

    CompositeHandler(TypeMatcher first, TypeMatcher second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean visit(ExperimentState experimentState) {
        // Order matters: the second matcher never sees a node the first refused, so its work or
        // side effects only follow an acceptance.
        return first.visit(experimentState) && second.visit(experimentState);
    }

    @Override
    public boolean visit(Experiment experiment) {
        return first.visit(experiment) && second.visit(experiment);
    }

    @Override
    public boolean visit(Flags flags) {
        return first.visit(flags) && second.visit(flags);
    }

    @Override
    public boolean visit(FlagDefinition eventBatch) {
        return first.visit(eventBatch) && second.visit(eventBatch);
    }

    @Override
    public boolean visit(RuleDefinition ruleDefinition) {
        return first.visit(ruleDefinition) && second.visit(ruleDefinition);
    }
}
