/*
 * Wraps one group of visual changes as a configuration value; that group is its listener group and
 * is what collectInto adds when a walk such as the default-flag collector gathers groups.
 */
package com.apptimize;

import java.util.List;

/**
 * A value that is a group of visual changes.
 */
public class DetailsValue extends Flags implements ItemWithListeners {
    private final ExperimentDetails details;

    public DetailsValue(ExperimentDetails details, RuleSet rules, DeviceInfo deviceInfo) {
        super(rules, deviceInfo);
        this.details = details;
    }

    ExperimentDetails getDetails() {
        return details;
    }

    @Override
    public ExperimentDetails getListenerGroup() {
        return details;
    }

    @Override
    void collectInto(List<ExperimentDetails> list) {
        list.add(details);
    }
}
