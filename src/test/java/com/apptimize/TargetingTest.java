/*
 * Checks how targeting types read JSON, evaluate and write JSON back, mostly with content under
 * the blank key. A shared TargetingContext supplies attribute "a" equal to "x" and one value "u".
 * Conditions, operators, rule sets, attribute maps, rule definitions and filter nodes are built
 * from hand-made JSON or constructors and checked for what they parse, how they evaluate, and what
 * survives when written back.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TargetingTest {
    private final SdkContext sdk = new SdkContext(RuntimeEnvironment.getApplication(), new AppConfig(true));
    private final TargetingContext options = new TargetingContext(new AttributeProvider() {
        @Override
        public Map<String, Object> getAttributes() {
            return Collections.<String, Object>singletonMap("a", "x");
        }
    }, Collections.<String, Object>emptyMap(), Collections.<String, Object>singletonMap("u", 1L),
            Collections.<String, Boolean>emptyMap(), Collections.<Map<String, Object>>emptyList(),
            Collections.emptyMap(), null, -1);

    /**
     * Builds a JSON object whose only entry is the given value under the blank key.
     */
    private static JSONObject blankKeyHolding(Object value) {
        return new JSONObject().put("", value);
    }

    @Test
    public void conditionWithoutTheBlankKeyHasNoOperatorAndEvaluatesUnknown() {
        // A condition read from an empty object evaluates to null, meaning unknown, and writes
        // UNSUPPORTED. The null result counts as no match in both filters, so filterMatching is
        // empty, filterNotMatching holds it, and toJsonArrayFor writes nothing.
        Condition condition = Condition.fromJson(new JSONObject(), sdk);
        assertNull(condition.evaluate(options));
        assertEquals("UNSUPPORTED", condition.toJson().getString(""));
        List<Condition> list = Collections.singletonList(condition);
        assertTrue(Condition.filterMatching(list, options).isEmpty());
        assertEquals(1, Condition.filterNotMatching(list, options).size());
        assertEquals(0, Condition.toJsonArrayFor(list, options).length());
    }

    @Test
    public void conditionHoldingTheBlankKeyHasThreeSelectorNamesAndIsRefused() {
        // A hand-made object and the JSON an unsupported condition writes both carry the blank
        // key; fromJson throws JSONException on each, so an unsupported condition cannot be read
        // back from its own output.
        for (JSONObject json : Arrays.asList(blankKeyHolding("x"),
                Condition.fromJson(new JSONObject(), sdk).toJson())) {
            try {
                Condition.fromJson(json, sdk);
                fail(json.toString());
            } catch (JSONException expected) {
                // refused
            }
        }
    }

    @Test
    public void operatorsReadBackByTheNameTheyWrite() {
        // Each operator's written name parses back to the same constant, and an empty name gives
        // UNSUPPORTED.
        for (Operator op : Operator.values()) {
            assertSame(op, Operator.fromString(op.toString()));
        }
        assertSame(Operator.UNSUPPORTED, Operator.fromString(""));
    }

    @Test
    public void ruleSetReadsBothListsFromTheBlankKeyAndWritesThemOverEachOther() {
        // A one-element array under the blank key yields two rules, since both lists read that
        // key. Writing puts both under the same key, so one array of length 1 remains. An object
        // without the key yields no rules.
        RuleSet rules = RuleSet.fromJson(blankKeyHolding(new JSONArray().put(new JSONObject())), sdk);
        assertEquals(2, rules.getAllRules().size());
        JSONObject written = new JSONObject();
        rules.writeTo(written);
        assertEquals(1, written.getJSONArray("").length());
        assertTrue(RuleSet.fromJson(new JSONObject(), sdk).getAllRules().isEmpty());
    }

    @Test
    public void attributeMapCountsMatchesAndFailsOnAMissingAttribute() {
        // The stored 1 matches 1.0, so numbers compare by value, and "extra" is ignored, giving 2
        // matches. Once "s" is gone, the count is -1. A lookup that answers "x" fills in the
        // missing attribute, bringing the count back to 2.
        AttributeMap target = new AttributeMap(new JSONObject("{\"n\":1,\"s\":\"x\"}"));
        Map<String, Object> other = new HashMap<>();
        other.put("n", 1.0);
        other.put("s", "x");
        other.put("extra", true);
        assertEquals(2, target.countMatches(new AttributeMap(other), new NullValueProvider()));
        other.remove("s");
        assertEquals(-1, target.countMatches(new AttributeMap(other), new NullValueProvider()));
        assertEquals(2, target.countMatches(new AttributeMap(other), new ValueLookup() {
            @Override
            public Object get(String key) {
                return "x";
            }
        }));
    }

    @Test
    public void ruleDefinitionReadsItsRulesAndEntriesFromTheBlankKeyAndBuildsItsGroup() {
        // The one-element array gives two target conditions and no setting conditions, and nothing
        // is written for the given context. The collecting visitor accepts and records one group,
        // from which one field is collected. An object without the key throws ApiException.
        RuleDefinition rule = RuleDefinition.fromJson(blankKeyHolding(new JSONArray().put(new JSONObject())), sdk);
        assertEquals(2, rule.getTargetConditions().size());
        assertTrue(rule.getSettingConditions().isEmpty());
        assertEquals(0, rule.toJsonPrimary(options).length());
        List<ExperimentDetails> groups = new ArrayList<>();
        assertTrue(rule.accept(new StyleCollectingVisitor(null, groups)));
        assertEquals(1, groups.size());
        assertEquals(1, ExperimentDetails.collectFields(groups).size());
        // Its identifier, label and entries all land on the blank key: the entries win.
        assertEquals(1, rule.toJson().getJSONArray("").length());
        try {
            RuleDefinition.fromJson(new JSONObject(), sdk);
            fail();
        } catch (ApiException expected) {
            // a rule needs its entries
        }
    }

    @Test
    public void filtersKeepTheResultOfTheLastNodeOfTheirType() {
        // apply is true for an experiment whose id is in the set and for any object that is not an
        // experiment, and false for id 2; getValue afterwards is false, the result of the last
        // apply.
        IdSetCondition ids = new IdSetCondition(Collections.singleton(1L));
        assertTrue(ids.hasIds());
        assertFalse(new IdSetCondition(Collections.<Long>emptySet()).hasIds());
        assertTrue(ids.apply(experiment(1L)));
        assertTrue(ids.apply("not an experiment"));
        assertFalse(ids.apply(experiment(2L)));
        assertFalse(ids.getValue());

        RuleDefinition rule = RuleDefinition.fromJson(blankKeyHolding(new JSONArray()), sdk);
        // This visitor's visit returns false; the plain visitor below is taken, through its
        // default, to accept the rule, so EitherCondition is true when one side accepts and false
        // when both refuse.
        TypeMatcher no = new RuleVisitor() {
            @Override
            public boolean visit(RuleDefinition ruleDefinition) {
                return false;
            }
        };
        TypeMatcher yes = new RuleVisitor() {
        };
        assertTrue(new EitherCondition(no, yes).evaluate(rule));
        assertFalse(new EitherCondition(no, no).evaluate(rule));
    }

    /**
     * A minimal experiment in which only the id varies; everything else is empty, null or a
     * default.
     */
    private static Experiment experiment(long id) {
        return new Experiment(RuleSet.EMPTY, DeviceInfo.DEFAULT, id, null, "n", "l", Collections.<Flags>emptyList(), null);
    }
}
