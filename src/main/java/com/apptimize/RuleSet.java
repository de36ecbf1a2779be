/*
 * Holds two ordered Condition lists, target rules and experiment rules, parsed from and written to
 * JSON. fromJson builds both lists and hands them to a private constructor that copies them into
 * unmodifiable lists and precomputes their concatenation for getAllRules. writeTo serializes each
 * list that is not empty. EMPTY is a shared instance with no rules.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Immutable set of Conditions
 */
public class RuleSet {
    private final List<Condition> primaryRules;
    private final List<Condition> secondaryRules;
    /**
     * Target rules first, then experiment rules, fixed at construction.
     */
    private final List<Condition> allRules;

    public static final RuleSet EMPTY = new RuleSet(Collections.<Condition>emptyList(), Collections.<Condition>emptyList());
    private static final String[] STRINGS = { "", "", "", "" };

    private RuleSet(final List<Condition> targetRules, final List<Condition> experimentRules) {
        // The copy keeps later changes to the caller's lists from reaching this instance.
        primaryRules = Collections.unmodifiableList(new ArrayList<>(targetRules));
        secondaryRules = Collections.unmodifiableList(new ArrayList<>(experimentRules));

        List<Condition> mutableAllRules = new ArrayList<Condition>(primaryRules);
        mutableAllRules.addAll(secondaryRules);
        allRules = Collections.unmodifiableList(mutableAllRules);
    }

    @SuppressWarnings("SameParameterValue")
    static RuleSet fromJson(final JSONObject serialized, final SdkContext sdkContext) {
        List<Condition> targetRules = new ArrayList<Condition>();
        // A missing or non-array key yields no rules; a non-object element makes getJSONObject
        // throw, which aborts parsing.
        final JSONArray targetRuleConditions = serialized.optJSONArray(STRINGS[0]);
        if (targetRuleConditions != null) {
            for (int i = 0; i < targetRuleConditions.length(); ++i) {
                targetRules.add(Condition.fromJson(targetRuleConditions.getJSONObject(i), sdkContext));
            }
        }

        List<Condition> experimentRules = new ArrayList<Condition>();
        final JSONArray experimentRuleConditions = serialized.optJSONArray(STRINGS[1]);
        if (experimentRuleConditions != null) {
            for (int i = 0; i < experimentRuleConditions.length(); ++i) {
                experimentRules.add(Condition.fromJson(experimentRuleConditions.getJSONObject(i), sdkContext));
            }
        }

        return new RuleSet(targetRules, experimentRules);
    }

    /**
     * Empty lists are left out entirely rather than written as empty arrays.
     */
    void writeTo(JSONObject jsonObject) {
        if (!primaryRules.isEmpty()) {
            JSONArray primary = new JSONArray();
            for (Condition condition : primaryRules) {
                primary.put(condition.toJson());
            }
            jsonObject.put(STRINGS[3], primary);
        }

        if (!secondaryRules.isEmpty()) {
            JSONArray secondary = new JSONArray();
            for (Condition condition : secondaryRules) {
                secondary.put(condition.toJson());
            }
            jsonObject.put(STRINGS[2], secondary);
        }
    }

    List<Condition> getAllRules() {
        return allRules;
    }
}
