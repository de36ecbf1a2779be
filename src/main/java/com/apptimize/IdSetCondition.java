/*
 * Filters Experiment objects by whether their id is in a fixed set of ids; BaseFilter is
 * constructed with false, matches reports membership, and getValue unwraps the Boolean from
 * getResult.
 */
package com.apptimize;

import java.util.Set;

public class IdSetCondition extends BaseFilter<Experiment,Boolean> {
    private final Set<Long> ids;

    public IdSetCondition(final Set<Long> ids) {
        super(Experiment.class, false);
        this.ids = ids;
    }

    public boolean getValue() {
        return getResult().booleanValue();
    }

    public boolean hasIds() {
        return !ids.isEmpty();
    }

    @Override
    protected Boolean matches(Experiment experiment) {
        return ids.contains(experiment.getId());
    }
}
