package com.apptimize;

import org.json.JSONObject;

class WysiwygEventHandler implements WysiwygCallbacks {
  final ExperimentHost host;

  private WysiwygEventHandler(ExperimentHost host) {
    this.host = host;
  }

  @Override
  public void onSnapshot(JSONObject data) {
    host.wysiwygSession.update(data);
  }

  @Override
  public void onReset(JSONObject data) {
    host.wysiwygSession.reset();
  }

  @Override
  public void onShowWysiwyg(JSONObject data) {
    host.activityMonitor.register(new WysiwygActivityHandler(this, data));
  }

  @Override
  public void onRefresh(JSONObject data) {
    host.refresh();
  }

  @Override
  public void onHideWysiwyg(JSONObject data) {
    host.activityMonitor.schedule(new MessageTask(this, data));
  }

  @Override
  public void onEvent(JSONObject data) {
    host.eventProcessor.process(data);
  }

  @Override
  public void onStart() {
    host.refresh();
    host.wysiwygSession.start();
  }
}
