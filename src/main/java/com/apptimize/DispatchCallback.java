package com.apptimize;

/**
 * Collects the session settings of a configuration that has just arrived.
 */
class DispatchCallback extends RuleVisitor {
    private final ResultCollector results;

    DispatchCallback(ResultCollector results) {
        this.results = results;
    }

    /** Takes the settings; the configuration's nodes need no visit. */
    @Override
    public boolean visit(ExperimentState experimentState) {
        results.add(experimentState.getSession());
        return false;
    }
}
