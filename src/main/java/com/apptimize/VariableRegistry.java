package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dynamic variables the app declared, by name (a name may be declared more than once).
 */
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<>();

    private VariableRegistry() {
    }

    static synchronized void register(ApptimizeVar<?> variable) {
        List<ApptimizeVar> list = variables.get(variable.getName());
        if (list == null) {
            list = new ArrayList<>();
            variables.put(variable.getName(), list);
        }
        list.add(variable);
    }

    /** A copy of the declared variables, by name. */
    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        Map<String, List<ApptimizeVar>> copy = new HashMap<>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
