/*
 * Holds one group of visual changes and converts it to and from JSON. fromJson reads the ids, the
 * group's selector path and its change entries. The private constructor then turns every id into a
 * ValueListener over that path and places it after the group's own changes in listeners. toJson
 * writes ids, path and changes back, but not the listeners made from ids, because the constructor
 * rebuilds them. collectFields flattens the listeners of many groups into one list, keeping their
 * order.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A group of visual changes. A rule's group names the rule (its label and identifier) and the selector
 * path of the views it tracks, one attribute map per level of the view tree: each name becomes a
 * listener that hands it to the event sink when such a view is shown. A variant's group also carries
 * changes of its own: properties to set, and actions with their triggers.
 */
public class ExperimentDetails {
    // Opaque flags: they stay 0.
    static int flag;
    static int flowFlag;

    private static final String IDS = "ids";
    private static final String PATH = "path";
    private static final String CHANGES = "changes";
    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String TYPE = "type";
    private static final String VALUE = "value";
    private static final String TRIGGER = "trigger";
    private static final String PAYLOAD = "payload";

    private final List<NamedIdentifier> identifiers;
    private final List<AttributeMap> entries;
    private final List<ValueListener> changes;
    /** Every change of the group: its own changes and one listener for each name. */
    public final List<ValueListener> listeners;

    /**
     * Groups built through this constructor have no changes of their own, so listeners holds only
     * the listeners made from the identifiers.
     */
    public ExperimentDetails(List<NamedIdentifier> identifiers, List<AttributeMap> entries) {
        this(identifiers, entries, Collections.<ValueListener>emptyList());
    }

    private ExperimentDetails(List<NamedIdentifier> identifiers, List<AttributeMap> entries, List<ValueListener> changes) {
        // Each list is copied and wrapped read-only, so later edits to the caller's lists do not
        // reach the group.
        this.identifiers = Collections.unmodifiableList(new ArrayList<NamedIdentifier>(identifiers));
        this.entries = Collections.unmodifiableList(new ArrayList<AttributeMap>(entries));
        this.changes = Collections.unmodifiableList(new ArrayList<ValueListener>(changes));
        // Own changes come first, then one listener per identifier in id order; for example, two
        // changes and three ids give five listeners.
        List<ValueListener> all = new ArrayList<ValueListener>(changes);
        for (NamedIdentifier identifier : this.identifiers) {
            all.add(new ValueListener(this.entries, identifier));
        }
        this.listeners = Collections.unmodifiableList(all);
    }

    static ExperimentDetails fromJson(JSONObject json) {
        List<NamedIdentifier> identifiers = new ArrayList<NamedIdentifier>();
        JSONArray ids = json.optJSONArray(IDS);
        // A missing ids array gives no identifiers; when the array is present, each of its objects
        // needs name and id strings or org.json throws.
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject id = ids.getJSONObject(i);
            identifiers.add(new NamedIdentifier(id.getString(NAME), id.getString(ID)));
        }
        List<ValueListener> changes = new ArrayList<ValueListener>();
        JSONArray array = json.optJSONArray(CHANGES);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject change = array.getJSONObject(i);
            // Each change needs its own path array; without one, getJSONArray throws a
            // JSONException, which fails the whole group.
            List<AttributeMap> path = AttributeMap.fromJSONArray(change.getJSONArray(PATH));
            // type is checked before trigger, so an entry with both becomes a TypedValueListener
            // and its trigger is not read; an entry with neither becomes a plain ValueListener
            // that carries only the payload.
            if (change.has(TYPE)) {
                changes.add(new TypedValueListener(path, change.getString(TYPE), change.get(VALUE)));
            } else if (change.has(TRIGGER)) {
                changes.add(new ViewAction(path, change.getString(TRIGGER), JsonUtils.unwrap(change.opt(PAYLOAD))));
            } else {
                changes.add(new ValueListener(path, JsonUtils.unwrap(change.opt(PAYLOAD))));
            }
        }
        // A missing group path becomes an empty list instead of an error.
        JSONArray path = json.optJSONArray(PATH);
        return new ExperimentDetails(identifiers, path != null ? AttributeMap.fromJSONArray(path)
                : Collections.<AttributeMap>emptyList(), changes);
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray ids = new JSONArray();
        for (NamedIdentifier identifier : identifiers) {
            ids.put(new JSONObject().put(NAME, identifier.getName()).put(ID, identifier.getId()));
        }
        json.put(IDS, ids);
        json.put(PATH, AttributeMap.toJSONArray(entries));
        JSONArray array = new JSONArray();
        for (ValueListener change : changes) {
            JSONObject item = new JSONObject().put(PATH, AttributeMap.toJSONArray(change.getPath()));
            // The checks run in the same order as in fromJson, so each change is written with the
            // keys that read it back as the same kind.
            if (change instanceof TypedValueListener) {
                item.put(TYPE, ((TypedValueListener) change).getType());
                item.put(VALUE, JSONObject.wrap(((TypedValueListener) change).getValue()));
            } else {
                if (change instanceof ViewAction) {
                    item.put(TRIGGER, ((ViewAction) change).getTrigger());
                }
                item.put(PAYLOAD, JSONObject.wrap(change.getPayload()));
            }
            array.put(item);
        }
        json.put(CHANGES, array);
        return json;
    }

    public static List<ExperimentDetails> fromJsonArray(JSONArray array) {
        List<ExperimentDetails> list = new ArrayList<ExperimentDetails>();
        // Any element that is not a JSON object throws; an empty array gives an empty list.
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.getJSONObject(i)));
        }
        return list;
    }

    public static JSONArray toJsonArray(List<ExperimentDetails> list) {
        JSONArray array = new JSONArray();
        for (ExperimentDetails details : list) {
            array.put(details.toJson());
        }
        return array;
    }

    /** The changes of all the groups. */
    public static List<ValueListener> collectFields(List<ExperimentDetails> list) {
        List<ValueListener> fields = new ArrayList<ValueListener>();
        for (ExperimentDetails details : list) {
            fields.addAll(details.listeners);
        }
        return fields;
    }
}
