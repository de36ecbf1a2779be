package com.apptimize;

import org.json.JSONObject;

/**
 * The editor's requests that change what the app shows, as the editor sender routes them.
 */
interface WysiwygCallbacks {
    void showTestableVariables();

    void updateTestableVariables(JSONObject data);

    void updateTestableVariableNames(JSONObject data);

    void removeActions(JSONObject data);

    void updateActions(JSONObject data);

    void addActions(JSONObject data);

    void handleEditorMessage(JSONObject data);
}
