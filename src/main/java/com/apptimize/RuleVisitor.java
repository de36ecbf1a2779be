/*
 * Every default visit returns true and does nothing else, so a subclass overrides only the node
 * types it acts on, as ResultRecorder does for ExperimentState and Experiment, and keeps the
 * default answer for the rest.
 */
package com.apptimize;

/**
 * A {@link TypeMatcher} that accepts every node; subclasses override the visits they act on.
 */
public abstract class RuleVisitor implements TypeMatcher {
    @Override
    public boolean visit(ExperimentState experimentState) {
        return true;
    }

    @Override
    public boolean visit(Condition condition) {
        return true;
    }

    @Override
    public boolean visit(Goal goal) {
        return true;
    }

    @Override
    public boolean visit(Experiment experiment) {
        return true;
    }

    @Override
    public boolean visit(Record variant) {
        return true;
    }

    @Override
    public boolean visit(FlagDefinition eventBatch) {
        return true;
    }

    @Override
    public boolean visit(Flags flags) {
        return true;
    }

    @Override
    public boolean visit(RuleDefinition ruleDefinition) {
        return true;
    }
}
