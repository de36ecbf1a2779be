package com.apptimize;

/**
 * Whether a variant is one of the configuration's own, listed at its top level.
 */
class ParentFilter extends BaseFilter<Experiment, Boolean> {
    private ExperimentVisitor visitor;

    ParentFilter() {
        super(Experiment.class, false);
    }

    static void setVisitor(ParentFilter filter, ExperimentVisitor visitor) {
        filter.visitor = visitor;
    }

    @Override
    protected Boolean matches(Experiment experiment) {
        return visitor.getParent() instanceof ExperimentState;
    }
}
