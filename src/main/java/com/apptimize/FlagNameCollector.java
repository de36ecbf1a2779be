package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the names of the feature flags that are on for this user, and the names of the values that
 * variants picked by hand set.
 */
class FlagNameCollector extends RuleVisitor {
    private final Set<String> names = new HashSet<String>();
    private IdSetCondition experimentFilter;
    private TargetingFilter targetingFilter;

    static void setExperimentFilter(FlagNameCollector collector, IdSetCondition experimentFilter) {
        collector.experimentFilter = experimentFilter;
    }

    static void setTargetingFilter(FlagNameCollector collector, TargetingFilter targetingFilter) {
        collector.targetingFilter = targetingFilter;
    }

    static Set<String> getNames(FlagNameCollector collector) {
        return collector.names;
    }

    /** Only the values of a picked, targeted variant are walked. */
    @Override
    public boolean visit(Experiment experiment) {
        return experimentFilter.getResult() && targetingFilter.getResult();
    }

    @Override
    public boolean visit(Flags flags) {
        if (flags instanceof NamedValue && targetingFilter.getResult()) {
            names.add(((NamedValue) flags).getName());
        }
        return true;
    }

    /** A flag definition whose targeting matches is on; its values are defaults, not flags. */
    @Override
    public boolean visit(FlagDefinition eventBatch) {
        if (targetingFilter.getResult()) {
            names.add(eventBatch.getName());
        }
        return false;
    }

    @Override
    public boolean visit(RuleDefinition ruleDefinition) {
        return false;
    }
}
