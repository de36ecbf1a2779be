package com.apptimize;

/**
 * Lets through to the collectors the variants that apply and their values: a value's own targeting must
 * match too, unless its variant was picked by hand. Feature flag definitions and detail rules are not let
 * through: they are handled on their own.
 */
class VariantFilter extends RuleVisitor {
    private TargetingFilter targetingFilter;
    private IdSetCondition experimentFilter;
    private StateFilter stateFilter;

    static void setTargetingFilter(VariantFilter filter, TargetingFilter targetingFilter) {
        filter.targetingFilter = targetingFilter;
    }

    static void setExperimentFilter(VariantFilter filter, IdSetCondition experimentFilter) {
        filter.experimentFilter = experimentFilter;
    }

    static void setStateFilter(VariantFilter filter, StateFilter stateFilter) {
        filter.stateFilter = stateFilter;
    }

    @Override
    public boolean visit(Experiment experiment) {
        return stateFilter.getResult();
    }

    @Override
    public boolean visit(Flags flags) {
        return experimentFilter.getResult() || targetingFilter.getResult();
    }

    @Override
    public boolean visit(FlagDefinition eventBatch) {
        return false;
    }

    @Override
    public boolean visit(RuleDefinition ruleDefinition) {
        return false;
    }
}
