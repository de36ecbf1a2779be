package com.apptimize;

/**
 * Tells a connected editor the variable names again when the experiments' configuration changes.
 */
class EditorConfigObserver implements Callback {
    private final MessageSender2 sender;

    EditorConfigObserver(MessageSender2 sender) {
        this.sender = sender;
    }

    @Override
    public void invoke() {
        if (sender.isReady()) {
            sender.sendVariableNames();
        }
    }
}
