/*
 * Parses a type-4 configuration from JSON into conditions, experiments, flag definitions and
 * detail rules plus optional session settings, and writes them back in the same shape. Conditions
 * and session keep absent apart from present: absent parses to null and is left out on output,
 * while the other three lists are always written. getChildren hands experiments, flag definitions
 * and detail rules, in that order, to visitors that reach this object through accept, which
 * getRules uses to gather its groups.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A configuration of experiments (type 4): the conditions the whole configuration needs, the experiments'
 * variants, the feature flag definitions (event batches: a name, targeting, and the default values they
 * set), the detail rules, and the session settings the server sends.
 */
public class ExperimentState extends Configuration implements EventNode {
    private static final String CONDITIONS = "conditions";
    private static final String EXPERIMENTS = "experiments";
    private static final String FLAGS = "flags";
    private static final String RULES = "rules";
    private static final String SESSION = "session";
    /**
     * Read by position: indexes 0 to 3 are string lists, 4 a boolean, 5 and 6 longs, and 7 a map
     * of strings; sessionFromJson and sessionToJson both depend on this order.
     */
    private static final String[] SESSION_KEYS = {"cached", "recent", "fallback", "known", "pinned", "foreground", "background", "templates"};

    private final List<Condition> conditions;
    private final List<Experiment> experiments = new ArrayList<Experiment>();
    private final List<FlagDefinition> flagDefinitions = new ArrayList<FlagDefinition>();
    private final List<RuleDefinition> detailRules = new ArrayList<RuleDefinition>();
    private final SessionState session;

