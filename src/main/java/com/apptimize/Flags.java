/*
 * Parses a value node from JSON by its kind string, writes it back in the same shape, and serves
 * as a childless node of the configuration tree. KINDS and NAMED_KINDS are index-aligned: a kind's
 * position picks the subclass that fromJson builds and the string that toJson writes. Targeting
 * comes from the RuleSet and DeviceInfo held here, which fall back to empty defaults when null.
 * The describe helpers format names for messages.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A value a configuration node sets: a named value (see {@link NamedValue}) or a group of visual changes
 * ({@link DetailsValue}), each with its own targeting.
 */
public abstract class Flags implements EventNode, TargetedNode {
    private static final String KIND = "kind";
    static final String NAME = "name";
    static final String VALUE = "value";
    private static final String USE_DEFAULT = "useDefault";
    // The kinds in this order: PrimitiveValue, StringValue, IntegerValue, DoubleValue, ExperimentVariant, DetailsValue
    private static final List<String> KINDS = Arrays.asList("boolean", "string", "int", "double", "code", "details");
    /**
     * Must keep the order of the first five KINDS; toJson looks up the exact runtime class, so a
     * class not listed here gets index -1 and KINDS.get throws.
     */
    private static final List<Class<?>> NAMED_KINDS = Arrays.<Class<?>>asList(PrimitiveValue.class, StringValue.class,
            IntegerValue.class, DoubleValue.class, ExperimentVariant.class);

    private final RuleSet rules;
    private final DeviceInfo deviceInfo;

    Flags(RuleSet rules, DeviceInfo deviceInfo) {
        // Null rules or device info are replaced here, so toJson and the condition getters use
        // them without checks.
        this.rules = rules != null ? rules : RuleSet.EMPTY;
        this.deviceInfo = deviceInfo != null ? deviceInfo : DeviceInfo.DEFAULT;
    }

    public static Flags fromJson(JSONObject json, SdkContext context) {
        RuleSet rules = RuleSet.fromJson(json, context);
        DeviceInfo deviceInfo = DeviceInfo.fromJson(json, context);
        String kind = json.getString(KIND);
        // Checked before NAME is read because a details value carries no name or useDefault.
        if (kind.equals(KINDS.get(5))) {
            return new DetailsValue(ExperimentDetails.fromJson(json.getJSONObject(VALUE)), rules, deviceInfo);
        }
        // getString throws JSONException when the name is missing.
        String name = json.getString(NAME);
        // An absent useDefault reads as false.
        boolean useDefault = json.optBoolean(USE_DEFAULT);
        // Example: kind "int" is at index 2, so the value is read with getInt into an
        // IntegerValue; an unknown kind gives -1 and reaches default.
        switch (KINDS.indexOf(kind)) {
            case 0:
                return new PrimitiveValue(name, json.getBoolean(VALUE), useDefault, rules, deviceInfo);
            case 1:
                return new StringValue(name, json.getString(VALUE), useDefault, rules, deviceInfo);
            case 2:
                return new IntegerValue(name, json.getInt(VALUE), useDefault, rules, deviceInfo);
            case 3:
                return new DoubleValue(name, json.getDouble(VALUE), useDefault, rules, deviceInfo);
            case 4:
                return new ExperimentVariant(name, json.getString(VALUE), useDefault, rules, deviceInfo);
            default:
                // The unknown kind itself becomes the exception message.
                throw new JSONException(kind);
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        rules.writeTo(json);
        deviceInfo.writeTo(json);
        if (this instanceof DetailsValue) {
            json.put(KIND, KINDS.get(5));
            json.put(VALUE, ((DetailsValue) this).getDetails().toJson());
            return json;
        }
        // Every value that is not a DetailsValue is treated as a NamedValue here.
        NamedValue named = (NamedValue) this;
        json.put(KIND, KINDS.get(NAMED_KINDS.indexOf(getClass())));
        json.put(NAME, named.getName());
        json.put(VALUE, named.getValue());
        json.put(USE_DEFAULT, named.useDefault());
        return json;
    }

    /** The name as it is shown in log messages. */
    public static String describe(String name) {
        // Example: describe("x") gives x inside double quotes; the char operand concatenates
        // because name is a String.
        return '"' + name + '"';
    }

    /** The full name of a value: its prefix, then its scope when it has one, then its name. */
    public static String describe(String prefix, String scope, String name) {
        // A null scope counts as empty: prefix "a.", scope null and name "b" give "a.b".
        return prefix + (scope != null ? scope : "") + name;
    }

    /** Adds the groups of visual changes this value holds. */
    void collectInto(List<ExperimentDetails> details) {
    }

    @Override
    public boolean accept(TypeMatcher visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<EventNode> getChildren() {
        // Values are leaves of the tree.
        return Collections.emptyList();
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
