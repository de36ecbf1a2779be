package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * Collects the default values of the feature flags that are on for this user, and their groups of visual
 * changes. A name a variant has set, or another flag has given a default, keeps its value; a second default
 * is reported as a conflict.
 */
class DefaultFlagCollector extends RuleVisitor {
    private final Map<String, NamedValue> defaults;
    private final Map<String, Long> ids;
    private final List<ExperimentDetails> details;
    private final SdkContext context;
    private FlagFilter flagFilter;
    private TargetingFilter targetingFilter;

    DefaultFlagCollector(Map<String, NamedValue> defaults, Map<String, Long> ids, List<ExperimentDetails> details, SdkContext context) {
        this.defaults = defaults;
        this.ids = ids;
        this.details = details;
        this.context = context;
    }

    static void setFlagFilter(DefaultFlagCollector collector, FlagFilter flagFilter) {
        collector.flagFilter = flagFilter;
    }

    static void setTargetingFilter(DefaultFlagCollector collector, TargetingFilter targetingFilter) {
        collector.targetingFilter = targetingFilter;
    }

    @Override
    public boolean visit(Experiment experiment) {
        return flagFilter.getResult();
    }

    @Override
    public boolean visit(RuleDefinition ruleDefinition) {
        return flagFilter.getResult();
    }

    /** Only the values of a flag that is on are walked. */
    @Override
    public boolean visit(FlagDefinition eventBatch) {
        return targetingFilter.getResult();
    }

    @Override
    public boolean visit(Flags flags) {
        if (!flagFilter.getResult() || !targetingFilter.getResult()) {
            return true;
        }
        if (flags instanceof NamedValue) {
            String name = ((NamedValue) flags).getName();
            if (defaults.containsKey(name)) {
                context.getErrorReporter().report(ErrorType.VALUE_CONFLICT);
            } else if (!ids.containsKey(name)) {
                defaults.put(name, (NamedValue) flags);
            }
        }
        flags.collectInto(details);
        return true;
    }
}
