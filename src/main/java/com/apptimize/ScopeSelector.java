package com.apptimize;

/**
 * Selects the set of names a plugin scope holds, for INTERSECTS.
 */
class ScopeSelector extends Selector {
    ScopeSelector(String name) {
        super("", name);
    }

    @Override
    Object select(TargetingContext options) {
        return options.getPluginSets() == null ? null : options.getPluginSets().get(name);
    }
}
