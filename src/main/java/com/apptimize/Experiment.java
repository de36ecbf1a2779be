package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One variant of an experiment as the configuration lists it: its id (the id that enrolment, forcing and the
 * variant assignments use), the experiment's name and start, the variant's name and label, its share of the
 * experiment's users, the values it sets and its targeting. The variants of one experiment share its name.
 */
public class Experiment implements Payload, EventNode {
    private static final String ID = "id";
    private static final String START = "start";
    private static final String LABEL = "label";
    private static final String VARIANT = "variant";
    private static final String SHARE = "share";
    private static final String VALUES = "values";

    private final RuleSet rules;
    private final DeviceInfo deviceInfo;
    private final long id;
    private final Long startTime;
    private final String name;
    private final String label;
    private final List<Flags> values;
    private final String variantName;
    private final int share;

    public Experiment(RuleSet rules, DeviceInfo deviceInfo, long id, Long startTime, String name, String label,
                      List<? extends Flags> values, String variantName) {
        this(rules, deviceInfo, id, startTime, name, label, values, variantName, 0);
    }

    private Experiment(RuleSet rules, DeviceInfo deviceInfo, long id, Long startTime, String name, String label,
                       List<? extends Flags> values, String variantName, int share) {
        this.rules = rules;
        this.deviceInfo = deviceInfo;
        this.id = id;
        this.startTime = startTime;
        this.name = name;
        this.label = label;
        this.values = Collections.unmodifiableList(new ArrayList<Flags>(values));
        this.variantName = variantName;
        this.share = share;
    }

    static Experiment fromJson(JSONObject json, SdkContext context) {
        List<Flags> values = new ArrayList<Flags>();
        JSONArray array = json.optJSONArray(VALUES);
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(Flags.fromJson(array.getJSONObject(i), context));
        }
        Long start = json.has(START) ? json.getLong(START) : null;
        return new Experiment(RuleSet.fromJson(json, context), DeviceInfo.fromJson(json, context), json.getLong(ID),
                start, json.getString(Flags.NAME), json.optString(LABEL, null), values,
                json.optString(VARIANT, null), json.optInt(SHARE));
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        rules.writeTo(json);
        deviceInfo.writeTo(json);
        json.put(ID, id);
        json.put(START, startTime);
        json.put(Flags.NAME, name);
        json.put(LABEL, label);
        json.put(VARIANT, variantName);
        json.put(SHARE, share);
        JSONArray array = new JSONArray();
        for (Flags value : values) {
            array.put(value.toJson());
        }
        json.put(VALUES, array);
        return json;
    }

    @Override
    public Long getId() {
        return id;
    }

    /** The experiment's name. */
    public String getName() {
        return name;
    }

    public String getVariantName() {
        return variantName;
    }

    public String getLabel() {
        return label;
    }

    /** When the experiment started, in milliseconds, or null if it has not. */
    public Long getStartTime() {
        return startTime;
    }

    public List<Flags> getValues() {
        return values;
    }

    /** This variant's share of the experiment's users, as a weight against its sibling variants' shares. */
    int getShare() {
        return share;
    }

    boolean isRunning() {
        return startTime != null;
    }

    @Override
    public boolean accept(TypeMatcher visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Flags> getChildren() {
        return values;
    }

    @Override
    public List<Condition> getTargetConditions() {
        return rules.getAllRules();
    }

    @Override
    public List<Condition> getSettingConditions() {
        return deviceInfo.getConditions();
    }
}
