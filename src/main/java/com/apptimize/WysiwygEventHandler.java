/*
 * Routes WYSIWYG callbacks to the host: update and remove act on the session, add registers an
 * activity listener carrying the data, variable callbacks refresh the host or schedule a
 * MessageTask, and editor messages go to the event processor.
 */
package com.apptimize;

import org.json.JSONObject;

class WysiwygEventHandler implements WysiwygCallbacks {
  final ExperimentHost host;

  WysiwygEventHandler(ExperimentHost host) {
    this.host = host;
  }

  @Override
  public void updateActions(JSONObject data) {
    host.wysiwygSession.update(data);
  }

  @Override
  public void removeActions(JSONObject data) {
    // The data argument is ignored; the whole session is reset.
    host.wysiwygSession.reset();
  }

  @Override
  public void addActions(JSONObject data) {
    host.activityMonitor.register(new WysiwygActivityHandler(this, data));
  }

  @Override
  public void updateTestableVariables(JSONObject data) {
    host.refresh();
  }

  @Override
  public void updateTestableVariableNames(JSONObject data) {
    host.activityMonitor.schedule(new MessageTask(this, data));
  }

  @Override
  public void handleEditorMessage(JSONObject data) {
    host.eventProcessor.process(data);
  }

  @Override
  public void showTestableVariables() {
    // The host is refreshed before the session is started.
    host.refresh();
    host.wysiwygSession.start();
  }
}
