package com.apptimize;

/**
 * Walks a configuration for the names of the feature flags that are on (see {@link FlagNameCollector}).
 */
class FlagVisitor extends ExperimentVisitor {
    FlagVisitor(FlagNameCollector collector) {
        super(null, collector);
    }
}
