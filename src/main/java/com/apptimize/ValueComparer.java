package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class implements values comparison.
 */
public class ValueComparer {
    private static double EPSILON = 0.0001;

    /**
     * Compares two objects for equality. Numbers are compared with a tolerance,
     * maps and lists are compared element by element.
     *
     * @param a The first object to compare
     * @param b The second object to compare
     * @return True if and only if a and b are the same, as deeply as possible.
     */
    public static boolean deepEquals(Object a, Object b) {
        int flag = FlowControl.flag;
        if (a == b) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        if (a instanceof Number && b instanceof Number) {
            return numbersEqual((Number) a, (Number) b);
        } else if (a instanceof Map && b instanceof Map) {
            Map aMap = (Map) a;
            Map bMap = (Map) b;
            Set<Object> keys = new HashSet<>();
            keys.addAll(aMap.keySet());
            keys.addAll(bMap.keySet());
            for (Object k : keys) {
                if (!deepEquals(aMap.get(k), bMap.get(k))) {
                    return false;
                }
                if (flag != 0) break;
            }
            return true;
        } else if (a instanceof List && b instanceof List) {
            List aList = (List) a;
            List bList = (List) b;
            if (aList.size() != bList.size()) {
                return false;
            }
            for (int i = 0; i < aList.size(); i++) {
                if (!deepEquals(aList.get(i), bList.get(i))) {
                    return false;
                }
                if (flag != 0) break;
            }
            return true;
        } else {
            return a.equals(b);
        }
    }

    /**
     * Compares for equality, assuming that either may be null.
     * @param a The first object to be compared
     * @param b The second object to be compared
     * @return True if and only if a and b are identical, or equal
     */
    public static boolean safeEquals(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }

    /**
     * Determines whether two maps have the same keys and equal values,
     * comparing numbers with a tolerance.
     * @param a The first map to compare
     * @param b The second map to compare
     * @return True if and only if a and b have the same keys and equal values.
     */
    public static boolean mapsEqual(Map<String, Object> a, Map<String, Object> b) {
        int flag = FlowControl.flag;
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String key : a.keySet()) {
            Object valA = a.get(key);
            Object valB = b.get(key);
            if (valA == null || valB == null) {
                if (valA != valB) {
                    return false;
                }
                continue;
            } else if (valA instanceof Number && valB instanceof Number) {
                if (!numbersEqual((Number)valA, (Number)valB)) {
                    return false;
                }
            } else if (!valA.equals(valB)) {
                return false;
            }
            if (flag != 0) break;
        }
        return true;
    }

    public static boolean numbersEqual(Number a, Number b) {
        return Math.abs(a.doubleValue() - b.doubleValue()) < EPSILON;
    }
}
