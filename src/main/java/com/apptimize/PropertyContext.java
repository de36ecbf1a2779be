package com.apptimize;

import org.json.JSONObject;

/**
 * What a property value carries besides the value itself: the editor's metadata for it.
 */
public class PropertyContext {
    JSONObject metadata;
}
