package com.apptimize;

/**
 * Selects its own name: the condition compares a constant.
 */
class ConstantSelector extends Selector {
    ConstantSelector(String name) {
        super("", name);
    }

    @Override
    Object select(TargetingContext options) {
        return name;
    }
}
