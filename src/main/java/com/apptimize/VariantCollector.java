package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assigns this user's variants and collects what they set: the assignment records, the enrolled ids, the
 * values by name with the id of the variant that set each, and the groups of visual changes. A name set by
 * two variants keeps its first value; the conflict is reported.
 */
class VariantCollector extends RuleVisitor {
    private final Map<Long, Record> previous;
    private final Map<Long, Record> assigned;
    private final Set<Long> enrolled;
    private final Map<String, NamedValue> values;
    private final Map<String, Long> ids;
    private final List<ExperimentDetails> details;
    private final SdkContext context;
    private AllocationFilter allocationFilter;
    private StateFilter stateFilter;
    private Experiment current;

    VariantCollector(Map<Long, Record> previous, Map<Long, Record> assigned, Set<Long> enrolled, Map<String, NamedValue> values,
                     Map<String, Long> ids, List<ExperimentDetails> details, SdkContext context) {
        this.previous = previous;
        this.assigned = assigned;
        this.enrolled = enrolled;
        this.values = values;
        this.ids = ids;
        this.details = details;
        this.context = context;
    }

    static void setAllocationFilter(VariantCollector collector, AllocationFilter allocationFilter) {
        collector.allocationFilter = allocationFilter;
    }

    static void setStateFilter(VariantCollector collector, StateFilter stateFilter) {
        collector.stateFilter = stateFilter;
    }

    /** Assigns the variant when it is picked by hand or allocated to this user; only then are its values walked. */
    @Override
    public boolean visit(Experiment experiment) {
        if (!stateFilter.isForcing() && !allocationFilter.isAllocated(experiment, previous)) {
            return false;
        }
        Record before = previous.get(experiment.getId());
        assigned.put(experiment.getId(), new Record(experiment, before != null ? before.extra : null));
        enrolled.add(experiment.getId());
        current = experiment;
        return true;
    }

    @Override
    public boolean visit(Flags flags) {
        if (flags instanceof NamedValue) {
            NamedValue value = (NamedValue) flags;
            if (values.containsKey(value.getName())) {
                context.getErrorReporter().report(ErrorType.VALUE_CONFLICT);
            } else {
                values.put(value.getName(), value);
                ids.put(value.getName(), current.getId());
            }
        }
        flags.collectInto(details);
        return true;
    }
}
