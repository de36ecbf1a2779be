/*
 * Builds a flag definition from JSON, writes it back, and exposes its targeting and its values to
 * visitors that walk the configuration tree. fromJson reads the rules and setting conditions, a
 * name with a fallback, an optional timestamp and two arrays of values, then calls the
 * constructor, which stamps each value listener with the timestamp. The JSON keys come from
 * decode, an XOR against CONSTANTS.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A feature flag's definition: its name, its targeting (rules and setting conditions), the time it
 * was made, and the values it sets while it is on.
 */
public class FlagDefinition implements TargetedNode, TimestampedData, EventNode {

	private RuleSet rules;
	private DeviceInfo deviceInfo;
	private String name;
	/**
	 * Null when the JSON had no timestamp; toJson then leaves it out.
	 */
	private Long timestamp;
	private List<? extends Flags> events;

	public FlagDefinition(RuleSet rules, DeviceInfo deviceInfo, String name, Long timestamp, List<? extends Flags> events) {
		this.rules = rules;
		this.deviceInfo = deviceInfo;
		this.name = name;
		this.timestamp = timestamp;
		this.events = events;
		// Done in the constructor so the listeners carry the timestamp however the definition was
		// built; a null timestamp is passed on as null.
		registerListenersForEvents(events, timestamp);
	}

	public static FlagDefinition fromJson(JSONObject json, SdkContext environment) {
		RuleSet rules = RuleSet.fromJson(json, environment);
		DeviceInfo deviceInfo = DeviceInfo.fromJson(json, environment);
		String name = json.optString(decode(""));
		// A missing or empty name is replaced by a fixed fallback, and toJson omits a name equal
		// to that fallback, so it round-trips as absent.
		if(name == null || "".equals(name)) name = decode("");
		// A missing key yields the -1 fallback, which the next line maps to null.
		Long timestamp = json.optLong(decode(""), -1);
		if(timestamp == -1) timestamp = null;
		List<Flags> events = new ArrayList<Flags>();
        // Values from both arrays go into one list, those of the first array first; an absent
        // array adds nothing.
        addEventsFrom(events, json, decode(""), environment);
        addEventsFrom(events, json, decode(""), environment);
		return new FlagDefinition(rules, deviceInfo, name, timestamp, events);
	}

    private static void addEventsFrom(List<Flags> events, JSONObject json, String eventType, SdkContext environment) {
        JSONArray eventsArr = json.optJSONArray(eventType);
        if (eventsArr != null) {
            for (int i = 0; i < eventsArr.length(); i++) {
                // getJSONObject throws if an element is not an object, which aborts the whole
                // parse.
                events.add(Flags.fromJson(eventsArr.getJSONObject(i), environment));
            }
        }
    }

    public JSONObject toJson() {
		JSONObject json = new JSONObject();
        rules.writeTo(json);
		deviceInfo.writeTo(json);
		if (!name.equals(decode(""))) {
			json.put(decode(""), name);
		}
		if (timestamp != null) json.put(decode(""), timestamp);
		// An empty list writes no array at all.
		if (!events.isEmpty()) {
			JSONArray jsonEvents = new JSONArray();
			for (Flags event: events) {
				jsonEvents.put(event.toJson());
			}
			json.put(decode(""), jsonEvents);
		}
		return json;
	}

	private void registerListenersForEvents(List<? extends Flags> events, Long timestamp) {
		for (Flags event: events) {
			if (event instanceof ItemWithListeners) {
				for (ValueListener listener: ((ItemWithListeners)event).getListenerGroup().listeners) {
					listener.setTimestamp(timestamp);
				}
			}
		}
	}

	@Override
	public List<Condition> getTargetConditions() { return this.rules.getAllRules(); }

	@Override
	public List<Condition> getSettingConditions() { return this.deviceInfo.getConditions(); }

	public List<? extends Flags> getEvents() { return this.events; }

	public String getName() { return this.name; }

	@Override
	public Long getTimestamp() {
		return this.timestamp;
	}

	@Override
	public boolean accept(TypeMatcher visitor) {
		return visitor.visit(this);
	}

	@Override
	public List<EventNode> getChildren() {
		// A copy behind an unmodifiable view, so visitors cannot change this definition's values
		// through it.
		return Collections.unmodifiableList(new ArrayList<EventNode>(this.getEvents()));
	}

	private static String decode(String data) {
		// Each character is XORed with CONSTANTS at its position modulo 5, so applying the same
		// call twice gives back the input; the result is interned.
		char[] buffered = data.toCharArray();
		for (char i = 0; buffered.length > i; i++) {
			buffered[i] ^= CONSTANTS[i % 5];
		}
		return new String(buffered).intern();
	}

	private static final char[] CONSTANTS = new char[] { 0x71, 0x40, 0x4E, 0x5C, 0x07 };

}