    private ExperimentState(JSONObject json, SdkContext context) {
        super(json);
        JSONArray array = json.optJSONArray(CONDITIONS);
        // optJSONArray gives null for a missing or non-array key, so the field stays null rather
        // than empty and "no conditions" stays distinct from an empty list.
        conditions = array != null ? new ArrayList<Condition>() : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            // Each element must be a JSON object; getJSONObject throws otherwise, and the whole
            // parse fails.
            conditions.add(Condition.fromJson(array.getJSONObject(i), context));
        }
        // These three lists stay empty, never null, when their key is missing.
        array = json.optJSONArray(EXPERIMENTS);
        for (int i = 0; array != null && i < array.length(); i++) {
            experiments.add(Experiment.fromJson(array.getJSONObject(i), context));
        }
        array = json.optJSONArray(FLAGS);
        for (int i = 0; array != null && i < array.length(); i++) {
            flagDefinitions.add(FlagDefinition.fromJson(array.getJSONObject(i), context));
        }
        array = json.optJSONArray(RULES);
        for (int i = 0; array != null && i < array.length(); i++) {
            detailRules.add(RuleDefinition.fromJson(array.getJSONObject(i), context));
        }
        JSONObject settings = json.optJSONObject(SESSION);
        session = settings != null ? sessionFromJson(settings) : null;
    }

    public static ExperimentState fromJson(JSONObject json, SdkContext context) {
        return new ExperimentState(json, context);
    }

    @Override
    protected JSONObject toJson() {
        JSONObject json = headerJson();
        // Written only when parsed present, so input without conditions comes back without the
        // key.
        if (conditions != null) {
            JSONArray array = new JSONArray();
            for (Condition condition : conditions) {
                array.put(condition.toJson());
            }
            json.put(CONDITIONS, array);
        }
        // Experiments, flags and rules are always written, as empty arrays if nothing was parsed,
        // so output may gain keys the input lacked.
        JSONArray array = new JSONArray();
        for (Experiment experiment : experiments) {
            array.put(experiment.toJson());
        }
        json.put(EXPERIMENTS, array);
        array = new JSONArray();
        for (FlagDefinition batch : flagDefinitions) {
            array.put(batch.toJson());
        }
        json.put(FLAGS, array);
        array = new JSONArray();
        for (RuleDefinition rule : detailRules) {
            array.put(rule.toJson());
        }
        json.put(RULES, array);
        if (session != null) {
            json.put(SESSION, sessionToJson(session));
        }
        return json;
    }

    private static SessionState sessionFromJson(JSONObject json) {
        // Each setting missing from the object falls back to DEFAULT: {"pinned": true} gives
        // DEFAULT's key lists, intervals and templates with pinned set to true.
        SessionState base = SessionState.DEFAULT;
        // A present templates key must hold a JSON object, since getJSONObject throws on anything
        // else.
        Map<String, String> templates = json.has(SESSION_KEYS[7])
                ? JsonUtils.toTypedMap(json.getJSONObject(SESSION_KEYS[7]), String.class) : base.getUrlTemplates();
        return new SessionState(keys(json, SESSION_KEYS[0], base.getCachedSessionKeys()),
                keys(json, SESSION_KEYS[1], base.getRecentKeys()), keys(json, SESSION_KEYS[2], base.getFallbackKeys()),
                keys(json, SESSION_KEYS[3], base.getKnownKeys()), json.optBoolean(SESSION_KEYS[4], base.isPinned()),
                json.optLong(SESSION_KEYS[5], base.getForegroundInterval()),
                json.optLong(SESSION_KEYS[6], base.getBackgroundInterval()), templates);
    }

    private static List<String> keys(JSONObject json, String key, List<String> fallback) {
        // A missing key or a non-array value both return the fallback list itself, not a copy.
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return fallback;
        }
        // A present array, even an empty one, replaces the fallback: [] yields an empty list, not
        // the default keys.
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            keys.add(array.getString(i));
        }
        return keys;
    }

    private static JSONObject sessionToJson(SessionState state) {
        // Writes all eight keys, including values that came from DEFAULT during parsing.
        return new JSONObject().put(SESSION_KEYS[0], new JSONArray(state.getCachedSessionKeys()))
                .put(SESSION_KEYS[1], new JSONArray(state.getRecentKeys()))
                .put(SESSION_KEYS[2], new JSONArray(state.getFallbackKeys()))
                .put(SESSION_KEYS[3], new JSONArray(state.getKnownKeys())).put(SESSION_KEYS[4], state.isPinned())
                .put(SESSION_KEYS[5], state.getForegroundInterval()).put(SESSION_KEYS[6], state.getBackgroundInterval())
                .put(SESSION_KEYS[7], new JSONObject(new HashMap<String, Object>(state.getUrlTemplates())));
    }

    @Override
    public int getType() {
        return 4;
    }

    /** The groups of visual changes the configuration holds, in its values and its detail rules. */
    @Override
    public List<ExperimentDetails> getRules() {
        // A new list on every call, filled while this configuration is visited.
        List<ExperimentDetails> rules = new ArrayList<ExperimentDetails>();
        accept(new CallbackWrapper(new StyleCollectingVisitor(this, rules)));
        return rules;
    }

    /** The conditions the whole configuration needs, or null when it names none. */
    public List<Condition> getConditions() {
        return conditions;
    }

    public List<FlagDefinition> getFlagDefinitions() {
        // Unmodifiable views over the live lists, not copies.
        return Collections.unmodifiableList(flagDefinitions);
    }

    public List<RuleDefinition> getDetailRules() {
        return Collections.unmodifiableList(detailRules);
    }

    /** The variant with this id, or null. */
    public Experiment getExperiment(Long id) {
        // Linear scan returning the first match; a null id matches nothing, since equals(null) is
        // false.
        for (Experiment experiment : experiments) {
            if (experiment.getId().equals(id)) {
                return experiment;
            }
        }
        return null;
    }

    public List<Experiment> getExperiments() {
        return Collections.unmodifiableList(experiments);
    }

    public List<Payload> getPayloads() {
        // Unlike getExperiments, a new, modifiable list holding the same experiment objects.
        return new ArrayList<Payload>(experiments);
    }

    /** The session settings this configuration sends, or null when it sends none. */
    SessionState getSession() {
        return session;
    }

    @Override
    public boolean accept(TypeMatcher visitor) {
        // Double dispatch: the visitor runs its overload for ExperimentState, and its result is
        // passed through.
        return visitor.visit(this);
    }

    @Override
    public List<EventNode> getChildren() {
        // Fixed order, experiments, then flag definitions, then detail rules, in a new list each
        // call, so depth-first walkers meet them in that order.
        List<EventNode> children = new ArrayList<EventNode>(experiments);
        children.addAll(flagDefinitions);
        children.addAll(detailRules);
        return children;
    }
}
