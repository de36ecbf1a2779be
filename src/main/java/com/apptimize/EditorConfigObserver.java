package com.apptimize;

/**
 * Tells a connected editor the variable names again when the experiments' configuration changes.
 */
class EditorConfigObserver implements Callback {
    private final EditorClient sender;

    EditorConfigObserver(EditorClient sender) {
        this.sender = sender;
    }

    @Override
    public void invoke() {
        if (sender.isReady()) {
            sender.sendVariableNames();
        }
    }
}
