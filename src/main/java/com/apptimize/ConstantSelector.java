package com.apptimize;

/**
 * Selects its own name: the condition compares a constant.
 */
class ConstantSelector extends Selector {
    ConstantSelector(String name) {
        super("", name);
    }

    @Override
    Object select(JsonOptions2 options) {
        return name;
    }
}
