package com.apptimize;

/**
 * Walks a configuration for the default values of the feature flags that are on (see {@link DefaultFlagCollector}).
 */
class DefaultFlagVisitor extends ExperimentVisitor {
    DefaultFlagVisitor(DefaultFlagCollector collector) {
        super(null, collector);
    }
}
