package com.apptimize;

/**
 * A step a configuration goes through before it is applied. {@code dispatch} is used for a configuration
 * that has just arrived and may run the action later; {@code runInline} runs it now.
 */
public interface Lifecycle {
    void dispatch(Configuration target, Runnable action);

    void runInline(Configuration target, Runnable action);
}
