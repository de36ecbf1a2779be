package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Picks each experiment's variant for this user: the user's bucket, a hash of the user id and the
 * experiment's name, falls into one variant's share of the experiment's total. A variant assigned before
 * is kept while the experiment still offers it.
 */
class AllocationFilter extends BaseFilter<Experiment, Boolean> {
    private String userId;
    private final Map<String, List<Experiment>> experiments = new HashMap<String, List<Experiment>>();
    private final Map<String, Experiment> picked = new HashMap<String, Experiment>();

    AllocationFilter() {
        super(Experiment.class, false);
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public Boolean apply(Object node) {
        if (node instanceof ExperimentState) {
            experiments.clear();
            picked.clear();
            for (Experiment variant : ((ExperimentState) node).getExperiments()) {
                List<Experiment> variants = experiments.get(variant.getName());
                if (variants == null) {
                    variants = new ArrayList<Experiment>();
                    experiments.put(variant.getName(), variants);
                }
                variants.add(variant);
            }
            for (Map.Entry<String, List<Experiment>> entry : experiments.entrySet()) {
                picked.put(entry.getKey(), pick(entry.getKey(), entry.getValue()));
            }
        }
        return super.apply(node);
    }

    @Override
    protected Boolean matches(Experiment variant) {
        return picked.get(variant.getName()) == variant;
    }

    /** True when the variant is the user's: the one assigned before if still offered, otherwise the one picked now. */
    boolean isAllocated(Experiment variant, Map<Long, Record> previous) {
        for (Experiment sibling : experiments.get(variant.getName())) {
            if (previous.containsKey(sibling.getId())) {
                return sibling == variant;
            }
        }
        return matches(variant);
    }

    private Experiment pick(String name, List<Experiment> variants) {
        long total = 0;
        for (Experiment variant : variants) {
            total += Math.max(0, variant.getShare());
        }
        if (total == 0) {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update((userId + '/' + name).getBytes(StandardCharsets.UTF_8));
        long bucket = crc.getValue() % total;
        for (Experiment variant : variants) {
            bucket -= Math.max(0, variant.getShare());
            if (bucket < 0) {
                return variant;
            }
        }
        return null;
    }
}
