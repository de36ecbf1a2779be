/*
 * Captures a view's horizontal and vertical scroll offsets into a JSON object when constructed,
 * and keeps the owning binding and view alongside.
 */
package com.apptimize;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object holding the view's scroll offsets.
 */
class ScrollJson extends JSONObject {

    final BaseViewBinding owner;
    final View view;

    ScrollJson(BaseViewBinding owner, View view) throws JSONException {
        this.owner = owner;
        this.view = view;
        put("", view.getScrollX());
        put("", view.getScrollY());
    }
}
