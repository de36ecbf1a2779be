/*
 * Activity listener that applies its stored WYSIWYG JSON to the decor view of the window of the
 * activity it is given, through the handler's host.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygActivityHandler implements ActivityListener {

  final JSONObject setWysiwygData;
  final WysiwygEventHandler handler;

  WysiwygActivityHandler(WysiwygEventHandler handler, JSONObject setWysiwygData) {
    this.handler = handler;
    this.setWysiwygData = setWysiwygData;
  }

  @Override
  public void onActivity(Activity activity) {
    handler.host.applyWysiwygData(activity.getWindow().getDecorView(), setWysiwygData);
  }
}
