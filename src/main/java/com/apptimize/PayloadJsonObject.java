package com.apptimize;

import org.json.JSONObject;

/**
 * What the editor is told of one configuration node: its id and which of its target conditions match.
 * The keys are hidden strings and stay blank.
 */
class PayloadJsonObject extends JSONObject {
    PayloadJsonObject(EditorClient sender, Long id, Payload payload, TargetingContext options) {
        put("", id);
        put("", payload.toJsonPrimary(options));
        put("", payload.toJsonSecondary(options));
    }
}
