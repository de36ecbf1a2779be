package com.apptimize;

/**
 * Whether a variant applies to this user before allocation. While variants are picked by hand (forced), only
 * the picked ones apply, whatever their targeting and state; otherwise a variant applies when its targeting
 * matches and its experiment is running.
 */
class StateFilter extends BaseFilter<Experiment, Boolean> {
    private ParentFilter parentFilter;
    private TargetingFilter targetingFilter;
    private IdSetCondition experimentFilter;

    StateFilter() {
        super(Experiment.class, false);
    }

    static void setParentFilter(StateFilter filter, ParentFilter parentFilter) {
        filter.parentFilter = parentFilter;
    }

    static void setTargetingFilter(StateFilter filter, TargetingFilter targetingFilter) {
        filter.targetingFilter = targetingFilter;
    }

    static void setExperimentFilter(StateFilter filter, IdSetCondition experimentFilter) {
        filter.experimentFilter = experimentFilter;
    }

    @Override
    protected Boolean matches(Experiment experiment) {
        if (!parentFilter.getResult()) {
            return false;
        }
        if (isForcing()) {
            return experimentFilter.getResult();
        }
        return targetingFilter.getResult() && experiment.isRunning();
    }

    /** True while variants are picked by hand. */
    boolean isForcing() {
        return experimentFilter.hasIds();
    }
}
