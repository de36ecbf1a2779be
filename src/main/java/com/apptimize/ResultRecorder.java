package com.apptimize;

/**
 * Records what processing leaves for the session: the configuration's session settings, pinned while
 * variants are picked by hand.
 */
class ResultRecorder extends RuleVisitor {
    private final ResultCollector results;
    private StateFilter stateFilter;

    ResultRecorder(ResultCollector results) {
        this.results = results;
    }

    static void setStateFilter(ResultRecorder recorder, StateFilter stateFilter) {
        recorder.stateFilter = stateFilter;
    }

    @Override
    public boolean visit(ExperimentState experimentState) {
        results.add(experimentState.getSession());
        return true;
    }

    @Override
    public boolean visit(Experiment experiment) {
        if (stateFilter.isForcing()) {
            results.pin();
        }
        return true;
    }
}
